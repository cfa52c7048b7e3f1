/*
 * Maps each appealexamstatus state of a judge's appeal review bill to the string code stored in
 * that field and a display name.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * Status of an appeal review bill (appealexamstatus).
 */
public enum AppealExamStatusEnum {
    EXAMINE_NO("0", "待复核"),
    EXAMINE_DONE("1", "已复核"),
    EXAMINE_TERMINATE("2", "已终止");

    /**
     * The stored code is a string, like the field, so compare it with equals rather than as a
     * number.
     */
    private final String number;
    private final String name;

    AppealExamStatusEnum(String number, String name) {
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
