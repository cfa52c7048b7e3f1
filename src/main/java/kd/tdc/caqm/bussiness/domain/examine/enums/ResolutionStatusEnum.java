/*
 * The head card of caqm_cerresolution looks up the bill's resostatus by number and shows that
 * constant's name.
 */
package kd.tdc.caqm.bussiness.domain.examine.enums;

/**
 * Status of a result resolution (resostatus of caqm_cerresolution).
 */
public enum ResolutionStatusEnum {
    /**
     * Reordering the constants changes the tags: this one gets 20, the decided one 30, the stopped
     * one 40.
     */
    RESOLUTION_NO("0", "待决议"),
    RESOLUTION_DONE("1", "已决议"),
    RESOLUTION_STOP("2", "已终止");

    private final String number;
    private final String name;

    ResolutionStatusEnum(String number, String name) {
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
