// Stand-in of the platform's workflow task, not the platform.
package kd.bos.workflow.api;

public interface AgentTask {

    Long getAssigneeId();
}
