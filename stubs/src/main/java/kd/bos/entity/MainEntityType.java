// Stand-in of the platform's main entity type, not the platform: a named type whose clone gets its own properties.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType implements Cloneable {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.getProperties().putAll(getProperties());
        return copy;
    }
}
