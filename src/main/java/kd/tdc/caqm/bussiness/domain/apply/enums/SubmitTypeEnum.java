package kd.tdc.caqm.bussiness.domain.apply.enums;

/**
 * How a certificate material is handed in (submittype).
 */
public enum SubmitTypeEnum {
    ONLINE_SUBMISSION("1"), // 线上提交
    OFFLINE_SUBMISSION("2"); // 线下提交

    private final String number;

    SubmitTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
