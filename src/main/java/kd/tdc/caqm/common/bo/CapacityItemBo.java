package kd.tdc.caqm.common.bo;

import java.io.Serializable;

/**
 * A capability item as a qualification standard shows it: id, name and number.
 */
public class CapacityItemBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private String itemName;
    private String itemNumber;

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
