package kd.tdc.caqm.bussiness.application.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.domain.qualification.QualiStandardDomainService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.bo.qualistandard.QuaStdRankEntryConfig;

/**
 * Application service of the qualification standards (caqm_qualistandard).
 */
public class QualificationApplicationService {

    private static final HRBaseServiceHelper STANDARD = new HRBaseServiceHelper("caqm_qualistandard");

    /**
     * Whether another standard has the number in the creation org. A change or revision (boid given) only
     * looks at current versions ("1") of other business objects; the standard itself (id) never counts.
     */
    public boolean isExistsQueryQualiStandardData(Long createOrgId, String number, Long boid, String currentVersion, Long id) {
        QFilter filter = new QFilter("createorg.id", "=", createOrgId).and(new QFilter("number", "=", number));
        if (id != null && id != 0L) {
            filter.and(new QFilter("id", "!=", id));
        }
        if (boid != null) {
            filter.and(new QFilter("boid", "!=", boid));
        }
        if (currentVersion != null) {
            filter.and(new QFilter("iscurrentversion", "=", currentVersion));
        }
        return STANDARD.isExists(new QFilter[] {filter});
    }

    /**
     * Notes on the standard the capability items its storages offer (field capitemids, ids joined by ",").
     */
    public void setCapItemId(DynamicObject standard, Set<Long> capItemIds) {
        standard.set("capitemids", capItemIds.stream().sorted().map(String::valueOf).collect(Collectors.joining(",")));
    }

    /**
     * The saved requirement of one rank of the standard: its qualirequireentity row and its
     * qualicaprankentry rows grouped by root group (the groups in the order of the rows, all ticked).
     */
    public QuaStdRankEntryConfig buildQuaStdRankEntryConfig(Long rankEntryId, DynamicObject standard) {
        QuaStdRankEntryConfig config = new QuaStdRankEntryConfig();
        config.setQuaRankEntryId(rankEntryId);
        for (DynamicObject row : standard.getDynamicObjectCollection("qualirequireentity")) {
            if (row.getLong("qualirankinfoid") == rankEntryId) {
                config.setIsLimitExDate(row.getString("islimitexdate"));
                Object expiryDate = row.get("expirydate");
                config.setExpiryDate(expiryDate == null ? null : (int) DynamicObject.toLong(expiryDate));
                config.setExpiryDateUnit(row.getString("expirydateunit"));
                DynamicObject assessForm = row.getDynamicObject("assessform");
                config.setAssessForm(assessForm == null ? null : assessForm.getLong("id"));
                config.setDescription(row.getString("requiredes"));
                config.setRuleConditionTag(row.getString("rulecondition_tag"));
            }
        }
        Map<Long, CapGroupInfo> groups = new LinkedHashMap<>();
        for (DynamicObject row : standard.getDynamicObjectCollection("qualicaprankentry")) {
            if (row.getLong("gradeid") != rankEntryId || row.getDynamicObject("rootgroup") == null) {
                continue;
            }
            CapGroupInfo group = groups.computeIfAbsent(row.getDynamicObject("rootgroup").getLong("id"), id -> {
                CapGroupInfo g = new CapGroupInfo();
                g.setCapacityGroupId(id);
                g.setCheck(true);
                g.setSelfAssess(row.getBoolean("isselfassess"));
                g.setExaminerAssess(row.getBoolean("isexaminerassess"));
                return g;
            });
            group.getCapItemInfos().add(new CapItemInfo(row.getLong("itemid"), row.getLong("itemgradeid"),
                row.getString("groupinheritpath"), null));
        }
        config.setCapGroupInfos(new ArrayList<>(groups.values()));
        return config;
    }

    /**
     * The whole standard with the id (with its requirement rows qualirequireentity), or null.
     */
    public DynamicObject quaryQualiById(Long standId) {
        return standId == null ? null : new QualiStandardDomainService().loadById(standId);
    }

    /**
     * Shows the rank configuration (caqm_quastdrankconfig, read-only) of one rank of a standard: its saved
     * requirement, with the standard's and the rank's names as title and the standard's id for its attachments.
     * Shown in the view's container rankconfigflex for ShowType.InContainer, else in a dialog.
     */
    public void showQuaStdRankConfigView(Long standId, Long levelId, IFormView view, ShowType showType) {
        DynamicObject standard = quaryQualiById(standId);
        if (standard == null) {
            return;
        }
        DynamicObject rank = levelId == null ? null : new HRBaseServiceHelper("caqm_qualirank").queryOne("rankname,name", levelId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("caqm_quastdrankconfig");
        parameter.setCustomParam("showquastdranktitle", "1");
        parameter.setCustomParam("rankname", rank == null ? null
            : rank.getString("rankname") != null ? rank.getString("rankname") : rank.getString("name"));
        parameter.setCustomParam("quastdname", standard.getString("name"));
        parameter.setCustomParam("quastdId", standId);
        QuaStdRankEntryConfig config = levelId == null ? new QuaStdRankEntryConfig() : buildQuaStdRankEntryConfig(levelId, standard);
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("hbss_capacitygroup");
        for (CapGroupInfo group : config.getCapGroupInfos()) {
            for (CapItemInfo item : group.getCapItemInfos()) {
                if (item.getGroupInheritPathName() == null && item.getGroupInheritPathId() != null) {
                    List<String> names = new ArrayList<>();
                    for (String groupId : item.getGroupInheritPathId().split("-")) {
                        DynamicObject g = groupId.isEmpty() ? null : groupHelper.queryOne("name", Long.valueOf(groupId));
                        if (g != null) {
                            names.add(g.getString("name"));
                        }
                    }
                    item.setGroupInheritPathName(String.join("\n", names));
                }
            }
        }
        parameter.setCustomParam("quaStdRankEntryConfig", SerializationUtils.serializeToBase64(config));
        parameter.setStatus(OperationStatus.VIEW);
        if (showType == ShowType.InContainer) {
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("rankconfigflex");
        } else {
            parameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        view.showForm(parameter);
    }

    /**
     * The standard with the id (for a business object id: the record that holds its current version, sourcevid), or
     * null.
     */
    public DynamicObject queryById(String fields, Long id) {
        return STANDARD.queryOne(fields, id);
    }

    /**
     * The capability items one level of a standard asks for (its qualicaprankentry rows of the grade levelId): their
     * ids under "itemIds" and the ids of the item grades asked for under "itemGradeIds"; null when the standard is
     * unknown or asks nothing at that level.
     */
    public Map<String, Set<Long>> queryItemIds(Long standId, Long levelId) {
        DynamicObject standard = quaryQualiById(standId);
        if (standard == null || levelId == null) {
            return null;
        }
        Set<Long> itemIds = new LinkedHashSet<>();
        Set<Long> itemGradeIds = new LinkedHashSet<>();
        for (DynamicObject row : standard.getDynamicObjectCollection("qualicaprankentry")) {
            if (row.getLong("gradeid") == levelId) {
                itemIds.add(row.getLong("itemid"));
                if (row.getLong("itemgradeid") != 0L) {
                    itemGradeIds.add(row.getLong("itemgradeid"));
                }
            }
        }
        if (itemIds.isEmpty()) {
            return null;
        }
        Map<String, Set<Long>> ids = new HashMap<>(2);
        ids.put("itemIds", itemIds);
        ids.put("itemGradeIds", itemGradeIds);
        return ids;
    }
}
