// Part of the host stand-in, not the platform: the workflow engine's step that calls a node's plug-in on a task of a bill.
package host;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public final class Workflow {

    private Workflow() {
    }

    /**
     * Calls the plug-in that the task's node names on the task, as the engine does when the task is done. A task is a
     * wf_task record: entitynumber and businesskey (the bill), assignee, the results (auditmessage) and plugin.
     */
    public static String notify(long taskId) {
        DynamicObject task = Store.get().load("wf_task", taskId);
        if (task == null) {
            throw new IllegalArgumentException("no wf_task " + taskId);
        }
        Long assignee = task.getLong("assignee.id");
        AgentTask current = () -> assignee;
        AgentExecution execution = new AgentExecution() {
            @Override
            public String getBusinessKey() {
                return task.getString("businesskey");
            }

            @Override
            public AgentTask getCurrentTask() {
                return current;
            }

            @Override
            public Object getCurrentTaskResult(WFTaskResultEnum key) {
                return task.get(key.name().toLowerCase());
            }

            @Override
            public List<Long> getCurrentApprover() {
                return List.of(assignee);
            }
        };
        String plugin = task.getString("plugin");
        try {
            ((IWorkflowPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance()).notify(execution);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("workflow plug-in " + plugin, e);
        }
        return "task " + taskId + " of " + task.getString("entitynumber") + " " + execution.getBusinessKey() + ": "
            + plugin.substring(plugin.lastIndexOf('.') + 1) + " notified";
    }
}
