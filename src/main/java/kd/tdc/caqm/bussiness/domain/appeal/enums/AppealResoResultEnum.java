package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * Result of a resolution (appealresoresult, resoresult, cerresult): 10 pass, 20 fail, as the plug-ins hard-code them.
 */
public enum AppealResoResultEnum {
    PASS("10", "通过"),
    NO_PASS("20", "不通过");

    private final String number;
    private final String name;

    AppealResoResultEnum(String number, String name) {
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
