// Stand-in of the platform's event argument, not the platform.
package kd.bos.list.events;

import java.util.EventObject;
import kd.bos.form.FormShowParameter;

public class BeforeShowBillFormEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private FormShowParameter parameter;
    private boolean cancel;

    public BeforeShowBillFormEvent(Object source, FormShowParameter parameter, boolean cancel) {
        super(source);
        this.parameter = parameter;
        this.cancel = cancel;
    }

    public kd.bos.bill.BillShowParameter getParameter() {
        return (kd.bos.bill.BillShowParameter) parameter;
    }

    public boolean isCancel() {
        return cancel;
    }
}
