// Stand-in of the platform's app metadata cache, not the platform: menus are bos_appmenu records of the store (app, menuid, formid, name).
package kd.bos.entity;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {

    /** The menu of the app with the menu id, or null when there is none. */
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        List<DynamicObject> menus = Store.get().query("bos_appmenu",
            new QFilter[] {new QFilter("app", "=", appId).and(new QFilter("menuid", "=", menuId))}, null);
        if (menus.isEmpty()) {
            return null;
        }
        DynamicObject menu = menus.get(0);
        return new AppMenuInfo(menu.getString("formid"), new LocaleString(menu.getString("name")));
    }
}
