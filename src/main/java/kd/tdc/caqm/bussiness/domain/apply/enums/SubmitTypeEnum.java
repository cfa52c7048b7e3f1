package kd.tdc.caqm.bussiness.domain.apply.enums;

/**
 * How a certificate material is handed in (submittype).
 */
public enum SubmitTypeEnum {
    ONLINE_SUBMISSION("1", "线上提交"),
    OFFLINE_SUBMISSION("2", "线下提交");

    private final String number;
    private final String name;

    SubmitTypeEnum(String number, String name) {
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
