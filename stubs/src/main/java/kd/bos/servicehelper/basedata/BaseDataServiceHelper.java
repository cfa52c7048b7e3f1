// Stand-in of the platform, not the platform: which base data an organisation may use.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** Base data records of the entity that the organisation may use: its own (createorg) and those of no organisation. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg.id", "=", orgId).or(new QFilter("createorg", "is null", null));
    }
}
