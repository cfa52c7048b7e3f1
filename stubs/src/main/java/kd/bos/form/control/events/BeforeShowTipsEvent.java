// Stand-in of the platform's event argument, not the platform.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeShowTipsEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private kd.bos.form.FormShowParameter formshowParameter;

    public BeforeShowTipsEvent(Object source, boolean cancel) {
        super(source);
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public kd.bos.form.FormShowParameter getFormshowParameter() {
        return formshowParameter;
    }

    public void setFormshowParameter(kd.bos.form.FormShowParameter formshowParameter) {
        this.formshowParameter = formshowParameter;
    }
}
