package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * Current activity of an appeal (actvstatus of the appeal handling bill).
 */
public enum AppealActvStatusEnum {
    APPEAL_DEAL("1", "申诉处理"),
    APPEAL_ARRANGE("2", "申诉安排"),
    APPEAL_EXAMING("3", "申诉考试"),
    APPEAL_RESO("4", "申诉决议");

    private final String number;
    private final String name;

    AppealActvStatusEnum(String number, String name) {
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
