package kd.tdc.caqm.bussiness.domain.apply.enums;

/**
 * Certification result of an application or a certification record (cerresult).
 */
public enum CerResultEnum {
    CER_PASS("10", "认证通过"),
    CER_NOPASS("20", "认证不通过");

    private final String number;
    private final String name;

    CerResultEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /** The name of the value, or "" when no value matches. */
    public static String getEnumNameByVal(String number) {
        for (CerResultEnum e : values()) {
            if (e.number.equals(number)) {
                return e.name;
            }
        }
        return "";
    }
}
