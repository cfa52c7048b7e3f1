package kd.tdc.caqm.bussiness.domain.examine.enums;

/**
 * Result of an examination (examineresult).
 */
public enum ExamineResultEnum {
    PASS("10", "通过"),
    NO_PASS("20", "不通过");

    private final String number;
    private final String name;

    ExamineResultEnum(String number, String name) {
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
