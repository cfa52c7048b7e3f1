// Stand-in of the platform's permission service, not the platform: a grant is a record of the store (perm_grant).
package kd.bos.servicehelper.permission;

import host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {

    /** Whether a perm_grant record gives the user the permission item on the form of the app. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        QFilter f = new QFilter("user.id", "=", userId).and(new QFilter("app", "=", appId))
            .and(new QFilter("form", "=", entityNum)).and(new QFilter("permitem", "=", permItemId));
        return !Store.get().query("perm_grant", new QFilter[] {f}, null).isEmpty();
    }
}
