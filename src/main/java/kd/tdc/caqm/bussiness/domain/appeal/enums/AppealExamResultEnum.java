package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * Result of an appeal review bill (appealexamresult); the plug-ins colour 10 green and 20 red.
 */
public enum AppealExamResultEnum {
    PASS("10", "通过"),
    NO_PASS("20", "不通过");

    private final String number;
    private final String name;

    AppealExamResultEnum(String number, String name) {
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
