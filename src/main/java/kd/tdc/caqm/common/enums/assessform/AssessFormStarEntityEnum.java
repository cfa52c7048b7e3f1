package kd.tdc.caqm.common.enums.assessform;

/**
 * The star rows of a star-type assessment form: the review type, the tag field, the entry and the prefix of the
 * rate controls (prefix + star count) that show them.
 */
public enum AssessFormStarEntityEnum {

    STAR_OPTION("30", "staroptiontag", "entrystaroption", "ratebutton");

    private final String formType;
    private final String operationKey;
    private final String entryEntity;
    private final String rateApPrefix;

    AssessFormStarEntityEnum(String formType, String operationKey, String entryEntity, String rateApPrefix) {
        this.formType = formType;
        this.operationKey = operationKey;
        this.entryEntity = entryEntity;
        this.rateApPrefix = rateApPrefix;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public String getRateApPrefix() {
        return rateApPrefix;
    }

    /** The star rows whose tag field is the key, or null. */
    public static AssessFormStarEntityEnum getEnumByOperationKey(String operationKey) {
        for (AssessFormStarEntityEnum e : values()) {
            if (e.operationKey.equals(operationKey)) {
                return e;
            }
        }
        return null;
    }

    /** The star rows of a review type, or null when the type has none. */
    public static AssessFormStarEntityEnum getEnumByFormType(String formType) {
        for (AssessFormStarEntityEnum e : values()) {
            if (e.formType.equals(formType)) {
                return e;
            }
        }
        return null;
    }
}
