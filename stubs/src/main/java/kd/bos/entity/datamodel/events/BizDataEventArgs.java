// Stand-in of the platform's event argument, not the platform.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private Object dataEntity;

    public BizDataEventArgs(Object source, Object dataEntity) {
        super(source);
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }
}
