// Stand-in of the platform's event argument, not the platform.
package kd.bos.form.field.events;

import java.util.EventObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private int row;
    private ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Object source, int row, ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.row = row;
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
