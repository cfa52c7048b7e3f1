// Stand-in of the platform's event argument, not the platform.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterAddRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private String entryKey;
    private int[] rowIndexes;

    public AfterAddRowEventArgs(Object source, String entryKey, int[] rowIndexes) {
        super(source);
        this.entryKey = entryKey;
        this.rowIndexes = rowIndexes;
    }
}
