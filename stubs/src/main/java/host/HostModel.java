// Part of the host stand-in, not the platform: a form's data model over one DynamicObject.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Holds a form's data in one in-memory DynamicObject read from Store, finding each entry field in
 * the entry's current row and turning reference pks and numbers into the types the view's metadata
 * names before setting them. A change fires the view's before-change and changed events unless it
 * happens between beginInit and endInit. A set of changed keys backs getDataChanged, and the cache
 * calls do nothing here.
 */
public class HostModel extends kd.bos.entity.datamodel.AbstractFormDataModel {

    private final HostView view;
    private final String entity;
    private DynamicObject data;
    /** The properties changed since the data was loaded or marked unchanged: an entry's name for its rows, "" for the page. */
    private final java.util.Set<String> changed = new java.util.HashSet<>();
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public HostModel(HostView view, String entity) {
        this.view = view;
        this.entity = entity;
        this.data = new DynamicObject(new DynamicObjectType(entity));
        localize();
    }

    /**
     * Multi-language fields (view file key locale = a, b) hold an OrmLocaleValue, and multi-select references an
     * empty collection while nothing is picked, as the platform's do.
     */
    private void localize() {
        if (view.getMeta() == null) {
            return;
        }
        for (String f : view.getMeta().mrefs.keySet()) {
            if (view.getMeta().entryOfField.get(f) == null && data.get(f) == null) {
                data.set(f, new MulBasedataDynamicObjectCollection(new DynamicObjectType(f), data));
            }
        }
        for (String f : view.getMeta().raw.getProperty("locale", "").split(",")) {
            if (!f.trim().isEmpty() && !(data.get(f.trim()) instanceof LocaleString)) {
                Object v = data.get(f.trim());
                data.set(f.trim(), new kd.bos.dataentity.entity.OrmLocaleValue(v == null ? null : v.toString()));
            }
        }
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public void load(Object pk) {
        DynamicObject obj = Store.get().load(entity, pk);
        if (obj == null) {
            throw new IllegalArgumentException("no " + entity + " " + pk);
        }
        data = obj;
        localize();
        changed.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return data.getDataEntityType();
    }

    private String entryOf(String field) {
        return view.getMeta() == null ? null : view.getMeta().entryOfField.get(field);
    }

    /** The object that holds a field: the row of its entry, or the head. */
    private DynamicObject holder(String field, int row) {
        String entry = entryOf(field);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject h = holder(key, row);
        return h == null ? null : typed(key, h.get(key));
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        set(key, value, row, true);
    }

    @Override
    public void setValueNoChangedEvent(String key, Object value) {
        set(key, value, -1, false);
    }

    private void set(String key, Object value, int row, boolean fire) {
        DynamicObject h = holder(key, row);
        if (h == null) {
            return;
        }
        if (row >= 0 && entryOf(key) != null) {
            // a value set into a row makes that row the entry's current row, as an edit there does
            setEntryCurrentRowIndex(entryOf(key), row);
        }
        Object old = h.get(key);
        Object v = typed(key, convert(key, value));
        if (fire && initDepth == 0 && !same(old, v)) {
            PropertyChangedArgs before = changeArgs(key, row, old, v, h);
            view.each(p -> p.beforePropertyChanged(before));
        }
        boolean changed = !same(old instanceof LocaleString && v instanceof String ? ((LocaleString) old).getLocaleValue() : old, v);
        if (old instanceof LocaleString && v instanceof String) {
            ((LocaleString) old).setLocaleValue((String) v);
            v = old;
        }
        h.set(key, v);
        if (changed) {
            this.changed.add(key);
            if (fire && initDepth == 0) {
                view.firePropertyChanged(changeArgs(key, row, old, v, h));
            }
        }
    }

    private PropertyChangedArgs changeArgs(String key, int row, Object old, Object v, DynamicObject h) {
        String entry = entryOf(key);
        int r = entry == null ? 0 : (row < 0 ? getEntryCurrentRowIndex(entry) : row);
        return new PropertyChangedArgs(this, new DynamicProperty(key), new ChangeData[] {new ChangeData(r, old, v, h)});
    }

    /** A value in the type of its field: whole numbers for int and long fields (view file fields.int, fields.long), decimals for decimal ones. */
    private Object typed(String key, Object value) {
        String type = view.getMeta() == null ? null : view.getMeta().types.get(key);
        if (data.getDataEntityType().getProperty(key) instanceof kd.bos.entity.property.DecimalProp) {
            type = "decimal";
        }
        if (type == null || value == null || value instanceof DynamicObject || value instanceof Collection) {
            return value;
        }
        if ("".equals(value)) {
            return null;
        }
        java.math.BigDecimal number = new java.math.BigDecimal(value.toString());
        return "int".equals(type) ? (Object) number.intValue() : "long".equals(type) ? (Object) number.longValue() : number;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof Collection || b instanceof Collection) {
            return false;
        }
        return Objects.equals(a, b);
    }

    /** A pk given for a reference field loads the referenced record; pks for a multi-select build its rows. */
    private Object convert(String key, Object value) {
        ViewMeta meta = view.getMeta();
        if (meta == null) {
            return value;
        }
        String target = meta.refs.get(key);
        if (target != null) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            if ("".equals(value) || DynamicObject.toLong(value) == 0L) {
                return null;
            }
            DynamicObject ref = Store.get().load(target, DynamicObject.toLong(value));
            return ref;
        }
        String mtarget = meta.mrefs.get(key);
        if (mtarget != null && !(value instanceof DynamicObjectCollection)) {
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(new DynamicObjectType(key), data);
            List<Object> pks = new ArrayList<>();
            if (value instanceof Object[]) {
                pks.addAll(Arrays.asList((Object[]) value));
            } else if (value instanceof Collection) {
                pks.addAll((Collection<?>) value);
            } else if (value != null) {
                pks.add(value);
            }
            for (Object pk : pks) {
                DynamicObject ref = pk instanceof DynamicObject ? (DynamicObject) pk : Store.get().load(mtarget, DynamicObject.toLong(pk));
                if (ref != null) {
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid", ref);
                    row.set("fbasedataid_id", ref.getPkValue());
                }
            }
            return rows;
        }
        return value;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int n = getEntryRowCount(entry);
        int r = currentRows.getOrDefault(entry, n > 0 ? 0 : -1);
        return r >= n ? n - 1 : r;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] idx = new int[count];
        for (int i = 0; i < count; i++) {
            // the platform numbers an entry's rows from 1 (seq)
            rows.addNew().set("seq", rows.size());
            idx[i] = rows.size() - 1;
        }
        changed.add(entry);
        if (count > 0) {
            view.fireAfterAddRow(new AfterAddRowEventArgs(this, entry, idx));
        }
        return idx;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] idx = batchCreateNewEntryRow(entry, setter.getCount());
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (Map.Entry<String, List<Object>> e : setter.getValues().entrySet()) {
            for (int i = 0; i < e.getValue().size(); i++) {
                rows.get(idx[i]).set(e.getKey(), convert(e.getKey(), e.getValue().get(i)));
            }
        }
        return idx;
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject r = new DynamicObject(new DynamicObjectType(entry));
        r.setParent(data);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, r);
        renumber(rows);
        changed.add(entry);
        return at;
    }

    /** Entry rows are numbered (seq) from 1 in their order, as the platform keeps them. */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection list = getEntryEntity(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < list.size()) {
                list.remove(sorted[i]);
            }
        }
        renumber(list);
        changed.add(entry);
        view.fireAfterDeleteRow(new AfterDeleteRowEventArgs(this, entry, rows));
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
        changed.add(entry);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the rows are the model's own objects: nothing is cached apart from them
    }

    @Override
    public void updateCache() {
        // the model holds its data directly: nothing to update
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed.clear();
        if (changed) {
            this.changed.add("");
        }
    }

    /** Marks one property changed or not; marking an entry unchanged takes its rows and fields with it. */
    @Override
    public void setDataChanged(String property, boolean changed) {
        if (changed) {
            this.changed.add(property);
        } else {
            this.changed.removeIf(k -> k.equals(property) || property.equals(entryOf(k)));
        }
    }

    @Override
    public boolean getDataChanged() {
        return !changed.isEmpty();
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
