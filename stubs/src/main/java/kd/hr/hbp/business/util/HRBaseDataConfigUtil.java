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
}
