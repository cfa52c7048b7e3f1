package kd.tdc.caqm.common.bo.qualistandard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One level-one capability group (assessment dimension) of a rank: whether it is ticked, the assessment
 * flags, its extension field values and its capability items.
 */
public class CapGroupInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long capacityGroupId;
    private boolean check;
    private boolean selfAssess;
    private boolean examinerAssess;
    private Map<String, Object> groupMap = new HashMap<>();
    private List<CapItemInfo> capItemInfos = new ArrayList<>();
    private final List<Map<String, String>> fieldNames = new ArrayList<>();

    public Long getCapacityGroupId() {
        return capacityGroupId;
    }

    public void setCapacityGroupId(Long capacityGroupId) {
        this.capacityGroupId = capacityGroupId;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isSelfAssess() {
        return selfAssess;
    }

    public void setSelfAssess(boolean selfAssess) {
        this.selfAssess = selfAssess;
    }

    public boolean isExaminerAssess() {
        return examinerAssess;
    }

    public void setExaminerAssess(boolean examinerAssess) {
        this.examinerAssess = examinerAssess;
    }

    public Map<String, Object> getGroupMap() {
        return groupMap;
    }

    public void setGroupMap(Map<String, Object> groupMap) {
        this.groupMap = groupMap;
    }

    /** The root group's type (groupMap "type"): "1" for a group whose items have levels. */
    public String getType() {
        Object type = groupMap.get("type");
        return type == null ? null : type.toString();
    }

    /** The root group's name (groupMap "name"). */
    public String getCapacityGroupName() {
        Object name = groupMap.get("name");
        return name == null ? null : name.toString();
    }

    /** The columns ({code, name}) a view of the group's items shows. */
    public List<Map<String, String>> getFieldNames() {
        return fieldNames;
    }

    public List<CapItemInfo> getCapItemInfos() {
        return capItemInfos;
    }

    public void setCapItemInfos(List<CapItemInfo> capItemInfos) {
        this.capItemInfos = capItemInfos;
    }
}
