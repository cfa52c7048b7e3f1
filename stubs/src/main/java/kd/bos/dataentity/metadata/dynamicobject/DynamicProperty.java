// Stand-in of the platform's property of an entity type, not the platform.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

public class DynamicProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private final kd.bos.dataentity.entity.LocaleString displayName = new kd.bos.dataentity.entity.LocaleString();

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName;
    }
}
