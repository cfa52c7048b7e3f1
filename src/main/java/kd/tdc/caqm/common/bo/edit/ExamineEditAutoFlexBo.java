package kd.tdc.caqm.common.bo.edit;

import java.util.Collection;

import kd.tdc.caqm.common.bo.CapacityGroupBo;

/**
 * The run-time panel of an examination on mobile: the examiner rates the same ability groups and items as the
 * employee, so the panel has the self-assessment's editable layout.
 */
public class ExamineEditAutoFlexBo extends SelfEditAutoFlexBo {

    public ExamineEditAutoFlexBo(Collection<CapacityGroupBo> groups) {
        super(groups);
    }
}
