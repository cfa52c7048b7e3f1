/*
 * Maps each examinestatus state of an examination arrangement to the string code stored in that
 * field and a display name.
 */
package kd.tdc.caqm.bussiness.domain.examine.enums;

/**
 * Process status of an examination arrangement (examinestatus of caqm_examschedule).
 */
public enum ExamineArrangeEnum {
    ARRANGE_START("0", "待启动"),
    ARRANGE_CHECKING("1", "考核中"),
    /**
     * ResoApplicationService.trigerReso stores this code on the application's arrangement when its
     * examinations are done and the resolution bill is created.
     */
    ARRANGE_DECISION("2", "决议中"),
    ARRANGE_COMPLETE("3", "已完成"),
    ARRANGE_TERMINATE("4", "已终止");

    private final String number;
    private final String name;

    ExamineArrangeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
