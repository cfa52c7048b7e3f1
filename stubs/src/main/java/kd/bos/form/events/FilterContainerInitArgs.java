// Stand-in of the platform's event argument, not the platform.
package kd.bos.form.events;

import kd.bos.filter.FilterColumn;

import java.util.EventObject;
import java.util.List;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
