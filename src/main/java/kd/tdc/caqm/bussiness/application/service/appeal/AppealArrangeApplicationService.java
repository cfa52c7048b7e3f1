package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.workBench.PremInfoInterface;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

/**
 * Application service of the appeal review arrangements (caqm_appealarrange).
 */
public class AppealArrangeApplicationService implements PremInfoInterface {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("caqm_appealarrange");

    /** The arrangements not yet started, in the orgs of the permission data. */
    @Override
    public DynamicObject[] queryByPermInfo(String fields, PermInfoBo permInfoBo) {
        QFilter filter = new QFilter("arrangestatus", "=", AppealArrangeStatusEnum.START_NO.getNumber())
            .and(new QFilter("org.id", "in", permInfoBo.getBosOrgIds()));
        return helper.queryOriginalArray(fields, new QFilter[] {filter});
    }

    /** Whether the appeal review of the application is done by judges (judgeseval); false when it has no arrangement. */
    public Boolean queryJudgesevalByApplyId(Long applyId) {
        DynamicObject arrange = helper.queryOne("judgeseval", new QFilter[] {new QFilter("cerapply.id", "=", applyId)});
        return arrange != null && arrange.getBoolean("judgeseval");
    }

    /** The arrangements with the given ids (the selected rows of a list). */
    public DynamicObject[] queryByIds(String fields, List<Object> ids) {
        return helper.queryOriginalArray(fields, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** One stored arrangement by id, or null. */
    public DynamicObject queryOneById(String fields, Object id) {
        return id == null ? null : helper.queryOne(fields, DynamicObject.toLong(id));
    }

    /** Saves the arrangement as it is given. */
    public void updateDate(DynamicObject arrange) {
        helper.updateOne(arrange);
    }

    /** Sends the review request of an appeal review bill (caqm_appealexambill) to its (new) judge again. */
    public void resendArrangeMessage(long examineId, long userId) {
        DynamicObject exam = new HRBaseServiceHelper("caqm_appealexambill").queryOriginalOne("id,person,person.name", examineId);
        ServiceFactory.getService(MessageService.class).sendMessage("caqm_appealexam", "caqm_appealexambill", examineId, userId,
            "请完成“" + (exam == null ? "" : exam.getString("person.name")) + "”的认证复核。");
    }
}
