package kd.tdc.caqm.bussiness.domain.apply.enums;

/**
 * Current activity of a certification application (actvstatus): the step of the process it is in.
 */
public enum ActvStatusEnum {
    QUAL_EXAM("1", "资质审核"),
    EXAMINE_ARRANGE("2", "考试安排"),
    EXAMINE_EVALUATION("3", "考试评价"),
    EXAMINE_RESOLUTION("4", "考试决议"),
    CER_RESAUDIT("5", "认证审批"),
    APPEAL_DEAL("6", "申诉处理"),
    APPEAL_ARRANGE("7", "申诉安排"),
    APPEAL_EXAMING("8", "申诉考试"),
    APPEAL_RESO("9", "申诉决议");

    private final String number;
    private final String name;

    ActvStatusEnum(String number, String name) {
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
