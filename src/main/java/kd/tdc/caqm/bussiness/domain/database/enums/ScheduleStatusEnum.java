package kd.tdc.caqm.bussiness.domain.database.enums;

/**
 * Status of a certification plan (scdustatus).
 */
public enum ScheduleStatusEnum {
    HAS_START("1", "已启动"),
    HAS_STOP("2", "已终止");

    private final String code;
    private final String name;

    ScheduleStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
