// Part of the host stand-in, not the platform: the one in-memory database of records by entity name.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");
    private static final Store INSTANCE = new Store();

    private final Map<String, TreeMap<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private long nextId = 100000L;

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        tables.clear();
        nextId = 100000L;
    }

    public synchronized long newId() {
        return ++nextId;
    }

    // ---------------------------------------------------------------- seed

    public void load(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            load(in);
        }
    }

    public void loadResource(String name) {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalArgumentException("no seed " + name);
            }
            load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void load(InputStream in) throws IOException {
        JsonNode root = new ObjectMapper().readTree(in);
        Iterator<Map.Entry<String, JsonNode>> it = root.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> table = it.next();
            for (JsonNode record : table.getValue()) {
                save((DynamicObject) fromJson(record, table.getKey(), table.getKey()));
            }
        }
    }

    /** Turns JSON into stored values: objects into records, arrays of objects into entries. */
    public static Object fromJson(JsonNode node, String entity, String typeName) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isObject()) {
            DynamicObject obj = new DynamicObject(new DynamicObjectType(typeName));
            Iterator<Map.Entry<String, JsonNode>> it = node.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> f = it.next();
                String target = ViewMeta.refTarget(entity, f.getKey());
                JsonNode v = f.getValue();
                if (v.isArray() && (v.size() == 0 || v.get(0).isObject())) {
                    DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(f.getKey()), obj);
                    for (JsonNode row : v) {
                        DynamicObject r = (DynamicObject) fromJson(row, entity, f.getKey());
                        r.setParent(obj);
                        rows.add(r);
                        if (!r.values().containsKey("seq") && !r.values().containsKey("fbasedataid")) {
                            r.set("seq", rows.size());
                        }
                    }
                    obj.set(f.getKey(), rows);
                } else if (v.isObject()) {
                    String refType = target != null ? target : f.getKey();
                    obj.set(f.getKey(), fromJson(v, refType, refType));
                } else {
                    obj.set(f.getKey(), fromJson(v, entity, f.getKey()));
                }
            }
            return obj;
        }
        if (node.isArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonNode n : node) {
                list.add(fromJson(n, entity, typeName));
            }
            return list;
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        String fieldType = node.isNumber() ? ViewMeta.fieldType(entity, typeName) : null;
        if (fieldType != null) {
            return "int".equals(fieldType) ? (Object) node.intValue() : "long".equals(fieldType) ? (Object) node.longValue() : node.decimalValue();
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        String s = node.asText();
        return DATE.matcher(s).matches() ? DynamicObject.toDate(s) : s;
    }

    // ---------------------------------------------------------------- write

    /**
     * The entity whose records a form id reads and writes: the entity its view names (view file key entity), followed
     * to the end, as caqm_qualexamine is a form over the records of caqm_cerapplybill; else the name itself.
     */
    private static String entityOf(String name) {
        ViewMeta meta = ViewMeta.of(name);
        return meta == null || meta.entity.equals(name) ? name : entityOf(meta.entity);
    }

    /** Stores a copy of the record under its entity name; gives it (and its entry rows) ids. */
    public synchronized long save(DynamicObject obj) {
        String entity = entityOf(obj.getDataEntityType().getName());
        giveIds(obj);
        long id = DynamicObject.toLong(obj.getPkValue());
        tables.computeIfAbsent(entity, k -> new TreeMap<>()).put(id, copy(obj));
        return id;
    }

    private void giveIds(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", newId());
        } else {
            long id = DynamicObject.toLong(obj.getPkValue());
            obj.set("id", id);
            nextId = Math.max(nextId, id);
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getDataEntityType().getName().length() > 0 && !isMulRef(row)) {
                        giveIds(row);
                    }
                }
            }
        }
    }

    private static boolean isMulRef(DynamicObject row) {
        return row.values().containsKey("fbasedataid");
    }

    public synchronized int delete(String entity, Collection<?> pks) {
        TreeMap<Long, DynamicObject> table = tables.get(entityOf(entity));
        int n = 0;
        if (table != null) {
            for (Object pk : pks) {
                if (table.remove(DynamicObject.toLong(pk)) != null) {
                    n++;
                }
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- read

    public synchronized boolean exists(String entity, Object pk) {
        TreeMap<Long, DynamicObject> table = tables.get(entityOf(entity));
        return table != null && table.containsKey(DynamicObject.toLong(pk));
    }

    /** A copy of the stored record, or null. */
    public synchronized DynamicObject load(String entity, Object pk) {
        TreeMap<Long, DynamicObject> table = tables.get(entityOf(entity));
        DynamicObject obj = table == null ? null : table.get(DynamicObject.toLong(pk));
        return obj == null ? null : refresh(copy(obj, entity), entity, 0);
    }

    /** Copies of the stored records that every filter keeps, in id order or the given order. */
    public synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        TreeMap<Long, DynamicObject> table = tables.get(entityOf(entity));
        if (table == null) {
            return out;
        }
        for (DynamicObject obj : table.values()) {
            DynamicObject c = refresh(copy(obj, entity), entity, 0);
            if (matchesAll(c, filters)) {
                out.add(c);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                String path = words[0];
                Comparator<DynamicObject> c = (a, b) -> compare(a.get(path), b.get(path));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            out.sort(order);
        }
        return out;
    }

    public synchronized List<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    /** Gives each reference field the target's current record, as references by id do. */
    private DynamicObject refresh(DynamicObject obj, String entity, int depth) {
        ViewMeta meta = ViewMeta.of(entity);
        if (meta == null || depth > 1) {
            return obj;
        }
        if (depth == 0) {
            sharedRefs = new java.util.HashMap<>();
        }
        refreshFields(obj, meta, depth);
        return obj;
    }

    /** The referenced records of the record being read: one object per target record, shared as the ORM shares it. */
    private Map<String, DynamicObject> sharedRefs = new java.util.HashMap<>();

    private void refreshFields(DynamicObject obj, ViewMeta meta, int depth) {
        for (Map.Entry<String, Object> e : new ArrayList<>(obj.values().entrySet())) {
            Object v = e.getValue();
            String target = meta.refs.get(e.getKey());
            // a reference holds the referenced record, or only its pk as the platform keeps it
            if (target != null && (v instanceof DynamicObject || v instanceof Number)) {
                TreeMap<Long, DynamicObject> table = tables.get(entityOf(target));
                DynamicObject cur = table == null ? null : table.get(DynamicObject.toLong(v));
                if (cur != null) {
                    String key = target + "#" + DynamicObject.toLong(cur.getPkValue());
                    DynamicObject ref = sharedRefs.get(key);
                    if (ref == null) {
                        ref = refresh(copy(cur), target, depth + 1);
                        sharedRefs.put(key, ref);
                    }
                    obj.set(e.getKey(), ref);
                }
            } else if (v instanceof DynamicObjectCollection) {
                String mtarget = meta.mrefs.get(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (mtarget != null && row.get("fbasedataid") instanceof DynamicObject) {
                        TreeMap<Long, DynamicObject> table = tables.get(entityOf(mtarget));
                        DynamicObject cur = table == null ? null : table.get(row.getLong("fbasedataid_id"));
                        if (cur != null) {
                            row.set("fbasedataid", copy(cur));
                        }
                    } else {
                        refreshFields(row, meta, depth);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- copies

    public static DynamicObject copy(DynamicObject src) {
        return copy(src, src.getDataEntityType().getName());
    }

    /** A copy typed after the entity or form id it is read through, as a load by that name gives. */
    private static DynamicObject copy(DynamicObject src, String typeName) {
        DynamicObject dst = new DynamicObject(new DynamicObjectType(typeName));
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            dst.set(e.getKey(), copyValue(e.getValue(), dst));
        }
        return dst;
    }

    private static Object copyValue(Object v, DynamicObject owner) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = src instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection
                ? new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), owner)
                : new DynamicObjectCollection(src.getDynamicObjectType(), owner);
            for (DynamicObject row : src) {
                DynamicObject r = copy(row);
                r.setParent(owner);
                rows.add(r);
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof LocaleString) {
            LocaleString l = new kd.bos.dataentity.entity.OrmLocaleValue();
            l.putAll((LocaleString) v);
            return l;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof List) {
            return new ArrayList<>((List<?>) v);
        }
        return v;
    }

    // ---------------------------------------------------------------- filters

    public static boolean matchesAll(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(obj, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject obj, QFilter f) {
        boolean result = matchesOne(obj, f);
        for (Object[] nest : f.getNests()) {
            boolean other = matches(obj, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private static boolean matchesOne(DynamicObject obj, QFilter f) {
        String cp = f.getCP();
        if ("1".equals(f.getProperty()) || f.getProperty() == null) {
            return true;
        }
        List<Object> candidates = new ArrayList<>();
        collect(obj, f.getProperty(), candidates);
        if (candidates.isEmpty()) {
            candidates.add(null);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp);
        for (Object c : candidates) {
            boolean ok = test(c, cp, f.getValue());
            if (negative && !ok) {
                return false;
            }
            if (!negative && ok) {
                return true;
            }
        }
        return negative;
    }

    private static void collect(Object cur, String path, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                collect(row, path, out);
            }
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            if (path.isEmpty()) {
                out.add(cur);
            }
            return;
        }
        if (path.isEmpty()) {
            out.add(cur);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        if (obj.values().containsKey(path)) {
            Object v = obj.values().get(path);
            if (v instanceof DynamicObjectCollection) {
                collect(v, "", out);
            } else {
                out.add(v);
            }
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(obj.get(path));
            return;
        }
        Object head = obj.values().get(path.substring(0, dot));
        collect(head, path.substring(dot + 1), out);
    }

    private static boolean test(Object actual, String cp, Object expected) {
        switch (cp) {
            case "is null":
                return isEmpty(actual);
            case "is not null":
                return !isEmpty(actual);
            case "in":
                return contains(expected, actual);
            case "not in":
                return !contains(expected, actual);
            case "like":
                return actual != null && expected != null && toPlain(actual).toString()
                    .matches(Pattern.quote(expected.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case "not like":
                return !test(actual, "like", expected);
            case "=":
                return compare(actual, expected) == 0;
            case "!=":
            case "<>":
                // A record whose field is null or empty passes this test, since compare puts null
                // below any other value. In SQL, which the platform's filters run as, a comparison
                // with NULL is unknown, so the database leaves such a row out.
                return compare(actual, expected) != 0;
            case ">":
                return actual != null && compare(actual, expected) > 0;
            case ">=":
                return actual != null && compare(actual, expected) >= 0;
            case "<":
                return actual != null && compare(actual, expected) < 0;
            case "<=":
                return actual != null && compare(actual, expected) <= 0;
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    private static boolean isEmpty(Object v) {
        Object p = toPlain(v);
        return p == null || "".equals(p) || (p instanceof Long && (Long) p == 0L && v instanceof DynamicObject);
    }

    private static boolean contains(Object expected, Object actual) {
        if (expected == null) {
            return false;
        }
        Iterable<?> items;
        if (expected instanceof Iterable) {
            items = (Iterable<?>) expected;
        } else if (expected.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(expected); i++) {
                list.add(java.lang.reflect.Array.get(expected, i));
            }
            items = list;
        } else {
            items = List.of(expected);
        }
        for (Object e : items) {
            if (compare(actual, e) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Object toPlain(Object v) {
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : DynamicObject.toLong(pk);
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    /** Compares two values: numbers by value whatever their Java type, dates by time, the rest as text. */
    public static int compare(Object a, Object b) {
        Object x = toPlain(a);
        Object y = toPlain(b);
        if (x == null || y == null) {
            boolean xe = x == null || "".equals(x);
            boolean ye = y == null || "".equals(y);
            return xe && ye ? 0 : xe ? -1 : 1;
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return Boolean.compare(truth(x), truth(y));
        }
        if (x instanceof Date || y instanceof Date) {
            Date dx = DynamicObject.toDate(x);
            Date dy = DynamicObject.toDate(y);
            if (dx != null && dy != null) {
                return dx.compareTo(dy);
            }
        }
        BigDecimal nx = number(x);
        BigDecimal ny = number(y);
        if (nx != null && ny != null && (x instanceof Number || y instanceof Number)) {
            return nx.compareTo(ny);
        }
        return x.toString().compareTo(y.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
