package kd.tdc.caqm.bussiness.domain.database.enums;

/**
 * Status of a certification plan (scdustatus).
 */
public enum ScheduleStatusEnum {
    HAS_START("1"), // 已启动
    HAS_STOP("2"); // 已终止

    private final String code;

    ScheduleStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
