// Stand-in of the platform's container control, not the platform.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    public void setCollapse(boolean collapse) {
        shown.put("collapse", collapse);
    }

    private java.util.List<Control> items;

    /** The controls in the container: those its view file lists (items.KEY = a, b), then those added. */
    public java.util.List<Control> getItems() {
        if (items == null) {
            items = new java.util.ArrayList<>();
            if (view instanceof host.HostView) {
                for (String k : ((host.HostView) view).getMeta().raw.getProperty("items." + key, "").split(",")) {
                    if (!k.trim().isEmpty()) {
                        items.add(view.getControl(k.trim()));
                    }
                }
            }
        }
        return items;
    }
}
