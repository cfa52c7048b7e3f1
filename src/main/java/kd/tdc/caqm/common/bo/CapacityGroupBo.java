package kd.tdc.caqm.common.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A capability group with the items a qualification standard asks of it.
 */
public class CapacityGroupBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String capacityId;
    private String capacityName;
    private String capacityNumber;
    private final List<CapacityItemBo> capacityItems = new ArrayList<>();

    public CapacityGroupBo() {
    }

    public CapacityGroupBo(String capacityId, String capacityName) {
        this.capacityId = capacityId;
        this.capacityName = capacityName;
    }

    /** The keys of the group's controls made at run time on mobile. */
    public GroupControlKeyBo getGroupControlKeyBo() {
        return new GroupControlKeyBo(capacityId);
    }

    public String getCapacityId() {
        return capacityId;
    }

    public void setCapacityId(String capacityId) {
        this.capacityId = capacityId;
    }

    public String getCapacityName() {
        return capacityName;
    }

    public void setCapacityName(String capacityName) {
        this.capacityName = capacityName;
    }

    public void setCapacityNumber(String capacityNumber) {
        this.capacityNumber = capacityNumber;
    }

    public List<CapacityItemBo> getCapacityItems() {
        return capacityItems;
    }

    /**
     * Adds one item to the group (the group collects its items one by one).
     */
    public void setCapacityItems(CapacityItemBo item) {
        capacityItems.add(item);
    }
}
