// Stand-in of the platform's entity type, not the platform: a name and the properties registered on first set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public void register(String property) {
        properties.computeIfAbsent(property, DynamicSimpleProperty::new);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        properties.put(property.getName(), property);
    }

    /** Values that properties registered with a default give to rows that have none (read by host.HostListView). */
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public DynamicProperty registerProperty(String property, Class<?> type, Object defaultValue, boolean readOnly) {
        register(property);
        defaults.put(property, defaultValue);
        return properties.get(property);
    }

    public Map<String, Object> getDefaultValues() {
        return defaults;
    }
}
