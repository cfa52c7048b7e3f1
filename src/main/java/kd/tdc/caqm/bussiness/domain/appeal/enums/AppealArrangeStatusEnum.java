package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * Process status of an appeal arrangement (arrangestatus); the batch arrangement compares it with examinestatus too.
 */
public enum AppealArrangeStatusEnum {
    START_NO("0", "待启动"),
    EXAMINE_IN("1", "复核中"),
    RESO_IN("2", "决议中"),
    HAS_DONE("3", "已完成"),
    APPEAL_TERMINATE("4", "已终止");

    private final String number;
    private final String name;

    AppealArrangeStatusEnum(String number, String name) {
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
