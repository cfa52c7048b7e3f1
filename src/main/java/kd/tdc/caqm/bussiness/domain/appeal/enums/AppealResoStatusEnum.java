/*
 * Maps each appealresostatus state of an appeal resolution bill to the string code stored in that
 * field and a display name.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * Status of an appeal resolution bill (appealresostatus).
 */
public enum AppealResoStatusEnum {
    RESOLUTION_NO("0", "待决议"),
    /**
     * AppealResoApplicationService lets a resolution's detail be viewed only when its
     * appealresostatus equals this code.
     */
    RESOLUTION_DONE("1", "已决议"),
    RESOLUTION_STOP("2", "已终止");

    private final String number;
    private final String name;

    AppealResoStatusEnum(String number, String name) {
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
