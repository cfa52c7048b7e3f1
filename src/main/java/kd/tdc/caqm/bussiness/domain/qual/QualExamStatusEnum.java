/*
 * The qualification review head card matches qualstatus against getNumber and shows getName; an
 * unknown code shows empty text.
 */
package kd.tdc.caqm.bussiness.domain.qual;

/**
 * Qualification review status of an application (qualstatus).
 */
public enum QualExamStatusEnum {
    /**
     * The ordinal gives the card tag: 20, 30, 40 in this order.
     */
    QUALEXAM_NO("0", "待审核"),
    QUALEXAM_DONE("1", "已审核"),
    QUALEXAM_STOP("2", "已终止");

    private final String number;
    private final String name;

    QualExamStatusEnum(String number, String name) {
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
