package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Application service of the employees' self-assessments (caqm_empselfassess: the self-assessment of an application,
 * under the application's id).
 */
public class EmpSelfApplicationService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("caqm_empselfassess");

    /** The self-assessment with the id, or null. */
    public DynamicObject queryById(String fields, Long id) {
        return helper.queryOne(fields, id);
    }
}
