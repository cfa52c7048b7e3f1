// Stand-in of the platform's data-object state flags, not the platform: kept on the object, read by nothing here.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean bizChanged;
    private boolean dirty;
    private boolean pushChanged;
    private long[] bizChangeFlags;

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }

    public void setBizChangeFlags(long[] bizChangeFlags) {
        this.bizChangeFlags = bizChangeFlags;
    }
}
