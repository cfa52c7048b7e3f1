package kd.tdc.caqm.common.enums.assessform;

/**
 * How a score range row of an assessment form is bounded (entryscore.expression): low included, high excluded, or
 * both included (the last row).
 */
public enum AssessFormScoreExpEnum {

    CLOSED_INTERVAL_OPEN("10"),
    CLOSED_INTERVAL_CLOSED("20");

    private final String value;

    AssessFormScoreExpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
