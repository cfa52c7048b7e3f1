package kd.tdc.caqm.bussiness.domain.selfass.enums;

/**
 * Rating an employee gives himself for one ability item on mobile (selfassentry.ratingresult).
 */
public enum EmpSelfRatingReusltEnum {
    PASS("1"), // 合格
    NOT_PASS("0"); // 不合格

    private final String number;

    EmpSelfRatingReusltEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
