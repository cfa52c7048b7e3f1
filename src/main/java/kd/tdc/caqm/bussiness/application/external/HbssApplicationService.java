package kd.tdc.caqm.bussiness.application.external;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the capability items of the HR base-data app (hbss_capacityitem).
 */
public class HbssApplicationService {

    private static final HRBaseServiceHelper ITEM = new HRBaseServiceHelper("hbss_capacityitem");

    /**
     * The capability items with the ids, with the fields asked for.
     */
    public DynamicObject[] queryItemMsg(String fields, Collection<Long> itemIds) {
        return ITEM.queryOriginalArray(fields, new QFilter[] {new QFilter("id", "in", itemIds)});
    }

    /**
     * The capability items with the ids: id, name, group (id, name) and the grade rows leftentryentity (id,
     * grouprankname, groupsubdefinition).
     */
    public DynamicObject[] queryItemMsg(Collection<Long> itemIds) {
        return queryItemMsg("id,name,group,leftentryentity", itemIds);
    }

    /**
     * The capability groups with the ids (hbss_capacitygroup).
     */
    public DynamicObject[] queryGroupMsg(Collection<Long> groupIds) {
        return new HRBaseServiceHelper("hbss_capacitygroup").loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", groupIds)});
    }
}
