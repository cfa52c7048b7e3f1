package kd.tdc.caqm.common.enums.assessform;

import kd.bos.dataentity.resource.ResManager;

/**
 * Review types of an assessment form (caqm_assessform.reviewtype): options, a score range or stars. Each type has
 * its editing entry and panel on the form, and the column of a self-assessment row that holds an answer of it.
 */
public enum AssessFormTypeEnum {

    OPTION("10", "AssessFormTypeEnum_0", "选项", "optionflex", AssessFormIsScoreEnum.NOT_SCORE, "entryoption", "selfassres"),
    SCORE("20", "AssessFormTypeEnum_1", "评分", "scoreflex", AssessFormIsScoreEnum.SCORE, "entryscore", "selfassresvalue"),
    STAR_OPTION("30", "AssessFormTypeEnum_2", "星级选项", "staroptionflex", AssessFormIsScoreEnum.SCORE, "entrystaroption",
        "ranknum");

    private final String reviewType;
    private final String labelKey;
    private final String label;
    private final String entityFlex;
    private final AssessFormIsScoreEnum isScore;
    private final String entryEntity;
    private final String selfField;

    AssessFormTypeEnum(String reviewType, String labelKey, String label, String entityFlex, AssessFormIsScoreEnum isScore,
        String entryEntity, String selfField) {
        this.reviewType = reviewType;
        this.labelKey = labelKey;
        this.label = label;
        this.entityFlex = entityFlex;
        this.isScore = isScore;
        this.entryEntity = entryEntity;
        this.selfField = selfField;
    }

    public String getReviewType() {
        return reviewType;
    }

    /** The self-assessment column that holds an answer of this type. */
    public String getSelfField() {
        return selfField;
    }

    /** The type of a reviewtype value, or null. */
    public static AssessFormTypeEnum getEnumByReviewType(String reviewType) {
        for (AssessFormTypeEnum type : values()) {
            if (type.reviewType.equals(reviewType)) {
                return type;
            }
        }
        return null;
    }

    /** What a user fills in for the type, as named in the switch confirmation. */
    public static String getLabelByReviewType(String reviewType) {
        AssessFormTypeEnum type = getEnumByReviewType(reviewType);
        return type == null ? "" : ResManager.loadKDString(type.label, type.labelKey, "tdc-caqm-common");
    }

    /** The panel of the form that holds the type's settings. */
    public static String getEntityFlexByReviewType(String reviewType) {
        AssessFormTypeEnum type = getEnumByReviewType(reviewType);
        return type == null ? null : type.entityFlex;
    }

    public static AssessFormIsScoreEnum getIsScoreByReviewType(String reviewType) {
        AssessFormTypeEnum type = getEnumByReviewType(reviewType);
        return type == null ? null : type.isScore;
    }

    /** The editing entry of the type, or null. */
    public static String getEntryEntity(String reviewType) {
        AssessFormTypeEnum type = getEnumByReviewType(reviewType);
        return type == null ? null : type.entryEntity;
    }
}
