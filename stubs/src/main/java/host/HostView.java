// Part of the host stand-in, not the platform: a form's view, which records what plug-ins do to the screen.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Records what plug-ins do to the screen (visibility, enablement, notifications, confirms, shown
 * forms, downloads) in its own fields instead of sending it to a client, and passes operations,
 * shown forms and closing to the FormHost.
 */
public class HostView implements IFormView {
    /** The detail text of the pending confirm (the platform shows it under the message). */
    private String confirmDetail;

    final FormHost host;
    ViewMeta meta;
    FormShowParameter showParameter;
    HostModel model;
    HostView parent;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    String pageId = UUID.randomUUID().toString().replace("-", "");
    final HostPageCache pageCache = new HostPageCache();
    final Map<String, Control> controls = new HashMap<>();
    final Map<String, Boolean> visible = new LinkedHashMap<>();
    final Map<String, Boolean> enabled = new LinkedHashMap<>();
    final List<String> notifications = new ArrayList<>();
    final List<FormShowParameter> shownForms = new ArrayList<>();
    final List<HostView> children = new ArrayList<>();
    final List<String> downloads = new ArrayList<>();
    final List<String> updated = new ArrayList<>();
    final Map<String, Map<String, Object>> metadata = new LinkedHashMap<>();
    final Map<String, Object> clientActions = new LinkedHashMap<>();
    Object[] confirm;
    Object returnData;
    String title;
    boolean closed;
    OperationStatus status;

    HostView(FormHost host) {
        this.host = host;
    }

    public ViewMeta getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<HostView> getChildren() {
        return children;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public Map<String, Boolean> getVisibleKeys() {
        return visible;
    }

    public Map<String, Boolean> getEnabledKeys() {
        return enabled;
    }

    public Map<String, Map<String, Object>> getMetadata() {
        return metadata;
    }

    public Object getReturnData() {
        return returnData;
    }

    public String getTitle() {
        return title;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The pending confirm: {message, options, listener}, or null. */
    public Object[] getConfirm() {
        return confirm;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** Plug-ins that implement a listener type, plus listeners registered on the control. */
    <T> List<T> listeners(Class<T> type, String controlKey) {
        List<T> out = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (type.isInstance(p)) {
                out.add(type.cast(p));
            }
        }
        Control c = controlKey == null ? null : controls.get(controlKey);
        if (c != null) {
            for (Object l : c.getListeners()) {
                if (type.isInstance(l) && !out.contains(l)) {
                    out.add(type.cast(l));
                }
            }
        }
        return out;
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        each(p -> p.propertyChanged(args));
    }

    void fireAfterAddRow(AfterAddRowEventArgs args) {
        each(p -> p.afterAddRow(args));
    }

    void fireAfterDeleteRow(AfterDeleteRowEventArgs args) {
        each(p -> p.afterDeleteRow(args));
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key, null);
            // the plug-ins supply the controls that the design (the view file's control.KEY) does not hold
            if (meta == null || !meta.controls.containsKey(key)) {
                each(p -> p.onGetControl(args));
            }
            c = args.getControl() != null ? args.getControl() : FormHost.newControl(meta == null ? null : meta.controls.get(key));
            c.bind(key, this);
            controls.put(key, c);
            String firstPage = meta == null ? null : meta.raw.getProperty("tab." + key);
            if (firstPage != null && c instanceof kd.bos.form.container.Tab) {
                ((kd.bos.form.container.Tab) c).activeTab(firstPage.trim());
            }
        }
        return (T) c;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return host.findView(pageId);
    }

    @Override
    public boolean existView(String pageId) {
        return host.findView(pageId) != null;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return "list".equals(meta.type) ? meta.entity : meta.formId;
    }

    @Override
    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void addAction(String name, Object param) {
                    clientActions.put(name, param);
                }

                @Override
                public void removeAction(String name) {
                    clientActions.remove(name);
                }

                @Override
                public void setFieldProperty(String key, String property, Object value) {
                    ((Control) getControl(key)).getShown().put(property, value);
                }
            };
        }
        // Any other service type gives null in this stub, unlike the platform view, which serves
        // further types.
        return null;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        // Only recorded per key here, with nothing sent to a client; a key never set counts as
        // visible in isVisible.
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, value);
        }
    }

    @Override
    public void updateView() {
        // Only notes with an asterisk that a refresh of the whole view was asked; nothing is
        // redrawn here.
        updated.add("*");
    }

    @Override
    public void updateView(String key) {
        updated.add(key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> data) {
        metadata.put(key, data);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return host.act(() -> host.runOperation(this, operateKey, option));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        host.showForm(this, parameter);
    }

    /**
     * Notifications are only kept as "kind: message" lines in this stub, where the platform shows
     * them to the user.
     */
    private void note(String kind, String message) {
        notifications.add(kind + ": " + message);
    }

    @Override
    public void showTipNotification(String message) {
        note("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        note("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        note("success", message);
    }

    @Override
    public void showMessage(String message) {
        note("message", message);
    }

    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        if (result.isSuccess()) {
            note("success", operateName + (result.getMessage() == null ? "" : " " + result.getMessage()));
        } else {
            result.getAllErrorOrValidateInfo().forEach(i -> note("error", i.getMessage()));
            if (result.getMessage() != null) {
                note("error", result.getMessage());
            }
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = new Object[] {message, options, listener};
        confirmDetail = null;
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // The confirm type is dropped in this stub, so the pending confirm keeps only message,
        // options and listener; the platform uses the type for the kind of dialog.
        confirm = new Object[] {message, options, listener};
        confirmDetail = detail;
    }

    /** The detail text of the pending confirm, or null. */
    public String getConfirmDetail() {
        return confirm == null ? null : confirmDetail;
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
        Map<Integer, String> buttonNames) {
        confirm = new Object[] {message, options, listener, buttonNames};
        confirmDetail = detail;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        host.act(() -> {
            host.close(this);
            return null;
        });
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the host shows every view's state directly: nothing to send
    }

    @Override
    public void download(String url) {
        // Only records the URL; no download starts in this stub.
        downloads.add(url);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title == null ? null : title.getLocaleValue();
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        showParameter.setStatus(status);
    }

    public DynamicObject data() {
        return model.getDataEntity();
    }

    EventObject event() {
        return new EventObject(this);
    }
}
