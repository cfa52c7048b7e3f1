// Stand-in of the platform's event argument, not the platform.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private boolean checkDataChange;

    public BeforeClosedEvent(Object source, boolean cancel, boolean checkDataChange) {
        super(source);
        this.cancel = cancel;
        this.checkDataChange = checkDataChange;
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
