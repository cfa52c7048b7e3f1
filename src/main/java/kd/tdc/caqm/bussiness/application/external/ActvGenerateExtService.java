package kd.tdc.caqm.bussiness.application.external;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Drives the workflow activities of the certification bills.
 */
public class ActvGenerateExtService {

    /**
     * Ends the workflow process instance of a bill.
     */
    public void terminateTask(Long instanceId) {
        WorkflowServiceHelper.terminateProcessInstance(instanceId);
    }

    /**
     * Approves the waiting step of the workflow process instance of a bill (wf_processinstance): its result becomes
     * "consent" and the step is completed, so the instance no longer waits on it.
     */
    public void consentActv(Long instanceId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wf_processinstance");
        DynamicObject instance = helper.loadDynamicObject(instanceId);
        if (instance != null) {
            instance.set("auditresult", "consent");
            instance.set("state", "completed");
            helper.updateOne(instance);
        }
    }
}
