package kd.tdc.caqm.bussiness.formservice.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.tdc.caqm.bussiness.domain.qualification.QualiStandardDomainService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;

/**
 * Reads the capability items of a standard's rank for the certification forms and builds their panels.
 */
public class CerStandardInfoService {

    private CerStandardInfoService() {
    }

    /**
     * The capability items of a rank of the standard (qualicaprankentry rows of the grade) that carry the flag
     * (isselfassess or isexaminerassess), grouped by root group in the order of the rows. Each item has its row id,
     * the group path (ids joined by "-", names by "/") and its name, number and definition in the item map.
     */
    public static List<CapGroupInfo> queryQualiCapRankEntry(Long standId, Long levelId, String flagField) {
        DynamicObject standard = standId == null ? null : new QualiStandardDomainService().loadById(standId);
        Map<Long, CapGroupInfo> groups = new LinkedHashMap<>();
        if (standard == null) {
            return new ArrayList<>();
        }
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("hbss_capacitygroup");
        HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("hbss_capacityitem");
        for (DynamicObject row : standard.getDynamicObjectCollection("qualicaprankentry")) {
            if (row.getLong("gradeid") != DynamicObject.toLong(levelId) || !row.getBoolean(flagField)) {
                continue;
            }
            DynamicObject root = row.getDynamicObject("rootgroup");
            long rootId = root == null ? 0L : DynamicObject.toLong(root.getPkValue());
            CapGroupInfo group = groups.computeIfAbsent(rootId, id -> {
                CapGroupInfo g = new CapGroupInfo();
                g.setCapacityGroupId(id);
                g.setCheck(true);
                g.setSelfAssess("isselfassess".equals(flagField));
                g.setExaminerAssess("isexaminerassess".equals(flagField));
                Map<String, Object> groupMap = new HashMap<>(4);
                groupMap.put("id", id);
                groupMap.put("name", root == null ? null : root.getString("name"));
                groupMap.put("number", root == null ? null : root.getString("number"));
                groupMap.put("type", root == null ? null : root.getString("type"));
                g.setGroupMap(groupMap);
                return g;
            });
            String path = row.getString("groupinheritpath");
            List<String> names = new ArrayList<>();
            if (path != null) {
                for (String groupId : path.split("-")) {
                    if (!groupId.isEmpty()) {
                        DynamicObject g = groupHelper.queryOne("name", Long.valueOf(groupId));
                        names.add(g == null ? "" : g.getString("name"));
                    }
                }
            }
            CapItemInfo item = new CapItemInfo(row.getLong("itemid"), row.getLong("id"), path, String.join("/", names));
            DynamicObject itemObj = itemHelper.queryOne("name,number,definition", row.getLong("itemid"));
            if (itemObj != null) {
                item.getItemMap().put("name", itemObj.getString("name"));
                item.getItemMap().put("number", itemObj.getString("number"));
                item.getItemMap().put("definition", itemObj.getString("definition"));
            }
            group.getCapItemInfos().add(item);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * An empty panel with the key that lays its children out as one column, stretched, from the top.
     */
    public static FlexPanelAp newFlexPanelAp(String key) {
        FlexPanelAp panel = new HRFlexPanelAp.Builder(key).setName(key).build();
        panel.setDirection("column");
        panel.setAlignItems("stretch");
        panel.setJustifyContent("flex-start");
        panel.setWrap(false);
        return panel;
    }
}
