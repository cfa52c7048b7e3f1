package kd.tdc.caqm.common.enums.assessform;

/**
 * Whether the answers of a review type are scores; each value has its label on the assessment form.
 */
public enum AssessFormIsScoreEnum {

    NOT_SCORE("0", "labelnotscore"),
    SCORE("1", "labelscore");

    private final String value;
    private final String label;

    AssessFormIsScoreEnum(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    /** The key of the label control of the value. */
    public String getLabel() {
        return label;
    }

    public static String getLabelByValue(String value) {
        for (AssessFormIsScoreEnum e : values()) {
            if (e.value.equals(value)) {
                return e.label;
            }
        }
        return null;
    }
}
