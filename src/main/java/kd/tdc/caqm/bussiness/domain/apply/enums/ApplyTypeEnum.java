package kd.tdc.caqm.bussiness.domain.apply.enums;

/**
 * Type of a certification application (applytype): with or without a certification plan.
 */
public enum ApplyTypeEnum {
    PLAN_APPLY("1", "计划申请"),
    NOT_PLAN_APPLY("2", "非计划申请");

    private final String number;
    private final String name;

    ApplyTypeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /** The name of the value, or "" when no value matches. */
    public static String getEnumNameByVal(String number) {
        for (ApplyTypeEnum e : values()) {
            if (e.number.equals(number)) {
                return e.name;
            }
        }
        return "";
    }
}
