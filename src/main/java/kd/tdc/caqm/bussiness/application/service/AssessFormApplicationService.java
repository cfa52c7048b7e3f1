package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Application service of the assessment forms (caqm_assessform): how an ability item is answered.
 */
public class AssessFormApplicationService {

    private static final AssessFormApplicationService INSTANCE = new AssessFormApplicationService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("caqm_assessform");

    public static AssessFormApplicationService getInstance() {
        return INSTANCE;
    }

    /** The assessment form with its entryentity rows, or null. */
    public DynamicObject queryOneById(String fields, Long id) {
        return helper.queryOne(fields, id);
    }
}
