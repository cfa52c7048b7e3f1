package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Application service of the employees' appeals (caqm_cerappealbill).
 */
public class EmpAppealApplicationService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("caqm_cerappealbill");

    /** The appeals of an application, oldest first. */
    public DynamicObject[] queryAppealByApplybillId(String fields, Long applyId) {
        return helper.queryOriginalArray(fields, new QFilter[] {new QFilter("cerapply.id", "=", applyId)});
    }

    /** One appeal by id, or null. */
    public DynamicObject queryOneById(String fields, Long id) {
        return helper.queryOne(fields, id);
    }

    /** The appeals of the ids. */
    public DynamicObject[] queryAppealByIds(String fields, List<Object> ids) {
        return helper.queryOriginalArray(fields, new QFilter[] {new QFilter("id", "in", ids)});
    }
}
