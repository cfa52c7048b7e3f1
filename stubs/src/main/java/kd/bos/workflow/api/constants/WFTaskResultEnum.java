// Stand-in of the platform's workflow task result keys, not the platform.
package kd.bos.workflow.api.constants;

public enum WFTaskResultEnum {
    auditMessage
}
