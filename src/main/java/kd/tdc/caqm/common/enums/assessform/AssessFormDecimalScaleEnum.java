package kd.tdc.caqm.common.enums.assessform;

/**
 * Decimal places of the scores of a score-type assessment form (caqm_assessform.decimal). The name is the number of
 * places, which also names the form's score columns low{name} and high{name}.
 */
public enum AssessFormDecimalScaleEnum {

    SCALE_0("0", "0"),
    SCALE_1("1", "1"),
    SCALE_2("2", "2");

    private final String value;
    private final String name;

    AssessFormDecimalScaleEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The number of places of a decimal value, or null for an unknown value. */
    public static String getNameByValue(String value) {
        for (AssessFormDecimalScaleEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
