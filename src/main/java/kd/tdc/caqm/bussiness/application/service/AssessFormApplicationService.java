package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.ServiceFactory;

/**
 * Application service of the assessment forms (caqm_assessform): how an ability item is answered.
 */
public class AssessFormApplicationService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("caqm_assessform");

    public static AssessFormApplicationService getInstance() {
        return ServiceFactory.getService(AssessFormApplicationService.class);
    }

    /** The assessment form with its entryentity rows, or null. */
    public DynamicObject queryOneById(String fields, Long id) {
        return helper.queryOne(fields, id);
    }
}
