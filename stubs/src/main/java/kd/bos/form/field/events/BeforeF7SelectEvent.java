// Stand-in of the platform's event argument, not the platform.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private DynamicProperty property;
    private int row;
    private FormShowParameter formShowParameter;
    private boolean cancel;
    private List<QFilter> customQFilters;

    public BeforeF7SelectEvent(Object source, DynamicProperty property, int row, FormShowParameter formShowParameter, boolean cancel, List<QFilter> customQFilters) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
        this.cancel = cancel;
        this.customQFilters = customQFilters;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
