/*
 * Maps each commstatus state of an appeal communication bill to the string code stored in that
 * field and a display name; getNumber() gives the code to compare.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * Status of an appeal communication bill (commstatus).
 */
public enum AppealCommStatusEnum {
    SUBMIT_NO("0", "待沟通"),
    APPEAL_DONE("1", "已沟通"),
    HAS_ABANDON("2", "已撤回");

    private final String number;
    private final String name;

    AppealCommStatusEnum(String number, String name) {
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
