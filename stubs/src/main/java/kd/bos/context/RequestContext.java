// Stand-in of the platform's request context, not the platform: the current user is set by the console's user command or a test.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;
    private kd.bos.lang.Lang lang = kd.bos.lang.Lang.get();
    private String accountId = "caqm_local";
    private String clientFullContextPath = "http://localhost:8080/ierp/";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public kd.bos.lang.Lang getLang() {
        return lang;
    }

    public void setLang(kd.bos.lang.Lang lang) {
        this.lang = lang;
    }

    /** The organisation of the current user (its bos_user record's org), 0 when it has none. */
    public long getOrgId() {
        kd.bos.dataentity.entity.DynamicObject user = host.Store.get().load("bos_user", getCurrUserId());
        return user == null ? 0L : user.getLong("org.id");
    }
}
