package kd.tdc.caqm.common.bo.qualistandard;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One capability item of a rank's dimension in a qualification standard: the item, its level entry, the
 * root-first group path (ids joined by "-", names joined by line breaks) and its extension field values.
 */
public class CapItemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long capItemId;
    private Long capItemEntryId;
    private String groupInheritPathId;
    private String groupInheritPathName;
    private Map<String, Object> itemMap = new HashMap<>();
    /** The answer of the item shown on a form (self-assessment or examination), as the form service formats it. */
    private Map<String, Object> entityValue;

    public CapItemInfo() {
    }

    public CapItemInfo(Long capItemId, Long capItemEntryId, String groupInheritPathId, String groupInheritPathName) {
        this.capItemId = capItemId;
        this.capItemEntryId = capItemEntryId;
        this.groupInheritPathId = groupInheritPathId;
        this.groupInheritPathName = groupInheritPathName;
    }

    public Long getCapItemId() {
        return capItemId;
    }

    public void setCapItemId(Long capItemId) {
        this.capItemId = capItemId;
    }

    public Long getCapItemEntryId() {
        return capItemEntryId;
    }

    public void setCapItemEntryId(Long capItemEntryId) {
        this.capItemEntryId = capItemEntryId;
    }

    public String getGroupInheritPathId() {
        return groupInheritPathId;
    }

    public void setGroupInheritPathId(String groupInheritPathId) {
        this.groupInheritPathId = groupInheritPathId;
    }

    public String getGroupInheritPathName() {
        return groupInheritPathName;
    }

    public void setGroupInheritPathName(String groupInheritPathName) {
        this.groupInheritPathName = groupInheritPathName;
    }

    /** The item's name (itemMap "name"). */
    public String getCapItemName() {
        return text(itemMap.get("name"));
    }

    /** The item's definition (itemMap "definition"). */
    public String getCapItemDefinition() {
        return text(itemMap.get("definition"));
    }

    /** The name of the item's level entry (itemMap "entryname"). */
    public String getCapItemEntryName() {
        return text(itemMap.get("entryname"));
    }

    /** The definition of the item's level entry (itemMap "entrydefinition"). */
    public String getCapItemEntryDefinition() {
        return text(itemMap.get("entrydefinition"));
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    public Map<String, Object> getItemMap() {
        return itemMap;
    }

    public void setItemMap(Map<String, Object> itemMap) {
        this.itemMap = itemMap;
    }

    public Map<String, Object> getEntityValue() {
        return entityValue;
    }

    public void setEntityValue(Map<String, Object> entityValue) {
        this.entityValue = entityValue;
    }
}
