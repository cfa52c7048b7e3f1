// Stand-in of the platform's workflow plug-in interface, not the platform: the engine (host.Workflow) calls notify on a task.
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {

    default void notify(AgentExecution execution) {
    }
}
