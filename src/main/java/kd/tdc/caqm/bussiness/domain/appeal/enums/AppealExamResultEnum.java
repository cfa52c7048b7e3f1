package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * Result of an appeal review bill (appealexamresult): 10 passed, 20 failed; the plug-ins name only the pass, which
 * they colour green.
 */
public enum AppealExamResultEnum {
    PASS("10"); // 通过

    private final String number;

    AppealExamResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
