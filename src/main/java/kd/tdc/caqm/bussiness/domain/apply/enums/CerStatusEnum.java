package kd.tdc.caqm.bussiness.domain.apply.enums;

/**
 * Status of a certification application (cerstatus).
 */
public enum CerStatusEnum {
    SUBMIT_NO("0", "待提交"),
    CER_IN("1", "认证中"),
    CER_DONE("2", "已完成"),
    CER_TERMINATE("3", "已终止");

    private final String number;
    private final String name;

    CerStatusEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /** The name of the value, or "" when no value matches. */
    public static String getEnumNameByVal(String number) {
        for (CerStatusEnum e : values()) {
            if (e.number.equals(number)) {
                return e.name;
            }
        }
        return "";
    }
}
