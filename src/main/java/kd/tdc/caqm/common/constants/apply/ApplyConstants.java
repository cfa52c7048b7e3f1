package kd.tdc.caqm.common.constants.apply;

import java.util.Set;

/**
 * Constants of the certification applications.
 */
public class ApplyConstants {

    /**
     * Operations after which the application counts of the plans are updated: a submit adds an application to its plan,
     * a reject to the previous step or a delete takes one away (see ScheduleApplicationService.defaultApplyNum).
     */
    public static final Set<String> updateApplyNumOpKeySet = Set.of("submit", "reject_do", "delete", "listdelete_do");

    private ApplyConstants() {
    }
}
