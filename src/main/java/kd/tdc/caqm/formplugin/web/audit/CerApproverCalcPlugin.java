/*
 * Records the closing of a workflow step on an apply bill. It takes the bill id from the business
 * key, the current task's assignee, and that task's audit opinion in the current request language.
 * It writes those three values, plus the current time, into the bill's terreason, terminater and
 * terminatetime fields and saves the bill.
 */
package kd.tdc.caqm.formplugin.web.audit;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;

/**
 * 认证动作负责人还原
 */
public class CerApproverCalcPlugin implements IWorkflowPlugin {

    /**
     * One service instance is fetched per plugin object and reused by each notify call.
     */
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);

    @Override
    public void notify(AgentExecution execution) {
        String pkId = execution.getBusinessKey(); // 获取业务单据标识
        AgentTask currentTask = execution.getCurrentTask(); // 获取当前流程任务
        Long assigneeId = currentTask.getAssigneeId(); // 获取当前流程任务的责任人
        String currentTaskResult = (String)execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage); // 获取当前流程任务审批意见
        // The audit message is a JSON object keyed by language, so the opinion for the request
        // language can be picked from the map below. A language with no entry yields null, and
        // that null is then stored as terreason.
        Map<String, Object> messageObj = HRJSONUtils.convertJSONObjectToMap(currentTaskResult);
        Lang lang = RequestContext.get().getLang();
        String approveOpinion = (String)messageObj.get(lang.toString()); //获取审批意见
        /********* 实现扩展业务处理 **********/
        DynamicObject applyBill = APPLY_SERVICE.queryApplyById("id,terreason,terminater,terminatetime",
            Long.parseLong(pkId));
        // Only id and the three fields set here were loaded, so the object saved below carries
        // just these values.
        applyBill.set("terreason", approveOpinion);
        applyBill.set("terminater", assigneeId);
        applyBill.set("terminatetime", new Date());
        APPLY_SERVICE.updateOne(applyBill);
        /********* 实现扩展业务处理 **********/
    }
}
