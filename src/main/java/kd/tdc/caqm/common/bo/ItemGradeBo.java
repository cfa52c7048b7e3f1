package kd.tdc.caqm.common.bo;

import java.io.Serializable;

/**
 * One grade of an ability item: the grade row's id, its name and what it asks of the employee.
 */
public class ItemGradeBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String itemGradeId;
    private final String itemGradeName;
    private final String itemGradeDesc;

    public ItemGradeBo(String itemGradeId, String itemGradeName, String itemGradeDesc) {
        this.itemGradeId = itemGradeId;
        this.itemGradeName = itemGradeName;
        this.itemGradeDesc = itemGradeDesc;
    }

    public String getItemGradeId() {
        return itemGradeId;
    }

    public String getItemGradeName() {
        return itemGradeName;
    }

    public String getItemGradeDesc() {
        return itemGradeDesc;
    }
}
