// Stand-in of the platform's event argument, not the platform.
package kd.bos.list.events;

import java.util.EventObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private Object currentListSelectedRow;
    private ListSelectedRowCollection listSelectedRowCollection;

    public ListRowClickEvent(Object source, Object currentListSelectedRow, ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.currentListSelectedRow = currentListSelectedRow;
        this.listSelectedRowCollection = listSelectedRowCollection;
    }
}
