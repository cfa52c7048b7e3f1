// Stand-in of the platform's event argument, not the platform.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters;
    private String orderBy;
    private List<QFilter> customQFilters;

    public SetFilterEvent(Object source, List<QFilter> qFilters, String orderBy, List<QFilter> customQFilters) {
        super(source);
        this.qFilters = qFilters;
        this.orderBy = orderBy;
        this.customQFilters = customQFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
