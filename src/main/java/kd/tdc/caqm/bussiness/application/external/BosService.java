package kd.tdc.caqm.bussiness.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the platform's own data (bos_user).
 */
public class BosService {

    private final HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");

    /** The user with the id (its name, number, ...), or null. */
    public DynamicObject getNameByUserId(Long userId) {
        return getNameByUserId("id,name,number", userId);
    }

    /** The user with the id, or null. */
    public DynamicObject getNameByUserId(String fields, Long userId) {
        return userHelper.queryOne(fields, userId);
    }
}
