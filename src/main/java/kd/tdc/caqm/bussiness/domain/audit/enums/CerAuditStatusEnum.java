package kd.tdc.caqm.bussiness.domain.audit.enums;

/**
 * Certification audit status of an application (cerauditstatus).
 */
public enum CerAuditStatusEnum {
    TO_AUDIT("0", "待审批"),
    DONE_AUDIT("1", "已审批");

    private final String code;
    private final String name;

    CerAuditStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The name of the value, or "" when no value matches. */
    public static String getEnumNameByVal(String code) {
        for (CerAuditStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e.name;
            }
        }
        return "";
    }
}
