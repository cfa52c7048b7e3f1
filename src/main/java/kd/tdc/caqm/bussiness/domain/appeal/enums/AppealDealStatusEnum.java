package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * Handling status of an appeal (dealstatus): waiting for HR to accept or refuse it, or handled.
 */
public enum AppealDealStatusEnum {
    SUBMIT_NO("0", "待受理"),
    HAS_ACCEPT("1", "已受理"),
    HAS_REFUSE("2", "不受理");

    private final String number;
    private final String name;

    AppealDealStatusEnum(String number, String name) {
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
