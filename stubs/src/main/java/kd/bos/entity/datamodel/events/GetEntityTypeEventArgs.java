// Stand-in of the platform's event argument, not the platform.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class GetEntityTypeEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private Object originalEntityType;
    private Object newEntityType;

    public GetEntityTypeEventArgs(Object source, Object originalEntityType, Object newEntityType) {
        super(source);
        this.originalEntityType = originalEntityType;
        this.newEntityType = newEntityType;
    }

    public Object getOriginalEntityType() {
        return originalEntityType;
    }

    public void setOriginalEntityType(Object originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public Object getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(Object newEntityType) {
        this.newEntityType = newEntityType;
    }
}
