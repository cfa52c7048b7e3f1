// Stand-in of the platform's event argument, not the platform.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AfterShowTipsEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public AfterShowTipsEvent(Object source, boolean cancel) {
        super(source);
        this.cancel = cancel;
    }
}
