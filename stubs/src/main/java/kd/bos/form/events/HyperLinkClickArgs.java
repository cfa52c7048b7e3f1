// Stand-in of the platform's event argument, not the platform.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private String fieldName;
    private int rowIndex;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex, boolean cancel) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
        this.cancel = cancel;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return (HyperLinkClickEvent) getSource();
    }
}
