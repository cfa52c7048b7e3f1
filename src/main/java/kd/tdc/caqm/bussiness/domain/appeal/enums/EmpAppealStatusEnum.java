package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * Status of an employee appeal (appealstatus) on the appeal bill and the appeal-handling bill.
 */
public enum EmpAppealStatusEnum {
    SUBMIT_NO("0", "待提交"),
    APPEAL_IN("1", "申诉中"),
    APPEAL_DONE("2", "已完成"),
    APPEAL_TERMINATE("3", "已终止");

    private final String number;
    private final String name;

    EmpAppealStatusEnum(String number, String name) {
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
