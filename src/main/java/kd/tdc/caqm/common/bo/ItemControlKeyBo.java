package kd.tdc.caqm.common.bo;

import java.io.Serializable;

/**
 * Keys of the controls made at run time for one ability item on mobile. Each key starts with "item" and ends with the
 * item id (its only digits); the rating popup gets the rating result and "please choose" keys back as
 * "itemratingresultlabel" + id and "itempleasechooselabel" + id.
 */
public class ItemControlKeyBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String itemId;

    public ItemControlKeyBo(String itemId) {
        this.itemId = itemId;
    }

    public String getItemFlexKey() {
        return "itemflex" + itemId;
    }

    public String getItemSubFlexKey() {
        return "itemsubflex" + itemId;
    }

    public String getItemNameLabelKey() {
        return "itemnamelabel" + itemId;
    }

    public String getGradeLabelKey() {
        return "itemgradelabel" + itemId;
    }

    public String getPleaseChooseLabelKey() {
        return "itempleasechooselabel" + itemId;
    }

    public String getRatingResultKey() {
        return "itemratingresultlabel" + itemId;
    }

    public String getRightIconKey() {
        return "itemrightvector" + itemId;
    }
}
