// Stand-in of the platform's margin metadata, not the platform.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {
    private final Map<String, String> values = new LinkedHashMap<>();

    public Map<String, String> values() {
        return values;
    }

    public void setBottom(String bottom) {
        values.put("bottom", bottom);
    }

    public void setLeft(String left) {
        values.put("left", left);
    }
}
