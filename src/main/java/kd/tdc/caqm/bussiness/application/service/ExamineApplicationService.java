package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Application service of the examination bills of the judges (caqm_cerexamine).
 */
public class ExamineApplicationService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("caqm_cerexamine");

    /** The examination bill with an id of any number type (as custom parameters carry it), or null. */
    public DynamicObject queryOneById(String fields, Object id) {
        return queryOneById(fields, Long.valueOf(DynamicObject.toLong(id)));
    }

    /** The examination bill, or null. */
    public DynamicObject queryOneById(String fields, Long id) {
        return helper.queryOriginalOne(fields, new QFilter[] {new QFilter("id", "=", id)});
    }

    /** The examination bills of an arrangement. */
    public DynamicObject[] queryExamineEntryInfo(String fields, Long arrangeId) {
        return helper.queryOriginalArray(fields, new QFilter[] {new QFilter("examschedule.id", "=", arrangeId)});
    }

    /** The examination bills of an application. */
    public DynamicObject[] queryByApplyIds(String fields, Long applyId) {
        return helper.queryOriginalArray(fields, new QFilter[] {new QFilter("cerapply.id", "=", applyId)});
    }

    /** The examination bills of an application. */
    public DynamicObject[] queryOriginalArrayForApply(String fields, Long applyId) {
        return queryByApplyIds(fields, applyId);
    }

    /** Hands the examination to another judge: its handler (user) and the judge's group member entry. */
    public void updateExamineHandler(Long examineId, Long userId, Long cerGroupEntryId) {
        DynamicObject examine = helper.loadDynamicObject(examineId);
        examine.set("handler", new HRBaseServiceHelper("bos_user").loadDynamicObject(userId));
        examine.set("cergroupentry", cerGroupEntryId);
        helper.updateOne(examine);
    }

    /** Clears the result and the opinion of the examination (a new judge starts afresh). */
    public void updateExamResultOpinion(Long examineId) {
        DynamicObject examine = helper.loadDynamicObject(examineId);
        examine.set("examineresult", null);
        examine.set("examineopinion", null);
        helper.updateOne(examine);
    }
}
