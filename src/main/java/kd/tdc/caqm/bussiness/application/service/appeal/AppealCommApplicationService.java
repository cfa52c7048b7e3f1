package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Application service of the appeal communication bills (caqm_appealcommbill): one per communicator of an appeal.
 */
public class AppealCommApplicationService {

    private final HRBaseServiceHelper commHelper = new HRBaseServiceHelper("caqm_appealcommbill");

    /**
     * The communications of an appeal (cerappeal), oldest first.
     */
    public DynamicObject[] queryCommByAppealId(String fields, Long appealId) {
        return commHelper.query(fields, new QFilter[] {new QFilter("cerappeal.id", "=", appealId)}, "id asc")
            .toArray(new DynamicObject[0]);
    }

    /**
     * One communication by id, or null.
     */
    public DynamicObject queryOneById(String fields, Long id) {
        return commHelper.queryOne(fields, id);
    }

    /**
     * Deletes one communication.
     */
    public void deleteOneById(Long id) {
        commHelper.deleteOne(id);
    }
}
