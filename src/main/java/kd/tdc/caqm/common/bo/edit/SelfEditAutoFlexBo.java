package kd.tdc.caqm.common.bo.edit;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.tdc.caqm.common.bo.CapacityGroupBo;
import kd.tdc.caqm.common.bo.CapacityItemBo;
import kd.tdc.caqm.common.bo.GroupControlKeyBo;
import kd.tdc.caqm.common.bo.ItemControlKeyBo;
import kd.tdc.caqm.common.bo.ItemGradeBo;

/**
 * The run-time panel of a self-assessment being filled in on mobile. Per ability group: a header (name, counter of
 * rated items "(0/n)", up and down icons) and its items, each a row (name, "please choose", rating result, right
 * icon) over a flex with its target grade. Control keys come from GroupControlKeyBo and ItemControlKeyBo.
 */
public class SelfEditAutoFlexBo {

    protected final Collection<CapacityGroupBo> groups;

    public SelfEditAutoFlexBo(Collection<CapacityGroupBo> groups) {
        this.groups = groups;
    }

    /** The panel: one group flex per ability group, in the groups' order. */
    public FlexPanelAp getCapacityAutoflexPanelAp() {
        FlexPanelAp panel = flex("capacityautoflex");
        for (CapacityGroupBo group : groups) {
            GroupControlKeyBo keys = group.getGroupControlKeyBo();
            FlexPanelAp head = flex(keys.getGroupNameFlexKey());
            head.getItems().addAll(groupHead(keys, group));
            FlexPanelAp sub = flex(keys.getGroupSubFlexKey());
            for (CapacityItemBo item : group.getCapacityItems()) {
                ItemControlKeyBo itemKeys = item.getItemControlKeyBo();
                FlexPanelAp row = flex(itemKeys.getItemSubFlexKey());
                row.getItems().addAll(itemRow(itemKeys, item));
                FlexPanelAp detail = flex(itemKeys.getItemFlexKey());
                List<ItemGradeBo> grades = item.getItemGrades();
                String gradeText = "";
                if (!grades.isEmpty()) {
                    ItemGradeBo grade = grades.get(0);
                    gradeText = grade.getItemGradeName() + (grade.getItemGradeDesc() == null ? "" : " " + grade.getItemGradeDesc());
                }
                detail.getItems().add(button(itemKeys.getGradeLabelKey(), gradeText));
                sub.getItems().add(row);
                sub.getItems().add(detail);
            }
            FlexPanelAp groupFlex = flex(keys.getGroupFlexKey());
            groupFlex.getItems().add(head);
            groupFlex.getItems().add(sub);
            panel.getItems().add(groupFlex);
        }
        return panel;
    }

    /** The header of a group: its name, the counter of rated items and the up and down icons. */
    protected List<ControlAp> groupHead(GroupControlKeyBo keys, CapacityGroupBo group) {
        return List.of(button(keys.getGroupNameLabelKey(), group.getCapacityName()),
            button(keys.getGroupDoneLabelKey(), "(0/" + group.getCapacityItems().size() + ")"), vector(keys.getUpIconKey()),
            vector(keys.getDownIconKey()));
    }

    /** The row of an item: its name, "please choose", its rating result (empty until rated) and a right icon. */
    protected List<ControlAp> itemRow(ItemControlKeyBo keys, CapacityItemBo item) {
        return List.of(button(keys.getItemNameLabelKey(), item.getItemName()), button(keys.getPleaseChooseLabelKey(), "请选择"),
            button(keys.getRatingResultKey(), ""), vector(keys.getRightIconKey()));
    }

    protected static FlexPanelAp flex(String key) {
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey(key);
        return flex;
    }

    protected static ControlAp button(String key, String text) {
        ButtonAp button = new ButtonAp();
        button.setKey(key);
        button.setName(new LocaleString(text));
        return button;
    }

    protected static ControlAp vector(String key) {
        VectorAp vector = new VectorAp();
        vector.setKey(key);
        return vector;
    }
}
