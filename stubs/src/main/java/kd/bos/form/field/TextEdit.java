// Stand-in of the platform's text field, not the platform.
package kd.bos.form.field;

import kd.bos.bill.OperationStatus;

public class TextEdit extends FieldEdit {

    /** Whether the user may edit the field: not on a page shown for viewing. */
    public boolean checkEditFieldStatus() {
        return view.getFormShowParameter().getStatus() != OperationStatus.VIEW;
    }
}
