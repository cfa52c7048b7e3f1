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

public class HostListView extends HostView implements kd.bos.mvc.list.ListView {
    final List<DynamicObject> rows = new ArrayList<>();
    final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    Object focus;
    List<kd.bos.list.IListColumn> columns = new ArrayList<>();
    String orderBy;
    /** The cell values as the plug-ins formatted them (packageData), by row pk and column key. */
    final java.util.Map<Object, java.util.Map<String, Object>> formatted = new java.util.HashMap<>();
    /** The common filter columns (view file key filters) with the default values the plug-ins gave them. */
    List<kd.bos.filter.FilterColumn> filterColumns = new ArrayList<>();

    HostListView(FormHost host) {
        super(host);
    }

    public List<kd.bos.list.IListColumn> getColumns() {
        return columns;
    }

    public List<kd.bos.filter.FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** What a cell of the list shows: the value as the plug-ins formatted it. */
    public Object shownValue(DynamicObject row, String key) {
        java.util.Map<String, Object> cells = formatted.get(row.getPkValue());
        return cells != null && cells.containsKey(key) ? cells.get(key) : row.get(key);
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
        // a tree list adds the filter of its focused tree node (the root at first)
        each(p -> {
            if (p instanceof kd.bos.list.plugin.StandardTreeListPlugin) {
                kd.bos.list.plugin.StandardTreeListPlugin tree = (kd.bos.list.plugin.StandardTreeListPlugin) p;
                String focus = ((kd.bos.form.control.TreeView) getControl("treeview")).getTreeState().getFocusNodeId();
                if (focus == null) {
                    focus = tree.getTreeModel().getRoot() == null ? "" : tree.getTreeModel().getRoot().getId();
                }
                kd.bos.list.events.BuildTreeListFilterEvent te = new kd.bos.list.events.BuildTreeListFilterEvent(this, focus, new ArrayList<>());
                tree.buildTreeListFilter(te);
                all.addAll(te.getQfilters());
            }
        });
        rows.clear();
        // a list over another entity's records (view file key table = ENTITY), as a picker entity over a bill's table
        rows.addAll(Store.get().query(meta.raw.getProperty("table", getBillFormId()).trim(), all.toArray(new QFilter[0]), e.getOrderBy()));
        // a row of the list has the properties of the list's columns, with or without a value
        rows.forEach(r -> columns.forEach(c -> r.getDataEntityType().register(c.getListFieldKey())));
        // a plug-in may give the list its own data provider, which then hands out the rows
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this, null);
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(providerArgs);
            }
        });
        if (providerArgs.getListDataProvider() instanceof kd.bos.mvc.list.ListDataProvider) {
            kd.bos.mvc.list.ListDataProvider provider = (kd.bos.mvc.list.ListDataProvider) providerArgs.getListDataProvider();
            provider.setRows(new ArrayList<>(rows));
            kd.bos.dataentity.entity.DynamicObjectCollection page = provider.getData(0, -1);
            // properties that the provider registered with a default give it to the rows that have no value
            page.getDynamicObjectType().getDefaultValues().forEach((key, value) -> page.forEach(r -> {
                if (!r.values().containsKey(key)) {
                    r.set(key, value);
                }
            }));
            rows.clear();
            rows.addAll(page);
        }
        // the plug-ins format the cells of the columns (packageData); the list shows the formatted value
        formatted.clear();
        for (int i = 0; i < rows.size(); i++) {
            for (kd.bos.list.IListColumn c : columns) {
                DynamicObject r = rows.get(i);
                kd.bos.entity.datamodel.events.PackageDataEvent pe = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.entity.list.column.ColumnDesc(c.getListFieldKey()), r, i, r.get(c.getListFieldKey()));
                each(p -> {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).packageData(pe);
                    }
                });
                formatted.computeIfAbsent(r.getPkValue(), k -> new java.util.HashMap<>()).put(c.getListFieldKey(), pe.getFormatValue());
            }
        }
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
    public Object getFocusRowPkId() {
        return focus;
    }

    @Override
    public String getBillFormId() {
        return meta.entity;
    }
}
