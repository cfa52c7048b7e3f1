// Stand-in of the platform, not the platform: a search box; its enter listeners are fired by host.FormHost.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    public void setSearchKey(String text) {
        shown.put("searchKey", text);
    }
}
