// Stand-in of the platform, not the platform: the user's session, which reaches any open page by its id.
package kd.bos.mvc;

import host.FormHost;
import host.HostView;
import kd.bos.form.IPageCache;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The page cache of the open page with the id, or null. */
    public IPageCache getPageCache(String pageId) {
        HostView view = FormHost.sessionView(pageId);
        return view == null ? null : view.getPageCache();
    }
}
