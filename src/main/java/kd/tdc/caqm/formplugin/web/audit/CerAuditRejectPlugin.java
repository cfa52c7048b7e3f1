/*
 * Runs when a certification audit is rejected in the workflow. It puts the matching apply bill
 * back into the re-certification state. The business key is parsed as the apply id, and only id
 * and the two status fields are loaded. The activity status is set to CER_RESAUDIT and the
 * certification audit status to TO_AUDIT, and the bill is saved through ApplyApplicationService.
 */
package kd.tdc.caqm.formplugin.web.audit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.ActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.audit.enums.CerAuditStatusEnum;

/**
 * 认证审批驳回
 */
public class CerAuditRejectPlugin implements IWorkflowPlugin {
    private static final Log logger = LogFactory.getLog(CerAuditRejectPlugin.class);

    /**
     * 员工申请信息
     */
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);

    private static final MessageService MESSAGE_SERVICE = ServiceFactory.getService(MessageService.class);

    @Override
    public void notify(AgentExecution execution) {
        // The business key must be a numeric apply id, and parsing fails for any other value.
        long applyId = Long.parseLong(execution.getBusinessKey());
        logger.info("CerAuditRejectPlugin notify applyid = " + applyId);
        // Only these three fields are loaded, so updateOne below writes back only the two statuses
        // changed here.
        DynamicObject applyInfo = APPLY_SERVICE.queryApplyById("id,actvstatus,cerauditstatus", applyId);

        // 申请信息更新为重新认证
        applyInfo.set("actvstatus", ActvStatusEnum.CER_RESAUDIT.getNumber());
        // The activity status is stored as an enum number, while the audit status is stored as an
        // enum code.
        applyInfo.set("cerauditstatus", CerAuditStatusEnum.TO_AUDIT.getCode());
        APPLY_SERVICE.updateOne(applyInfo);

        List<Long> approvers = execution.getCurrentApprover();
        if (approvers.size() > 0) {
        }
    }

}
