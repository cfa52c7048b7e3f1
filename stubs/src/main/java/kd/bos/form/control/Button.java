// Stand-in of the platform's Button control, not the platform.
package kd.bos.form.control;

public class Button extends Control {

    public void addTipsListener(kd.bos.form.control.events.TipsListener listener) {
        listeners.add(listener);
    }

    /** The operation the button runs, as its view file gives it (opkey.KEY = save), or "". */
    public String getOperationKey() {
        return view instanceof host.HostView ? ((host.HostView) view).getMeta().raw.getProperty("opkey." + key, "").trim() : "";
    }
}
