package kd.tdc.caqm.common.bo;

import java.io.Serializable;

/**
 * Keys of the controls made at run time for one ability group on mobile. Each key starts with "group" and ends with
 * the group id (its only digits), so that a click finds the group again; keys hold "flex", "label" or "vector" as
 * their control type.
 */
public class GroupControlKeyBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String groupId;

    public GroupControlKeyBo(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupFlexKey() {
        return "groupflex" + groupId;
    }

    public String getGroupNameFlexKey() {
        return "groupnameflex" + groupId;
    }

    public String getGroupNameLabelKey() {
        return "groupnamelabel" + groupId;
    }

    public String getGroupDoneLabelKey() {
        return "groupdonelabel" + groupId;
    }

    public String getUpIconKey() {
        return "groupupvector" + groupId;
    }

    public String getDownIconKey() {
        return "groupdownvector" + groupId;
    }

    public String getGroupSubFlexKey() {
        return "groupsubflex" + groupId;
    }
}
