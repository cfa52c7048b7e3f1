package kd.tdc.caqm.common.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A capability item as a qualification standard shows it: id, name and number.
 */
public class CapacityItemBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private String itemName;
    private String itemNumber;
    private final List<ItemGradeBo> itemGrades = new ArrayList<>();

    public CapacityItemBo() {
    }

    public CapacityItemBo(String itemId, String itemName) {
        this.itemId = itemId;
        this.itemName = itemName;
    }

    public List<ItemGradeBo> getItemGrades() {
        return itemGrades;
    }

    /** Adds one grade to the item (the item collects its grades one by one). */
    public void setItemGrades(ItemGradeBo itemGrade) {
        itemGrades.add(itemGrade);
    }

    /** The keys of the item's controls made at run time on mobile. */
    public ItemControlKeyBo getItemControlKeyBo() {
        return new ItemControlKeyBo(itemId);
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }
}
