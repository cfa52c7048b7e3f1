/*
 * The head card of caqm_cerexamine shows the name of the constant whose number equals the bill's
 * code.
 */
package kd.tdc.caqm.bussiness.domain.examine.enums;

/**
 * Status of an examination (examinestatus).
 */
public enum ExamineStatusEnum {
    /**
     * The ordinal picks the card tag: 20 for this one, then 30, then 40.
     */
    EXAMINE_NO("0", "待考评"),
    EXAMINE_DONE("1", "已考评"),
    EXAMINE_TERMINATE("2", "已终止");

    private final String number;
    private final String name;

    ExamineStatusEnum(String number, String name) {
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
