package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * Current activity of an appeal (actvstatus of the appeal handling bill).
 */
public enum AppealActvStatusEnum {
    APPEAL_DEAL("1"), // 申诉处理
    APPEAL_ARRANGE("2"), // 申诉安排
    APPEAL_EXAMING("3"), // 申诉考试
    APPEAL_RESO("4"); // 申诉决议

    private final String number;

    AppealActvStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
