package kd.tdc.caqm.bussiness.domain.apply.enums;

/**
 * How a certification result was adjusted after the resolution (resulticon): by an appeal or by hand.
 */
public enum ResultIconEnum {
    ICON_APPEAL("1", "申诉调整"),
    ICON_CHG_RESULT("2", "手动调整");

    private final String number;
    private final String name;

    ResultIconEnum(String number, String name) {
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
