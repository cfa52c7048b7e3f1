// Stand-in of the platform's batch row values, not the platform: values by field and row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> values = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            values.put(f, new ArrayList<>());
        }
    }

    public void addField(String field, Object... rowValues) {
        values.computeIfAbsent(field, k -> new ArrayList<>()).addAll(List.of(rowValues));
    }

    public void addRow(Object... rowValues) {
        int i = 0;
        for (List<Object> list : values.values()) {
            list.add(i < rowValues.length ? rowValues[i] : null);
            i++;
        }
    }

    public int getCount() {
        int n = 0;
        for (List<Object> list : values.values()) {
            n = Math.max(n, list.size());
        }
        return n;
    }

    public Map<String, List<Object>> getValues() {
        return values;
    }
}
