package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;

/**
 * Application service of the result resolutions (caqm_cerresolution).
 */
public class ResoApplicationService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("caqm_cerresolution");

    /** One resolution bill by id, or null. */
    public DynamicObject queryOne(String fields, Object id) {
        return helper.queryOne(fields, DynamicObject.toLong(id));
    }

    /** The resolutions of an application. */
    public DynamicObject[] queryDatasByBillNo(String fields, Long applyId) {
        return helper.queryOriginalArray(fields, new QFilter[] {new QFilter("cerapply.id", "=", applyId)});
    }

    /** The resolution of an arrangement, or null. */
    public DynamicObject queryResoluteInfo(String fields, Long arrangeId) {
        return helper.queryOriginalOne(fields, new QFilter[] {new QFilter("examschedule.id", "=", arrangeId)});
    }

    /** Whether the application has a resolution that is decided (so that its detail can be viewed). */
    public boolean getResoDetailLabelVisible(Long applyId) {
        return helper.isExists(new QFilter[] {new QFilter("cerapply.id", "=", applyId),
            new QFilter("resostatus", "=", ResolutionStatusEnum.RESOLUTION_DONE.getNumber())});
    }

    /**
     * Starts the resolution of an application once its examinations are done: the arrangement goes to decision, the
     * resolution bill (one per application) waits for the result processor, who gets a message.
     */
    public void trigerReso(DynamicObject[] examines, Long applyId) {
        HRBaseServiceHelper arrangeHelper = new HRBaseServiceHelper("caqm_examschedule");
        DynamicObject arrange = arrangeHelper.queryOriginalOne("id", new QFilter[] {new QFilter("cerapply.id", "=", applyId)});
        if (arrange == null) {
            return;
        }
        arrange = arrangeHelper.loadDynamicObject(arrange.getPkValue());
        arrange.set("examinestatus", ExamineArrangeEnum.ARRANGE_DECISION.getNumber());
        arrangeHelper.updateOne(arrange);
        DynamicObject handler = arrange.getDynamicObject("bos_resoer");
        if (handler == null && arrange.getDynamicObject("resoer") != null) {
            handler = arrange.getDynamicObject("resoer").getDynamicObject("bosuser");
        }
        DynamicObject reso = helper.queryOriginalOne("id", new QFilter[] {new QFilter("cerapply.id", "=", applyId)});
        reso = reso == null ? helper.generateEmptyDynamicObject() : helper.loadDynamicObject(reso.getPkValue());
        reso.set("cerapply", arrange.get("cerapply"));
        reso.set("examschedule", arrange);
        reso.set("person", arrange.get("person"));
        DynamicObject apply = arrange.getDynamicObject("cerapply");
        reso.set("cerstand", apply == null ? null : apply.get("cerstand"));
        reso.set("cerlevel", apply == null ? null : apply.get("cerlevel"));
        reso.set("handler", handler);
        reso.set("resostatus", ResolutionStatusEnum.RESOLUTION_NO.getNumber());
        reso.set("examinenum", examines == null ? 0 : examines.length);
        Object resoId = helper.saveOne(reso);
        if (handler != null) {
            ServiceFactory.getService(MessageService.class).sendMessage("caqm_arrtoreso", "caqm_cerresolution", (Long) resoId,
                handler.getLong("id"), "请完成“" + arrange.getString("person.name") + "”的结果决议。");
        }
    }

    /** The resolution of an application, or null when the application skipped the resolution. */
    public DynamicObject queryByApplyIds(String fields, Long applyId) {
        return helper.queryOriginalOne(fields, new QFilter[] {new QFilter("cerapply.id", "=", applyId)});
    }

    /** Whether the resolution is decided (so that its detail can be viewed). */
    public boolean getResoDetailLabelVisible(DynamicObject resoBill) {
        return ResolutionStatusEnum.RESOLUTION_DONE.getNumber().equals(resoBill.getString("resostatus"));
    }
}
