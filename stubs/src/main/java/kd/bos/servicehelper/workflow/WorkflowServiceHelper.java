// Stand-in of the platform's workflow service, not the platform: the processes are records of host.Store (wf_procdef).
package kd.bos.servicehelper.workflow;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class WorkflowServiceHelper {

    /** Whether a process is defined for the entity (a wf_procdef record with that entitynumber). */
    public static boolean existProcDefByEntityNumber(String entityNumber) {
        return !Store.get().query("wf_procdef", new QFilter[] {new QFilter("entitynumber", "=", entityNumber)}, null).isEmpty();
    }

    /** The enabled processes of the bill's entity that start on the operation. */
    public static List<DynamicObject> getEnabledProcesses(DynamicObject bill, String operation) {
        QFilter filter = new QFilter("entitynumber", "=", bill.getDataEntityType().getName());
        filter.and(new QFilter("operation", "=", operation));
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        return Store.get().query("wf_procdef", new QFilter[] {filter}, null);
    }

    /** Shows the flowchart of a bill: recorded as a wf_flowchart record (pageid, businesskey) of the store. */
    public static void viewFlowchart(String pageId, Object businessKey) {
        DynamicObject shown = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("wf_flowchart"));
        shown.set("pageid", pageId);
        shown.set("businesskey", String.valueOf(businessKey));
        Store.get().save(shown);
    }

    /** Ends a running process instance (a wf_processinstance record): its state becomes "terminated". */
    public static void terminateProcessInstance(Long processInstanceId) {
        DynamicObject instance = Store.get().load("wf_processinstance", processInstanceId);
        if (instance != null) {
            instance.set("state", "terminated");
            Store.get().save(instance);
        }
    }
}
