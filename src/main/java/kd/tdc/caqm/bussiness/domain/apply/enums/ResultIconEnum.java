package kd.tdc.caqm.bussiness.domain.apply.enums;

/**
 * How a certification result was adjusted after the resolution (resulticon): by an appeal or by hand.
 */
public enum ResultIconEnum {
    ICON_APPEAL("1"), // 申诉调整
    ICON_CHG_RESULT("2"); // 手动调整

    private final String number;

    ResultIconEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
