// Part of the host stand-in, not the platform: opens forms from their view files, fires the platform's events in its
// order and runs the user's actions and the operations.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FormHost {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
        "kd.bos.list.", "kd.bos.ext.form.control.", "kd.bos.form.cardentry.", "host."};

    /** Every open view, oldest first; the last one not embedded is the one the user works on. */
    private final List<HostView> views = new ArrayList<>();

    /** The host that opened the latest form: the session whose views SessionManager reaches by page id. */
    private static FormHost lastHost;

    /** The open view with the page id in the current session, or null. */
    public static HostView sessionView(String pageId) {
        return lastHost == null ? null : lastHost.findView(pageId);
    }

    public List<HostView> getViews() {
        return views;
    }

    /** The form the user works on: the newest open view that is not embedded in another. */
    public HostView current() {
        for (int i = views.size() - 1; i >= 0; i--) {
            HostView v = views.get(i);
            if (v.showParameter.getOpenStyle().getShowType() != ShowType.InContainer) {
                return v;
            }
        }
        return null;
    }

    /** The card at a container key path below a view ("a/b": the card in container b of the card in container a). */
    public HostView card(HostView view, String path) {
        for (String key : path.split("/")) {
            view = view.children.stream().filter(c -> c.showParameter.getOpenStyle().getShowType() == ShowType.InContainer
                && key.equals(c.showParameter.getOpenStyle().getTargetKey()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no card in container " + key));
        }
        return view;
    }

    HostView findView(String pageId) {
        for (HostView v : views) {
            if (v.pageId.equals(pageId)) {
                return v;
            }
        }
        return null;
    }

    void activate(HostView view) {
        views.remove(view);
        views.add(view);
    }

    static Control newControl(String type) {
        if (type == null) {
            return new Control();
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(type.contains(".") ? type : pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no control type " + type);
    }

    // ---------------------------------------------------------------- opening

    /** Opens a form (a new record, or the record with the pk) as the user would. */
    public HostView open(String formId, Object pk) {
        return open(formId, pk, java.util.Collections.emptyMap());
    }

    /** Opens a form with custom parameters, as a link or another app would. */
    public HostView open(String formId, Object pk, java.util.Map<String, Object> params) {
        return open(formId, pk, null, null, params);
    }

    /**
     * Opens a form in a status (VIEW, as a list or another form opens a bill; null: new or edit by the pk), from a page of
     * an app (its parent page carries that app id, as a menu or the workflow task list does; null: no parent).
     */
    public HostView open(String formId, Object pk, OperationStatus status, String appId, java.util.Map<String, Object> params) {
        ViewMeta meta = ViewMeta.of(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no view file forms/" + formId + ".properties");
        }
        FormShowParameter p;
        if ("list".equals(meta.type)) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(meta.entity);
            p = lp;
        } else if ("bill".equals(meta.type)) {
            BillShowParameter bp = new BillShowParameter();
            bp.setPkId(pk);
            bp.setBillStatus(status == OperationStatus.VIEW ? BillOperationStatus.VIEW
                : pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
            p = bp;
        } else {
            BaseShowParameter bp = new BaseShowParameter();
            bp.setPkId(pk);
            p = bp;
        }
        p.setFormId(formId);
        p.setStatus(status != null ? status : pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        p.getCustomParams().putAll(params);
        HostView appPage = null;
        if (appId != null) {
            appPage = new HostView(this);
            appPage.showParameter = new FormShowParameter();
            appPage.showParameter.setAppId(appId);
            appPage.model = new HostModel(appPage, appId);
        }
        return open(p, appPage);
    }

    /** Opens the list of a bill: the view file <formId>.list.properties. */
    public HostView openList(String billFormId) {
        return open(billFormId + ".list", null);
    }

    public HostView open(FormShowParameter p, HostView parent) {
        String formId = formIdOf(p);
        if (p instanceof ListShowParameter && ViewMeta.of(formId + ".list") != null
            && (ViewMeta.of(formId) == null || !"list".equals(ViewMeta.of(formId).type))) {
            formId = formId + ".list";
        }
        ViewMeta meta = ViewMeta.of(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no view file forms/" + formId + ".properties");
        }
        HostView view = "list".equals(meta.type) ? new HostListView(this) : "bill".equals(meta.type) ? new HostBillView(this) : new HostView(this);
        view.meta = meta;
        view.showParameter = p;
        view.parent = parent;
        // the page id a plug-in may have read from the show parameter before showing it
        view.pageId = p.getPageId();
        lastHost = this;
        if (parent != null) {
            p.setParentPageId(parent.pageId);
            p.setParentFormId(parent.showParameter.getFormId());
            parent.children.add(view);
        }
        if (view instanceof HostBillView && p instanceof BillShowParameter) {
            ((HostBillView) view).setBillStatus(((BillShowParameter) p).getBillStatus());
        }
        view.model = new HostModel(view, view.getEntityId());
        for (String name : meta.plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
        views.add(view);
        // what the platform's own part of a portal card caches from the card's settings (view file keys cache.KEY)
        meta.raw.stringPropertyNames().stream().filter(k -> k.startsWith("cache."))
            .forEach(k -> view.pageCache.put(k.substring(6), meta.raw.getProperty(k).trim()));
        EventObject e = view.event();
        view.each(AbstractFormPlugin::initialize);
        view.each(pl -> pl.registerListener(e));
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(p, new ArrayList<>());
        view.each(pl -> pl.loadCustomControlMetas(metas));
        metas.getItems().stream().filter(m -> m != null && m.get("id") != null).forEach(m -> view.metadata.put(String.valueOf(m.get("id")), m));
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs entityType =
            new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(view, new kd.bos.entity.MainEntityType(meta.entity), null);
        view.each(pl -> pl.getEntityType(entityType));
        if (entityType.getNewEntityType() != null) {
            view.model.setDataEntity(new DynamicObject(entityType.getNewEntityType()));
        }
        if (view instanceof HostListView) {
            List<kd.bos.list.IListColumn> columns = new ArrayList<>();
            meta.columns.forEach(c -> columns.add(new kd.bos.list.ListColumn(c)));
            BeforeCreateListColumnsArgs cols = new BeforeCreateListColumnsArgs(view, columns);
            ((HostListView) view).columns = columns;
            List<kd.bos.filter.FilterColumn> filterColumns = new ArrayList<>();
            ViewMeta.split(meta.raw.getProperty("filters")).forEach(f -> filterColumns.add(new kd.bos.filter.FilterColumn(f)));
            ((HostListView) view).filterColumns = filterColumns;
            FilterContainerInitArgs init = new FilterContainerInitArgs(view, filterColumns);
            view.each(pl -> {
                if (pl instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) pl).filterContainerInit(init);
                    ((AbstractListPlugin) pl).beforeCreateListColumns(cols);
                }
            });
            // a tree list builds its tree when it is set up
            view.each(pl -> {
                if (pl instanceof kd.bos.list.plugin.StandardTreeListPlugin) {
                    ((kd.bos.list.plugin.StandardTreeListPlugin) pl).initializeTree(e);
                }
            });
            // a list form's own fields (e.g. a "show disabled" check box) start with their view file defaults
            meta.defaults.forEach((k, v) -> view.model.setValueNoChangedEvent(k, "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v));
            ((HostListView) view).refresh();
        } else {
            Object pk = p instanceof BaseShowParameter ? ((BaseShowParameter) p).getPkId() : null;
            if (pk != null && Store.get().exists(meta.entity, pk)) {
                view.model.load(pk);
                view.each(pl -> pl.afterLoadData(e));
            } else {
                BizDataEventArgs biz = new BizDataEventArgs(view, null);
                view.each(pl -> pl.createNewData(biz));
                if (biz.getDataEntity() instanceof DynamicObject) {
                    view.model.setDataEntity((DynamicObject) biz.getDataEntity());
                } else {
                    meta.defaults.forEach((k, v) -> view.model.setValueNoChangedEvent(k,
                        "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v));
                }
                view.each(pl -> pl.afterCreateNewData(e));
                view.model.setDataChanged(false);
            }
        }
        view.each(pl -> pl.beforeBindData(e));
        view.each(pl -> pl.afterBindData(e));
        // the cards a portal page holds (view file keys embed.CONTAINER = FORMID), opened in their containers
        meta.raw.stringPropertyNames().stream().filter(k -> k.startsWith("embed.")).sorted().forEach(k -> {
            FormShowParameter card = new FormShowParameter();
            card.setFormId(meta.raw.getProperty(k).trim());
            card.getOpenStyle().setShowType(ShowType.InContainer);
            card.getOpenStyle().setTargetKey(k.substring(6));
            open(card, view);
        });
        return view;
    }

    /** A form shown by a plug-in: opened as a child when it has a view file, else only recorded. */
    /** The form a show parameter opens: a list shown as the platform's "bos_list" opens the list of its bill. */
    static String formIdOf(FormShowParameter p) {
        if (p instanceof ListShowParameter && "bos_list".equals(p.getFormId()) && ((ListShowParameter) p).getBillFormId() != null) {
            return ((ListShowParameter) p).getBillFormId();
        }
        return p.getFormId();
    }

    void showForm(HostView parent, FormShowParameter p) {
        ViewMeta meta = ViewMeta.of(formIdOf(p));
        if (meta == null && !(p instanceof ListShowParameter && ViewMeta.of(formIdOf(p) + ".list") != null)) {
            return;
        }
        String target = p.getOpenStyle().getTargetKey();
        if (p.getOpenStyle().getShowType() == ShowType.InContainer && target != null) {
            for (HostView old : new ArrayList<>(parent.children)) {
                if (target.equals(old.showParameter.getOpenStyle().getTargetKey())) {
                    discard(old);
                }
            }
        }
        open(p, parent);
    }

    /** Takes a view, and the cards and dialogs it holds, off the screen without events. */
    private void discard(HostView view) {
        view.closed = true;
        views.remove(view);
        if (view.parent != null) {
            view.parent.children.remove(view);
        }
        for (HostView child : new ArrayList<>(view.children)) {
            discard(child);
        }
    }

    /** Closes a view; its parent's plug-in named by the close call-back gets the returned data. */
    void close(HostView view) {
        BeforeClosedEvent before = new BeforeClosedEvent(view, false, true);
        view.each(pl -> pl.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        discard(view);
        HostView parent = view.parent;
        CloseCallBack cb = view.showParameter.getCloseCallBack();
        if (parent != null && cb != null) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(view, cb.getActionId(), view.returnData);
            for (AbstractFormPlugin pl : new ArrayList<>(parent.plugins)) {
                if (cb.getPlugin() == pl || (cb.getPlugin() == null && pl.getClass().getName().equals(cb.getClassName()))) {
                    pl.closedCallBack(evt);
                }
            }
        }
    }

    // ---------------------------------------------------------------- operations

    /** The operations asked for, in order ("ENTITY KEY [pks] {variables}"): what the platform's server side would run. */
    private final List<String> operationLog = new ArrayList<>();

    public List<String> getOperationLog() {
        return operationLog;
    }

    /** Notes an operation asked of the server side, on the host of the latest form. */
    public static void logOperation(String entity, String key, Object pks, OperateOption option) {
        if (lastHost != null) {
            lastHost.operationLog.add(entity + " " + key + (pks == null ? "" : " " + pks) + " " + (option == null ? "{}" : option.getVariables()));
        }
    }

    /** Forms a refresh reloaded during the current user action; they are bound again once it has ended. */
    private final java.util.Set<HostView> reloaded = new java.util.LinkedHashSet<>();

    /** How deep the user actions in progress are nested (an action's plug-ins may start others). */
    private int acting;

    /** Runs a user action; when the outermost one has ended, the forms it refreshed are bound again, as the platform binds after a request. */
    <T> T act(java.util.function.Supplier<T> action) {
        acting++;
        T result;
        try {
            result = action.get();
        } finally {
            acting--;
        }
        while (acting == 0 && !reloaded.isEmpty()) {
            HostView view = reloaded.iterator().next();
            reloaded.remove(view);
            if (!view.closed) {
                EventObject e = view.event();
                view.each(pl -> pl.beforeBindData(e));
                view.each(pl -> pl.afterBindData(e));
            }
        }
        return result;
    }

    OperationResult runOperation(HostView view, String key, OperateOption option) {
        // the view file names the operations of type donothing (op.KEY = donothing); the others are plain form operations
        FormOperate operate = "donothing".equals(view.meta.raw.getProperty("op." + key)) ? new kd.bos.entity.operate.Donothing(key, option, view)
            : new FormOperate(key, option, view);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, false, null);
        view.each(pl -> pl.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            if (before.getCancelMessage() != null) {
                result.setMessage(before.getCancelMessage());
                view.showErrorNotification(before.getCancelMessage());
            }
            return result;
        }
        // the platform's must-input check of the operations whose metadata asks for it (view file key mustinput.KEY = true):
        // a field a plug-in made must-input (setMustInput) that is empty blocks the operation
        if (Boolean.parseBoolean(view.meta.raw.getProperty("mustinput." + key, "false").trim())) {
            for (java.util.Map.Entry<String, Control> c : view.controls.entrySet()) {
                Object v = view.model.getValue(c.getKey());
                if (Boolean.TRUE.equals(c.getValue().getShown().get("mustInput")) && (v == null || "".equals(v.toString().trim()))) {
                    // the field's caption: as a plug-in set it, or as the view file names it (caption.KEY)
                    Object caption = c.getValue().getShown().getOrDefault("caption", view.meta.raw.getProperty("caption." + c.getKey()));
                    result.setSuccess(false);
                    result.setMessage("请填写“" + (caption == null ? c.getKey() : caption) + "”。");
                    view.showErrorNotification(result.getMessage());
                    return result;
                }
            }
        }
        operationLog.add(view.getEntityId() + " " + key + (view instanceof HostListView
            ? " " + java.util.Arrays.toString(((HostListView) view).getSelectedRows().getPrimaryKeyValues()) : "") + " " + (option == null ? "{}" : option.getVariables()));
        // an operation's type comes from the view file (op.KEY = save|submit|delete|deleteentry ENTRY|...), else it is its key
        String type = view.meta.raw.getProperty("op." + key, key).trim();
        if (type.startsWith("deleteentry ")) {
            String entry = type.substring(12).trim();
            view.model.deleteEntryRow(entry, view.model.getEntryCurrentRowIndex(entry));
        }
        if (type.startsWith("moveentryup ") || type.startsWith("moveentrydown ")) {
            // the platform's row move: the current row of the entry swaps with its neighbour
            String entry = type.substring(type.indexOf(' ') + 1).trim();
            int row = view.model.getEntryCurrentRowIndex(entry);
            int to = type.startsWith("moveentryup ") ? row - 1 : row + 1;
            if (row >= 0 && to >= 0 && to < view.model.getEntryRowCount(entry)) {
                java.util.Collections.swap(view.model.getEntryEntity(entry), row, to);
                view.model.setEntryCurrentRowIndex(entry, to);
            }
        }
        switch (type) {
            case "save":
            case "submit":
            case "saveandnew":
                if (!(view instanceof HostListView)) {
                    long id = Store.get().save(view.model.getDataEntity());
                    view.model.setDataChanged(false);
                    result.getSuccessPkIds().add(id);
                }
                break;
            case "delete":
                if (view instanceof HostListView) {
                    ListSelectedRowCollection sel = ((HostListView) view).getSelectedRows();
                    List<Object> pks = new ArrayList<>();
                    for (ListSelectedRow r : sel) {
                        pks.add(r.getPrimaryKeyValue());
                    }
                    Store.get().delete(view.getMeta().entity, pks);
                    result.getSuccessPkIds().addAll(pks);
                } else {
                    Object pk = view.model.getDataEntity().getPkValue();
                    Store.get().delete(view.getMeta().entity, List.of(pk == null ? 0L : pk));
                    result.getSuccessPkIds().add(pk);
                }
                break;
            case "import_entrydata_hr":
                importEntryData(view, option == null ? null : option.getVariableValue("itemkey", null));
                break;
            case "refresh":
                if (view instanceof HostListView) {
                    ((HostListView) view).refresh();
                } else if (view.model.getDataEntity().getPkValue() != null) {
                    view.model.load(view.model.getDataEntity().getPkValue());
                    EventObject loaded = view.event();
                    view.each(pl -> pl.afterLoadData(loaded));
                    reloaded.add(view);
                }
                break;
            case "newentry":
                // adds a row to the entry the view file names (key newentry = ENTRY)
                if (view.meta.raw.getProperty("newentry") != null) {
                    view.model.createNewEntryRow(view.meta.raw.getProperty("newentry").trim());
                }
                break;
            default:
                break;
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        view.each(pl -> pl.afterDoOperation(after));
        return result;
    }

    /**
     * The HR base layer's import of entry rows: the CSV file last uploaded on the toolbar item (header: the field names,
     * ";" inside a value is kept) becomes rows of the entry the view file names (import_entrydata_hr = ENTRY); the form
     * is then bound again, as after the platform's import dialog.
     */
    private void importEntryData(HostView view, String itemKey) {
        Object file = itemKey == null ? null : ((Control) view.getControl(itemKey)).getShown().get("uploaded");
        String entry = view.meta.raw.getProperty("import_entrydata_hr");
        if (file == null || entry == null) {
            view.showErrorNotification("import: no file uploaded on " + itemKey);
            return;
        }
        List<String> lines;
        try {
            lines = java.nio.file.Files.readAllLines(java.nio.file.Path.of(file.toString()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            view.showErrorNotification("import: " + e.getMessage());
            return;
        }
        String[] header = lines.get(0).split(",", -1);
        view.model.beginInit();
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] values = line.split(",", -1);
            int row = view.model.createNewEntryRow(entry.trim());
            for (int i = 0; i < header.length && i < values.length; i++) {
                String v = values[i].trim();
                view.model.setValue(header[i].trim(), v.isEmpty() ? null : Console.value(view, header[i].trim(), v), row);
            }
        }
        view.model.endInit();
        EventObject e = view.event();
        view.each(pl -> pl.beforeBindData(e));
        view.each(pl -> pl.afterBindData(e));
    }

    /** The platform's executeOperate: save/submit/delete on records given as objects or pks. */
    public static OperationResult execute(String key, String entity, Object[] objectsOrPks) {
        OperationResult result = new OperationResult();
        for (Object o : objectsOrPks) {
            DynamicObject obj = o instanceof DynamicObject ? (DynamicObject) o : Store.get().load(entity, o);
            if (obj == null) {
                result.addErrorInfo(new OperateErrorInfo(o, key, "no record " + o));
                continue;
            }
            String refused = validate(key, entity, obj);
            if (refused != null) {
                result.addErrorInfo(new OperateErrorInfo(obj.getPkValue(), key, refused));
                continue;
            }
            if ("delete".equals(key)) {
                Store.get().delete(entity, List.of(obj.getPkValue()));
            } else if ("save".equals(key) || "submit".equals(key)) {
                Store.get().save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        result.setBillCount(objectsOrPks.length);
        return result;
    }

    /**
     * The operation's validation rules, which the platform reads from its configuration: records of bos_opvalidation
     * (entity, operate, field, values: the values the field must hold, comma-separated, message). The message of the
     * first rule the record breaks, or null.
     */
    static String validate(String key, String entity, DynamicObject obj) {
        for (DynamicObject rule : Store.get().query("bos_opvalidation",
            new QFilter[] {new QFilter("entity", "=", entity), new QFilter("operate", "=", key)}, null)) {
            String value = obj.getString(rule.getString("field"));
            if (!java.util.Arrays.asList(rule.getString("values").split(",")).contains(value == null ? "" : value)) {
                return rule.getString("message");
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- user actions

    /** Types a value into a field; a reference field gets the F7 events around it. */
    public void setValue(HostView view, String field, Object value, int row) {
        if (row >= 0 && view.meta.entryOfField.containsKey(field)) {
            // a user who types into a row has made it the entry's current row
            view.model.setEntryCurrentRowIndex(view.meta.entryOfField.get(field), row);
        }
        if ("Rate".equals(view.meta.controls.get(field))) {
            kd.bos.form.control.events.RateEvent rate = new kd.bos.form.control.events.RateEvent(view.getControl(field), value);
            view.listeners(kd.bos.form.control.events.RateListener.class, field).forEach(l -> l.update(rate));
            return;
        }
        boolean ref = view.meta.refs.containsKey(field) || view.meta.mrefs.containsKey(field);
        if (ref) {
            ListShowParameter f7Form = new ListShowParameter();
            // the F7 form the field's metadata names (view file key f7.FIELD = FORMID), e.g. a sibling app's picker
            if (view.meta.raw.getProperty("f7." + field) != null) {
                f7Form.setFormId(view.meta.raw.getProperty("f7." + field).trim());
            }
            BeforeF7SelectEvent before = new BeforeF7SelectEvent(view.getControl(field), new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(field),
                Math.max(row, 0), f7Form, false, new ArrayList<>());
            for (BeforeF7SelectListener l : view.listeners(BeforeF7SelectListener.class, field)) {
                l.beforeF7Select(before);
            }
            if (before.isCancel()) {
                return;
            }
            String target = view.meta.refs.containsKey(field) ? view.meta.refs.get(field) : view.meta.mrefs.get(field);
            HostListView list = f7List(view, (ListShowParameter) before.getFormShowParameter(), target, before.getCustomQFilters());
            List<QFilter> filters = new ArrayList<>(before.getCustomQFilters());
            filters.addAll(((ListShowParameter) before.getFormShowParameter()).getListFilterParameter().getQFilters());
            ListSelectedRowCollection picked = new ListSelectedRowCollection();
            Object[] pks = value instanceof Object[] ? (Object[]) value : new Object[] {value};
            for (Object pk : pks) {
                if (pk != null && !"".equals(pk)) {
                    List<DynamicObject> found = list != null
                        ? list.getRows().stream().filter(r -> Store.compare(r.getPkValue(), pk) == 0).collect(java.util.stream.Collectors.toList())
                        : Store.get().query(target, new QFilter[] {new QFilter("id", "=", DynamicObject.toLong(pk)), filters.isEmpty() ? null : and(filters)}, null);
                    if (found.isEmpty()) {
                        view.showErrorNotification("F7 " + field + ": " + pk + " is not among the choices");
                        return;
                    }
                    picked.add(new ListSelectedRow(found.get(0).getPkValue()));
                }
            }
            CloseCallBack f7CallBack = before.getFormShowParameter().getCloseCallBack();
            if (f7CallBack != null) {
                // An F7 with a close call-back leaves the value to the plug-in: the picks go to the call-back, or to the
                // picker form that the plug-in named when it has a view file (it returns its own data on closing).
                FormShowParameter f7 = before.getFormShowParameter();
                if (f7.getFormId() != null && ViewMeta.of(f7.getFormId()) != null) {
                    f7.setCustomParam("pkIds", picked.getPrimaryKeyValues());
                    open(f7, view);
                } else {
                    ClosedCallBackEvent evt = new ClosedCallBackEvent(view, f7CallBack.getActionId(), picked);
                    for (AbstractFormPlugin pl : new ArrayList<>(view.plugins)) {
                        if (f7CallBack.getPlugin() == pl || (f7CallBack.getPlugin() == null && pl.getClass().getName().equals(f7CallBack.getClassName()))) {
                            pl.closedCallBack(evt);
                        }
                    }
                }
                return;
            }
            view.model.setValue(field, value, row);
            AfterF7SelectEvent after = new AfterF7SelectEvent(view.getControl(field), Math.max(row, 0), picked);
            for (AfterF7SelectListener l : view.listeners(AfterF7SelectListener.class, field)) {
                l.afterF7Select(after);
            }
            return;
        }
        view.model.setValue(field, value, row);
    }

    /**
     * The picker of an F7 without a call-back: the list of the picked entity (view file <entity>.list) with its list
     * plug-ins, given the plug-ins' filters and the platform's F7 filters of that list (view file keys f7filter.FIELD =
     * VALUE); its rows are the choices, then it is taken off the screen. Null when the entity has no list here.
     */
    private HostListView f7List(HostView view, ListShowParameter p, String target, List<QFilter> customFilters) {
        ViewMeta meta = p.getFormId() == null ? ViewMeta.of(target + ".list") : null;
        if (meta == null || !"list".equals(meta.type) || p.getCloseCallBack() != null) {
            return null;
        }
        p.setFormId(target);
        p.setBillFormId(target);
        p.getListFilterParameter().getQFilters().addAll(customFilters);
        meta.raw.stringPropertyNames().stream().filter(k -> k.startsWith("f7filter.")).forEach(k ->
            p.getListFilterParameter().getQFilters().add(new QFilter(k.substring(9), "=", meta.raw.getProperty(k).trim())));
        HostListView list = (HostListView) open(p, view);
        discard(list);
        return list;
    }

    private static QFilter and(List<QFilter> filters) {
        QFilter all = new QFilter("1", "=", 1);
        for (QFilter f : filters) {
            all.and(f);
        }
        return all;
    }

    /** The user hovers a control: the plug-ins fill its tip form (view file key tip.KEY), which opens beside it. */
    /** A list opens its bill, new (pk null) or a row's, after asking its plug-ins (beforeShowBill). */
    public HostView showBill(HostView list, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(((HostListView) list).getBillFormId());
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        p.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(list, p, false);
        list.each(pl -> {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).beforeShowBill(e);
            }
        });
        return e.isCancel() ? null : open(e.getParameter(), list);
    }

    /** Clicks a cell of an entry grid. */
    public void cellClick(HostView view, String entry, String field, int row) {
        kd.bos.form.control.events.CellClickEvent e = new kd.bos.form.control.events.CellClickEvent(view.getControl(entry), field, row);
        view.listeners(kd.bos.form.control.events.CellClickListener.class, entry).forEach(l -> l.cellClick(e));
    }

    /** Types a text into a search box and presses enter. */
    public void search(HostView view, String key, String text) {
        kd.bos.form.control.events.SearchEnterEvent e = new kd.bos.form.control.events.SearchEnterEvent(view.getControl(key), text);
        view.listeners(kd.bos.form.control.events.SearchEnterListener.class, key).forEach(l -> l.search(e));
    }

    /** Checks nodes of a tree (the tree keeps them as its checked ids), each check firing treeNodeCheck. */
    public void checkNodes(HostView view, String key, String... nodeIds) {
        kd.bos.form.control.TreeView tree = view.getControl(key);
        tree.getTreeState().getSelectedNodeId().clear();
        for (String id : nodeIds) {
            tree.getTreeState().getSelectedNodeId().add(id);
            kd.bos.form.control.events.TreeNodeCheckEvent e = new kd.bos.form.control.events.TreeNodeCheckEvent(tree, id, true);
            view.listeners(kd.bos.form.control.events.TreeNodeCheckListener.class, key).forEach(l -> l.treeNodeCheck(e));
        }
    }

    public void showTips(HostView view, String key) {
        Control c = view.getControl(key);
        kd.bos.form.control.events.BeforeShowTipsEvent before = new kd.bos.form.control.events.BeforeShowTipsEvent(c, false);
        if (view.meta.raw.getProperty("tip." + key) != null) {
            before.setFormshowParameter(new FormShowParameter());
            before.getFormshowParameter().setFormId(view.meta.raw.getProperty("tip." + key).trim());
            before.getFormshowParameter().getOpenStyle().setShowType(ShowType.Floating);
        }
        List<kd.bos.form.control.events.TipsListener> listeners = view.listeners(kd.bos.form.control.events.TipsListener.class, key);
        listeners.forEach(l -> l.beforeShowTips(before));
        if (before.isCancel() || before.getFormshowParameter() == null) {
            return;
        }
        view.showForm(before.getFormshowParameter());
        kd.bos.form.control.events.AfterShowTipsEvent after = new kd.bos.form.control.events.AfterShowTipsEvent(c, false);
        listeners.forEach(l -> l.afterShowTips(after));
    }

    public void click(HostView view, String key) {
        act(() -> clickNow(view, key));
    }

    private Void clickNow(HostView view, String key) {
        Control c = view.getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(c, false);
        view.each(pl -> pl.beforeClick(before));
        if (!before.isCancel()) {
            EventObject e = new EventObject(c);
            view.each(pl -> pl.click(e));
            // a button bound to an operation (view file key opkey.KEY) runs it after the click
            if (c instanceof kd.bos.form.control.Button && !((kd.bos.form.control.Button) c).getOperationKey().isEmpty()) {
                view.invokeOperation(((kd.bos.form.control.Button) c).getOperationKey());
            }
        }
        return null;
    }

    public void itemClick(HostView view, String toolbar, String item) {
        Control c = view.getControl(toolbar);
        ItemClickEvent e = new ItemClickEvent(c, item, item);
        act(() -> {
            view.each(pl -> pl.itemClick(e));
            return null;
        });
    }

    /** The user ticks list rows: the list's plug-ins get the row click of the last one, with all the rows selected. */
    public void select(HostView view, Object... pks) {
        if (view instanceof HostListView) {
            ((HostListView) view).select(pks);
            listRowClicked((HostListView) view);
        }
    }

    public void hyperlink(HostView view, String field, int row) {
        if (view instanceof HostListView) {
            HostListView list = (HostListView) view;
            if (row >= 0 && row < list.rows.size()) {
                list.select(list.rows.get(row).getPkValue());
            }
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(view, field, row), field, row, false);
            view.each(pl -> {
                if (pl instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) pl).billListHyperLinkClick(args);
                }
            });
            return;
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(view.getControl(field), field, row);
        for (HyperLinkClickListener l : view.listeners(HyperLinkClickListener.class, field)) {
            l.hyperLinkClick(e);
        }
    }

    public void rowClick(HostView view, String entry, int index) {
        if (view instanceof HostListView) {
            HostListView list = (HostListView) view;
            list.select(list.rows.get(index).getPkValue());
            listRowClicked(list);
            return;
        }
        view.model.setEntryCurrentRowIndex(entry, index);
        EventObject e = new kd.bos.form.control.events.RowClickEvent(view.getControl(entry), index);
        for (RowClickEventListener l : view.listeners(RowClickEventListener.class, entry)) {
            l.entryRowClick(e);
        }
    }

    private static void listRowClicked(HostListView list) {
        if (list.selected.isEmpty()) {
            return;
        }
        ListRowClickEvent e = new ListRowClickEvent(list, list.selected.get(list.selected.size() - 1), list.selected);
        list.each(pl -> {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).listRowClick(e);
            }
        });
    }

    public void tabSelect(HostView view, String tab, String page) {
        Tab t = view.getControl(tab);
        t.activeTab(page);
        TabSelectEvent e = new TabSelectEvent(t, page);
        for (TabSelectListener l : view.listeners(TabSelectListener.class, tab)) {
            l.tabSelected(e);
        }
    }

    public void upload(HostView view, String key, Object... urls) {
        Control c = view.getControl(key);
        if (urls.length > 0 && view.meta.raw.getProperty("import_entrydata_hr") != null) {
            // a form with an entry import: the file given to its import item, for the import that the item runs
            c.getShown().put("uploaded", urls[urls.length - 1]);
        }
        if (c instanceof kd.bos.form.control.AttachmentPanel) {
            // an attachment panel's client sends each uploaded file as {uid, name, url, size} and shows it at once
            kd.bos.form.control.AttachmentPanel panel = (kd.bos.form.control.AttachmentPanel) c;
            List<java.util.Map<String, Object>> rows = panel.getAttachmentData();
            for (int i = 0; i < urls.length; i++) {
                if (urls[i] instanceof String) {
                    String url = (String) urls[i];
                    java.util.Map<String, Object> file = new java.util.LinkedHashMap<>();
                    file.put("uid", "rc-upload-" + Store.get().newId());
                    file.put("name", url.substring(url.lastIndexOf('/') + 1));
                    file.put("url", url);
                    file.put("size", 1024L);
                    urls[i] = file;
                }
                rows.add(uncheckedMap(urls[i]));
            }
            panel.bindData(rows);
        }
        UploadEvent e = new UploadEvent(c, urls, key);
        for (UploadListener l : view.listeners(UploadListener.class, key)) {
            l.upload(e);
        }
        for (UploadListener l : view.listeners(UploadListener.class, key)) {
            l.afterUpload(e);
        }
    }

    /** Removes a file (by uid, name or url) from an attachment panel: remove, then afterRemove, with the file's row. */
    public void removeAttachment(HostView view, String key, String file) {
        kd.bos.form.control.AttachmentPanel panel = view.getControl(key);
        for (java.util.Map<String, Object> row : panel.getAttachmentData()) {
            if (file.equals(row.get("uid")) || file.equals(row.get("name")) || file.equals(row.get("url"))) {
                panel.remove(row);
                UploadEvent e = new UploadEvent(panel, new Object[] {row}, key);
                view.listeners(UploadListener.class, key).forEach(l -> l.remove(e));
                view.listeners(UploadListener.class, key).forEach(l -> l.afterRemove(e));
                return;
            }
        }
        view.showErrorNotification("no attachment " + file + " in " + key);
    }

    @SuppressWarnings("unchecked")
    private static java.util.Map<String, Object> uncheckedMap(Object o) {
        return (java.util.Map<String, Object>) o;
    }

    /**
     * The user types into a rich-text editor: the editor holds the text, and its client sends it to the plug-ins,
     * URL-encoded, or as typed where the view file says so (send.KEY = text).
     */
    public void typeRichText(HostView view, String key, String text) {
        Control c = view.getControl(key);
        if (c instanceof kd.bos.form.control.RichTextEditor) {
            ((kd.bos.form.control.RichTextEditor) c).setText(text);
        }
        boolean plain = "text".equals(view.meta.raw.getProperty("send." + key, "").trim());
        customEvent(view, key, key, plain ? text : kd.bos.utils.KDEncodeUtil.kdEncoding(text));
    }

    public void customEvent(HostView view, String key, String eventName, String args) {
        CustomEventArgs e = new CustomEventArgs(view.getControl(key), key, eventName, args);
        view.each(pl -> pl.customEvent(e));
    }

    /** Answers the pending confirm of the view. */
    public void answer(HostView view, boolean yes) {
        act(() -> answerNow(view, yes));
    }

    private Void answerNow(HostView view, boolean yes) {
        Object[] c = view.confirm;
        if (c == null) {
            throw new IllegalStateException("no confirm is asked");
        }
        view.confirm = null;
        ConfirmCallBackListener l = (ConfirmCallBackListener) c[2];
        MessageBoxResult result;
        switch ((kd.bos.form.MessageBoxOptions) c[1]) {
            case OK:
            case OKCancel:
            case None:
                result = yes ? MessageBoxResult.Yes : MessageBoxResult.Cancel;
                break;
            default:
                result = yes ? MessageBoxResult.Yes : MessageBoxResult.No;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, l == null ? null : l.getCallBackId(), result, result.name());
        for (AbstractFormPlugin pl : new ArrayList<>(view.plugins)) {
            if (l == null || l.getPlugin() == null || l.getPlugin() == pl) {
                pl.confirmCallBack(e);
            }
        }
        return null;
    }
}
