package kd.tdc.caqm.bussiness.domain.examine.enums;

/**
 * Result of an examination (examineresult).
 */
public enum ExamineResultEnum {
    PASS("10"), // 通过
    NO_PASS("20"); // 不通过

    private final String number;

    ExamineResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
