// Part of the host stand-in, not the platform: the program's start. Reads typed commands (standard input, or a
// script file), drives host.FormHost and prints what the current form shows after each command.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

public class Console {

    private final FormHost host = new FormHost();
    private final PrintStream out;
    private int logged;
    /** Whether the command names its card (in PATH ...): it then acts on that card alone. */
    private boolean scoped;

    public Console(PrintStream out) {
        this.out = out;
    }

    public FormHost getHost() {
        return host;
    }

    public static void main(String[] args) throws IOException {
        Console console = new Console(System.out);
        if (args.length > 0) {
            console.run("load " + args[0]);
        }
        Reader in = args.length > 1 ? Files.newBufferedReader(Path.of(args[1]), StandardCharsets.UTF_8)
            : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(in);
        String line;
        while ((line = reader.readLine()) != null) {
            console.run(line);
        }
    }

    /** Runs one typed command and prints the current form. */
    public void run(String line) {
        List<String> w = words(line);
        if (w.isEmpty() || w.get(0).startsWith("#")) {
            return;
        }
        out.println("> " + line.trim());
        List<HostView> open = new ArrayList<>(host.getViews());
        try {
            HostView view = host.current();
            String rest = line.trim();
            // "in PATH COMMAND ...": the command acts on the card at the container key path PATH (a/b: card b inside card a)
            scoped = "in".equals(w.get(0)) && w.size() > 2;
            if (scoped) {
                view = host.card(need(view), w.get(1));
                rest = rest.split("\\s+", 3)[2];
                w = w.subList(2, w.size());
            }
            String cmd = w.get(0);
            switch (cmd) {
                case "load":
                    Store.get().load(Path.of(w.get(1)));
                    out.println("loaded " + w.get(1) + ": " + Store.get().entities());
                    return;
                case "user":
                    RequestContext.get().setCurrUserId(Long.parseLong(w.get(1)));
                    out.println("user " + w.get(1));
                    return;
                case "store":
                    for (DynamicObject r : Store.get().query(w.get(1), null, null)) {
                        out.println("  " + describe(r));
                    }
                    return;
                case "open":
                    Map<String, Object> params = new java.util.HashMap<>();
                    kd.bos.bill.OperationStatus status = null;
                    String app = null;
                    // the pk (or "-" for new) is optional before the status, app and parameters
                    boolean pk = w.size() > 2 && w.get(2).matches("-|\\d+");
                    for (int i = pk ? 3 : 2; i < w.size(); i++) {
                        if ("view".equals(w.get(i))) {
                            status = kd.bos.bill.OperationStatus.VIEW;
                        } else if ("from".equals(w.get(i))) {
                            app = w.get(++i);
                        } else {
                            params.put(w.get(i).substring(0, w.get(i).indexOf('=')), param(w.get(i).substring(w.get(i).indexOf('=') + 1)));
                        }
                    }
                    host.open(w.get(1), pk && !"-".equals(w.get(2)) ? Long.valueOf(w.get(2)) : null, status, app, params);
                    break;
                case "embed":
                    FormShowParameter embedded = new FormShowParameter();
                    embedded.setFormId(w.get(1));
                    embedded.getOpenStyle().setShowType(kd.bos.form.ShowType.InContainer);
                    embedded.getOpenStyle().setTargetKey(w.get(2));
                    for (String kv : w.subList(Math.min(3, w.size()), w.size())) {
                        embedded.setCustomParam(kv.substring(0, kv.indexOf('=')), param(kv.substring(kv.indexOf('=') + 1)));
                    }
                    host.open(embedded, need(view));
                    break;
                case "list":
                    host.openList(w.get(1));
                    break;
                case "set":
                    HostView target = fieldHolder(need(view), w.get(1));
                    host.setValue(target, w.get(1), value(target, w.get(1), w.size() > 2 ? w.get(2) : null),
                        w.size() > 3 ? Integer.parseInt(w.get(3)) : -1);
                    break;
                case "click":
                    host.click(card(need(view), w.get(1)), w.get(1));
                    break;
                case "item":
                    host.itemClick(need(view), w.get(1), w.get(2));
                    break;
                case "op":
                    need(view).invokeOperation(w.get(1));
                    break;
                case "select":
                    host.select(need(view), w.subList(1, w.size()).stream().map(Long::valueOf).toArray());
                    break;
                case "link":
                    host.hyperlink(card(need(view), w.get(1)), w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : 0);
                    break;
                case "row":
                    host.rowClick(need(view), w.get(1), Integer.parseInt(w.get(2)));
                    break;
                case "tab":
                    host.tabSelect(need(view), w.get(1), w.get(2));
                    break;
                case "upload":
                    if (w.size() > 2 && w.get(2).startsWith("-")) {
                        host.removeAttachment(need(view), w.get(1), w.get(2).substring(1));
                        break;
                    }
                    host.upload(need(view), w.get(1), w.subList(2, w.size()).toArray());
                    break;
                case "tips":
                    host.showTips(card(need(view), w.get(1)), w.get(1));
                    break;
                case "search":
                    host.search(need(view), w.get(1), w.size() > 2 ? w.get(2) : "");
                    break;
                case "bill":
                    host.showBill(need(view), w.size() > 1 ? Long.valueOf(w.get(1)) : null);
                    break;
                case "cell":
                    host.cellClick(need(view), w.get(1), w.get(2), Integer.parseInt(w.get(3)));
                    break;
                case "check":
                    host.checkNodes(need(view), w.get(1), w.subList(2, w.size()).toArray(new String[0]));
                    break;
                case "node":
                    ((kd.bos.form.control.TreeView) need(view).getControl(w.get(1))).treeNodeClick(null, w.get(2));
                    break;
                case "custom":
                    host.typeRichText(card(need(view), w.get(1)), w.get(1), w.size() > 2 ? w.get(2) : "");
                    break;
                case "event":
                    // a custom control's event: KEY, event name and its arguments as typed (e.g. JSON, quotes kept)
                    String[] parts = rest.split("\\s+", 4);
                    host.customEvent(card(need(view), parts[1]), parts[1], parts[2], parts.length > 3 ? parts[3] : "");
                    break;
                case "answer":
                    host.answer(need(view), "yes".equalsIgnoreCase(w.get(1)));
                    break;
                case "close":
                    need(view).close();
                    if (view.isClosed() && view.getModel().getDataChanged()) {
                        out.println("closed with unsaved changes");
                    }
                    break;
                case "workflow":
                    out.println("workflow: " + Workflow.notify(Long.parseLong(w.get(1))));
                    return;
                case "show":
                    break;
                default:
                    out.println("unknown command " + cmd);
                    return;
            }
        } catch (RuntimeException | IOException e) {
            out.println("failed: " + e);
        }
        // what the forms that the command closed returned to their parents
        for (HostView v : open) {
            if (v.isClosed() && v.getReturnData() != null) {
                out.println("closed " + v.getFormShowParameter().getFormId() + ", returns: " + v.getReturnData());
            }
        }
        // the operations the command asked the server side for
        while (logged < host.getOperationLog().size()) {
            out.println("operation: " + host.getOperationLog().get(logged++));
        }
        print(host.current());
    }

    /** The form that holds a control: the current one, or a card embedded in it whose view file names the key. */
    private HostView card(HostView view, String key) {
        HostView holder = scoped ? view : holder(view, key);
        return holder == null ? view : holder;
    }

    /** The form that holds a field: the current one when it knows the field, else a card embedded in it that does. */
    private HostView fieldHolder(HostView view, String field) {
        if (scoped || knows(view, field)) {
            return view;
        }
        for (HostView child : view.getChildren()) {
            if (child.getFormShowParameter().getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
                HostView holder = fieldHolder(child, field);
                if (knows(holder, field)) {
                    return holder;
                }
            }
        }
        return view;
    }

    private static boolean knows(HostView view, String field) {
        ViewMeta meta = view.getMeta();
        return meta.refs.containsKey(field) || meta.mrefs.containsKey(field) || meta.entryOfField.containsKey(field)
            || meta.defaults.containsKey(field) || view.data().containsProperty(field) || "Rate".equals(meta.controls.get(field));
    }

    private static HostView holder(HostView view, String key) {
        if (view.getMeta().controls.containsKey(key) || view.getMeta().entryOfField.containsKey(key)) {
            return view;
        }
        for (HostView child : view.getChildren()) {
            HostView holder = child.getFormShowParameter().getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer
                ? holder(child, key) : null;
            if (holder != null) {
                return holder;
            }
        }
        return null;
    }

    /** A typed parameter value: digits with a trailing L are a Long (as plug-ins that cast to Long need), the rest text. */
    static Object param(String text) {
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.startsWith("[") || text.startsWith("{")) {
            // a list or a map, typed as JSON
            try {
                return new com.fasterxml.jackson.databind.ObjectMapper()
                    .enable(com.fasterxml.jackson.databind.DeserializationFeature.USE_LONG_FOR_INTS).readValue(text, Object.class);
            } catch (IOException e) {
                throw new IllegalArgumentException("not JSON: " + text, e);
            }
        }
        return text.matches("-?\\d+L") ? (Object) Long.valueOf(text.substring(0, text.length() - 1)) : text;
    }

    private static HostView need(HostView view) {
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        return view;
    }

    /** A typed value in the type the field holds: references take pks, the rest keep their field's type. */
    static Object value(HostView view, String field, String text) {
        if (text == null || "null".equals(text)) {
            return null;
        }
        ViewMeta meta = view.getMeta();
        if (meta.mrefs.containsKey(field)) {
            String[] parts = text.split(",");
            Object[] pks = new Object[parts.length];
            for (int i = 0; i < parts.length; i++) {
                pks[i] = Long.valueOf(parts[i].trim());
            }
            return pks;
        }
        if (meta.refs.containsKey(field)) {
            return text.isEmpty() ? null : Long.valueOf(text);
        }
        Object old = view.getModel().getValue(field);
        if (old instanceof Boolean || "true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (old instanceof BigDecimal) {
            return new BigDecimal(text);
        }
        if (old instanceof Long) {
            return Long.valueOf(text);
        }
        if (old instanceof Date || text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return DynamicObject.toDate(text);
        }
        return text;
    }

    static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = null;
        boolean quoted = false;
        // quotes that open a word group it and are dropped; quotes inside a word (JSON) are kept
        boolean literal = false;
        for (char c : line.trim().toCharArray()) {
            if (c == '"') {
                if (cur == null) {
                    cur = new StringBuilder();
                    literal = false;
                } else if (literal) {
                    cur.append(c);
                }
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (cur != null) {
                    out.add(cur.toString());
                    cur = null;
                }
            } else {
                if (cur == null) {
                    cur = new StringBuilder();
                    literal = true;
                }
                cur.append(c);
            }
        }
        if (cur != null) {
            out.add(cur.toString());
        }
        return out;
    }

    // ---------------------------------------------------------------- what the screen shows

    public void print(HostView view) {
        if (view == null) {
            out.println("(no form open)");
            return;
        }
        print(view, "");
    }

    private void print(HostView view, String indent) {
        FormShowParameter p = view.getFormShowParameter();
        out.println(indent + "== " + p.getFormId() + " [" + view.getMeta().type + "] " + p.getOpenStyle().getShowType()
            + (view.getTitle() != null ? " \"" + view.getTitle() + "\"" : p.getCaption() != null ? " \"" + p.getCaption() + "\"" : "")
            // a bill: the status it was opened in, and its own bill status where that differs
            + (view instanceof HostBillView ? " status " + p.getStatus()
                + (String.valueOf(p.getStatus()).equals(String.valueOf(((HostBillView) view).getBillStatus())) ? ""
                    : " (bill " + ((HostBillView) view).getBillStatus() + ")") : "")
            + (view instanceof HostBillView && view.getModel().getDataChanged() ? " (changed)" : ""));
        if (!p.getCustomParams().isEmpty()) {
            out.println(indent + "params: " + p.getCustomParams());
        }
        if (view instanceof HostListView) {
            HostListView list = (HostListView) view;
            out.println(indent + "columns: " + list.getColumns());
            for (kd.bos.filter.FilterColumn f : list.filterColumns) {
                out.println(indent + "filter " + f.getFieldName() + " default " + f.getDefaultValues());
            }
            for (DynamicObject r : list.getRows()) {
                StringJoiner row = new StringJoiner(", ", "{", "}");
                row.add("id=" + r.getPkValue());
                list.getColumns().forEach(c -> row.add(c.getListFieldKey() + "=" + text(list.shownValue(r, c.getListFieldKey()))));
                out.println(indent + "  " + (list.getColumns().isEmpty() ? describe(r) : row.toString()));
            }
            if (!list.getSelectedRows().isEmpty()) {
                StringJoiner selected = new StringJoiner(", ", "[", "]");
                // each selected row with the name that the list or its plug-ins gave it
                list.getSelectedRows().forEach(r -> selected.add(r.getPrimaryKeyValue() + (r.getName() != null ? " " + r.getName() : "")));
                out.println(indent + "selected: " + selected);
            }
        } else {
            out.println(indent + "data: " + describe(view.data()));
        }
        StringJoiner shown = new StringJoiner(", ");
        for (Map.Entry<String, Control> c : view.getControls().entrySet()) {
            for (Map.Entry<String, Object> s : c.getValue().getShown().entrySet()) {
                shown.add(c.getKey() + "." + s.getKey() + "=" + s.getValue());
            }
        }
        if (shown.length() > 0) {
            out.println(indent + "controls: " + shown);
        }
        view.getMetadata().forEach((k, m) -> out.println(indent + "metadata " + k + ": " + m));
        StringJoiner hidden = new StringJoiner(", ");
        view.getVisibleKeys().forEach((k, v) -> {
            if (!v) {
                hidden.add(k);
            }
        });
        if (hidden.length() > 0) {
            out.println(indent + "hidden: " + hidden);
        }
        StringJoiner disabled = new StringJoiner(", ");
        view.getEnabledKeys().forEach((k, v) -> {
            if (!v) {
                disabled.add(k);
            }
        });
        if (disabled.length() > 0) {
            out.println(indent + "disabled: " + disabled);
        }
        if (!view.getPageCache().getAll().isEmpty()) {
            out.println(indent + "page cache: " + view.getPageCache().getAll().keySet());
        }
        for (String n : view.getNotifications()) {
            out.println(indent + n);
        }
        view.getNotifications().clear();
        if (view.getConfirm() != null) {
            out.println(indent + "confirm: " + view.getConfirm()[0] + " [" + view.getConfirm()[1] + "]"
                + (view.getConfirm().length > 3 ? " buttons " + view.getConfirm()[3] : ""));
            if (view.getConfirmDetail() != null && !view.getConfirmDetail().isEmpty()) {
                out.println(indent + "  detail: " + view.getConfirmDetail());
            }
        }
        for (String d : view.getDownloads()) {
            out.println(indent + "download: " + d);
        }
        view.getDownloads().clear();
        for (FormShowParameter s : view.getShownForms()) {
            if (ViewMeta.of(FormHost.formIdOf(s)) == null
                && !(s instanceof kd.bos.list.ListShowParameter && ViewMeta.of(FormHost.formIdOf(s) + ".list") != null)) {
                Object pk = s instanceof kd.bos.base.BaseShowParameter ? ((kd.bos.base.BaseShowParameter) s).getPkId() : null;
                out.println(indent + "shown (no view here): " + s.getFormId() + (pk != null ? " pk " + pk : "") + " " + s.getStatus()
                    + (s.getCaption() != null ? " \"" + s.getCaption() + "\"" : "") + " " + s.getCustomParams());
            }
        }
        view.getShownForms().clear();
        if (view.getReturnData() != null) {
            out.println(indent + "returns: " + view.getReturnData());
        }
        for (HostView child : view.getChildren()) {
            if (child.getFormShowParameter().getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
                print(child, indent + "  [" + child.getFormShowParameter().getOpenStyle().getTargetKey() + "] ");
            }
        }
    }

    static String describe(DynamicObject obj) {
        StringJoiner s = new StringJoiner(", ", "{", "}");
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            s.add(e.getKey() + "=" + text(e.getValue()));
        }
        return s.toString();
    }

    private static String text(Object v) {
        if (v instanceof DynamicObjectCollection) {
            StringJoiner s = new StringJoiner(", ", "[", "]");
            for (DynamicObject row : (DynamicObjectCollection) v) {
                s.add(row.values().containsKey("fbasedataid") ? text(row.get("fbasedataid")) : describe(row));
            }
            return s.toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Object name = d.get("name");
            return "#" + d.getPkValue() + (name != null ? " " + text(name) : "");
        }
        if (v instanceof LocaleString) {
            return String.valueOf(((LocaleString) v).getLocaleValue());
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }
}
