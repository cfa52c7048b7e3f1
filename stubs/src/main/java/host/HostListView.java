// Part of the host stand-in, not the platform: the list of a bill, with its rows from the store and the selection.
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class HostListView extends HostView implements IListView {
    final List<DynamicObject> rows = new ArrayList<>();
    final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    Object focus;
    List<kd.bos.list.IListColumn> columns = new ArrayList<>();
    String orderBy;

    HostListView(FormHost host) {
        super(host);
    }

    public List<kd.bos.list.IListColumn> getColumns() {
        return columns;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Asks the plug-ins for their filters and reads the bill's records from the store. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (showParameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) showParameter).getListFilterParameter().getQFilters());
            orderBy = ((ListShowParameter) showParameter).getListFilterParameter().getOrderBy();
        }
        SetFilterEvent e = new SetFilterEvent(this, filters, orderBy, new ArrayList<>());
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        rows.clear();
        rows.addAll(Store.get().query(getBillFormId(), all.toArray(new QFilter[0]), e.getOrderBy()));
    }

    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (DynamicObject r : rows) {
                if (Store.compare(r.getPkValue(), pk) == 0) {
                    row.setPrimaryKeyValue(r.getPkValue());
                    row.setName(r.getString("name"));
                    row.setNumber(r.getString("number"));
                }
            }
            selected.add(row);
        }
        focus = pks.length > 0 ? selected.get(0).getPrimaryKeyValue() : null;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject r : rows) {
            all.add(new ListSelectedRow(r.getPkValue()));
        }
        return all;
    }

    @Override
    public Object getFocusRowPkId() {
        return focus;
    }

    @Override
    public String getBillFormId() {
        return meta.entity;
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }
}
