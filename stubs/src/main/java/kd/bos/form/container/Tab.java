// Stand-in of the platform's tab control, not the platform: remembers the active page.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String page) {
        shown.put("currentTab", page);
    }

    public String getCurrentTab() {
        Object v = shown.get("currentTab");
        return v == null ? null : v.toString();
    }

    /** Whether the tab is hidden on its view. */
    public boolean isInvisible() {
        return view instanceof host.HostView && !((host.HostView) view).isVisible(key);
    }
}
