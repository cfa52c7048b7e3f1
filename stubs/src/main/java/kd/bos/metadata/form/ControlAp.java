// Stand-in of the platform's control metadata, not the platform: createControl gives the map the client would get.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    protected String key;
    protected LocaleString name;
    protected Style style;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        if (name != null) {
            control.put("name", name.getLocaleValue());
        }
        if (style != null && style.getMargin() != null) {
            control.put("margin", style.getMargin().values());
        }
        return control;
    }
}
