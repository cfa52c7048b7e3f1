package kd.tdc.caqm.common.bo.view;

import java.util.Collection;
import java.util.List;

import kd.bos.metadata.form.ControlAp;
import kd.tdc.caqm.common.bo.CapacityGroupBo;
import kd.tdc.caqm.common.bo.CapacityItemBo;
import kd.tdc.caqm.common.bo.GroupControlKeyBo;
import kd.tdc.caqm.common.bo.ItemControlKeyBo;
import kd.tdc.caqm.common.bo.edit.SelfEditAutoFlexBo;

/**
 * The run-time panel of a finished or stopped self-assessment or examination on mobile: the editable layout without
 * the counters, the up and down icons and "please choose"; each item shows its stored rating result.
 */
public class SelfViewAutoFlexBo extends SelfEditAutoFlexBo {

    public SelfViewAutoFlexBo(Collection<CapacityGroupBo> groups) {
        super(groups);
    }

    @Override
    protected List<ControlAp> groupHead(GroupControlKeyBo keys, CapacityGroupBo group) {
        return List.of(button(keys.getGroupNameLabelKey(), group.getCapacityName()));
    }

    @Override
    protected List<ControlAp> itemRow(ItemControlKeyBo keys, CapacityItemBo item) {
        return List.of(button(keys.getItemNameLabelKey(), item.getItemName()), button(keys.getRatingResultKey(), ""),
            vector(keys.getRightIconKey()));
    }
}
