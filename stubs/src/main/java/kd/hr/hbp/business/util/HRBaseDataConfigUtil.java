// Stand-in of the HR base layer's base-data settings, not the HR base layer: the setting is a record of the store
// (entity hbp_basedataconfig, fields entity and audit).
package kd.hr.hbp.business.util;

import host.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseDataConfigUtil {

    public static boolean getAudit(String entity) {
        return !Store.get().query("hbp_basedataconfig",
            new QFilter[] {new QFilter("entity", "=", entity), new QFilter("audit", "=", Boolean.TRUE)}, null).isEmpty();
    }

    /** The entity's setting: enablestatus (text, "" when unset) and auditcheck (whether saves are audited). */
    public static java.util.Map<String, Object> getStatus(String entity) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = Store.get().query("hbp_basedataconfig",
            new QFilter[] {new QFilter("entity", "=", entity)}, null);
        java.util.Map<String, Object> status = new java.util.HashMap<>(4);
        status.put("enablestatus", rows.isEmpty() || rows.get(0).get("enablestatus") == null ? "" : rows.get(0).getString("enablestatus"));
        status.put("auditcheck", !rows.isEmpty() && rows.get(0).getBoolean("audit"));
        return status;
    }
}
