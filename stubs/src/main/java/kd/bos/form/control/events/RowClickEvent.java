// Stand-in of the platform's event argument, not the platform.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }
}
