// Stand-in of the platform's control, not the platform: records what plug-ins do to it on its view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    /** What plug-ins set on the control (text, url, content, ...), as the screen shows it. */
    protected final Map<String, Object> shown = new LinkedHashMap<>();
    protected final List<Object> listeners = new ArrayList<>();

    public Control() {
    }

    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    /** The control's id in the form's metadata (a control made at run time gives its key). */
    protected String id;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Map<String, Object> getShown() {
        return shown;
    }

    public List<Object> getListeners() {
        return listeners;
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        shown.put("caption", caption == null ? null : caption.getLocaleValue());
    }

    public void setMustInput(boolean mustInput) {
        shown.put("mustInput", mustInput);
    }

    public void addListener(Object listener) {
        listeners.add(listener);
    }

    /** The statuses in which the control is locked, as its view file gives them (lock.KEY = VIEW,EDIT), or "". */
    public String getLock() {
        return view instanceof host.HostView ? ((host.HostView) view).getMeta().raw.getProperty("lock." + key, "") : "";
    }
}
