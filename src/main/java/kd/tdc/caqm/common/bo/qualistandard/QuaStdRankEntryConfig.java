/*
 * Holds what one rank entry of a qualification standard requires, as a plain serializable bean
 * with no logic of its own. The long constructor fills every field except the creating org id and
 * the extension map, which start as null and an empty map. The no-argument constructor leaves
 * every field null, except the extension map and the group list, which start empty. The getters
 * return the stored map and list themselves, so a caller that edits them edits this object.
 */
package kd.tdc.caqm.common.bo.qualistandard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The requirement of one rank of a qualification standard, as the per-rank config page shows it: validity,
 * assessment form, description, condition rule, extension values and the capability groups.
 */
public class QuaStdRankEntryConfig implements Serializable {

    /**
     * The fixed id keeps serialized instances readable while the class keeps the same fields.
     */
    private static final long serialVersionUID = 1L;

    private Long quaRankEntryId;
    /**
     * This flag is kept as text, not as a boolean, so its values are set by whoever fills the
     * bean.
     */
    private String isLimitExDate;
    /**
     * The amount and unit of the validity period are two separate fields, and nothing here checks
     * one against the other.
     */
    private Integer expiryDate;
    private String expiryDateUnit;
    private Long assessForm;
    private String description;
    private String ruleCondition;
    private String ruleConditionTag;
    /**
     * Neither constructor sets this field, so it stays null until the setter is called.
     */
    private Long creteOrgId;
    /**
     * It starts empty in both constructors and is only replaced through the setter, which also
     * accepts null.
     */
    private Map<String, Object> configMap = new HashMap<>();
    /**
     * The long constructor replaces this empty list with whatever list it is given, including
     * null, and it keeps that list without copying it.
     */
    private List<CapGroupInfo> capGroupInfos = new ArrayList<>();

    public QuaStdRankEntryConfig() {
    }

    /**
     * It takes every field except the creating org id and the extension map.
     */
    public QuaStdRankEntryConfig(Long quaRankEntryId, String isLimitExDate, Integer expiryDate, String expiryDateUnit,
        Long assessForm, String description, String ruleCondition, String ruleConditionTag, List<CapGroupInfo> capGroupInfos) {
        this.quaRankEntryId = quaRankEntryId;
        this.isLimitExDate = isLimitExDate;
        this.expiryDate = expiryDate;
        this.expiryDateUnit = expiryDateUnit;
        this.assessForm = assessForm;
        this.description = description;
        this.ruleCondition = ruleCondition;
        this.ruleConditionTag = ruleConditionTag;
        this.capGroupInfos = capGroupInfos;
    }

    public Long getQuaRankEntryId() {
        return quaRankEntryId;
    }

    public void setQuaRankEntryId(Long quaRankEntryId) {
        this.quaRankEntryId = quaRankEntryId;
    }

    public String getIsLimitExDate() {
        return isLimitExDate;
    }

    public void setIsLimitExDate(String isLimitExDate) {
        this.isLimitExDate = isLimitExDate;
    }

    public Integer getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Integer expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getExpiryDateUnit() {
        return expiryDateUnit;
    }

    public void setExpiryDateUnit(String expiryDateUnit) {
        this.expiryDateUnit = expiryDateUnit;
    }

    public Long getAssessForm() {
        return assessForm;
    }

    public void setAssessForm(Long assessForm) {
        this.assessForm = assessForm;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRuleCondition() {
        return ruleCondition;
    }

    public void setRuleCondition(String ruleCondition) {
        this.ruleCondition = ruleCondition;
    }

    public String getRuleConditionTag() {
        return ruleConditionTag;
    }

    public void setRuleConditionTag(String ruleConditionTag) {
        this.ruleConditionTag = ruleConditionTag;
    }

    public Long getCreteOrgId() {
        return creteOrgId;
    }

    public void setCreteOrgId(Long creteOrgId) {
        this.creteOrgId = creteOrgId;
    }

    public Map<String, Object> getConfigMap() {
        return configMap;
    }

    public void setConfigMap(Map<String, Object> configMap) {
        this.configMap = configMap;
    }

    public List<CapGroupInfo> getCapGroupInfos() {
        return capGroupInfos;
    }

    public void setCapGroupInfos(List<CapGroupInfo> capGroupInfos) {
        this.capGroupInfos = capGroupInfos;
    }
}
