// Stand-in of the platform's event argument, not the platform.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private List<Object> commonFilterColumns;

    public FilterContainerInitArgs(Object source, List<Object> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<Object> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public void setCommonFilterColumns(List<Object> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }
}
