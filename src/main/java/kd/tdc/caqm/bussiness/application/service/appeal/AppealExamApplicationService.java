package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Application service of the appeal review bills of the judges (caqm_appealexambill).
 */
public class AppealExamApplicationService {

    private final HRBaseServiceHelper examHelper = new HRBaseServiceHelper("caqm_appealexambill");

    /** One review bill by id, or null. */
    public DynamicObject queryOneById(String fields, Object id) {
        return examHelper.queryOne(fields, DynamicObject.toLong(id));
    }

    /**
     * The review bills of an appeal (cerappeal), oldest first.
     */
    public DynamicObject[] queryByAppealId(String fields, Long appealId) {
        return examHelper.query(fields, new QFilter[] {new QFilter("cerappeal.id", "=", appealId)}, "id asc")
            .toArray(new DynamicObject[0]);
    }

    /** The review bills of an appeal arrangement (cerappealarr), oldest first. */
    public DynamicObject[] queryExamineByArrId(String fields, Long arrangeId) {
        return examHelper.queryOriginalArray(fields, new QFilter[] {new QFilter("cerappealarr.id", "=", arrangeId)});
    }

    /** Hands the review to another judge: its handler (user). */
    public void updateExamineHandler(long examineId, long userId) {
        DynamicObject exam = examHelper.loadDynamicObject(examineId);
        exam.set("handler", new HRBaseServiceHelper("bos_user").loadDynamicObject(userId));
        examHelper.updateOne(exam);
    }

    /** The review bills of the appeal whose resolution bill (caqm_appealresobill) has the bill number. */
    public DynamicObject[] queryFromBillNoByFilter(String fields, String billNo) {
        DynamicObject reso = new HRBaseServiceHelper("caqm_appealresobill").queryOriginalOne("id,cerappeal",
            new QFilter[] {new QFilter("billno", "=", billNo)});
        if (reso == null) {
            return new DynamicObject[0];
        }
        return examHelper.query(fields, new QFilter[] {new QFilter("cerappeal.id", "=", reso.getLong("cerappeal"))});
    }
}
