// Stand-in of the platform's workflow execution, not the platform: the bill (business key) and its current task.
package kd.bos.workflow.api;

import java.util.List;

import kd.bos.workflow.api.constants.WFTaskResultEnum;

public interface AgentExecution {

    String getBusinessKey();

    AgentTask getCurrentTask();

    Object getCurrentTaskResult(WFTaskResultEnum key);

    List<Long> getCurrentApprover();
}
