/*
 * The self-assessment head card finds the constant whose number equals selfassstatus and shows its
 * name, or empty text when none matches.
 */
package kd.tdc.caqm.bussiness.domain.selfass.enums;

/**
 * Status of an employee's self-assessment task (selfassstatus).
 */
public enum EmpSelfStatusEnum {
    /**
     * The declaration order yields the card tags 20, 30 and 40.
     */
    EMPSELF_NO("0", "待自评"),
    EMPSELF_DONE("1", "已自评"),
    EMPSELF_STOP("2", "已终止");

    private final String number;
    private final String name;

    EmpSelfStatusEnum(String number, String name) {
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
