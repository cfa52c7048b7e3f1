package kd.tdc.caqm.formplugin.web.qualification;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;

import org.apache.commons.lang3.StringUtils;

public class QualiStandardEditPlugin extends AbstractFormPlugin implements SearchEnterListener, TreeNodeCheckListener, BeforeF7SelectListener,
        QualiStandardConstants {

    private final QualificationApplicationService qualificationApplicationService = (QualificationApplicationService) ServiceFactory
            .getService(QualificationApplicationService.class);

    private CapItemInfo convertCapRankEntryRowToCapItemInfo(Map<Long, DynamicObject> groupIdIdentityMap,
                                                            CapGroupInfo newCapGroup,
                                                            DynamicObject row) {
        //是否自评行列
        boolean isSelfAssess = row.getBoolean("isselfassess");
        //是否评审行列
        boolean isExaminerAssess = row.getBoolean("isexaminerassess");
        // These flags are set on the shared group object, so each converted row overwrites the
        // values from the previous one.
        newCapGroup.setSelfAssess(isSelfAssess);
        newCapGroup.setExaminerAssess(isExaminerAssess);

        // Extension field definitions are read from the page cache, where they must already be
        // stored as JSON.
        String groupFieldValue = getPageCache().get("groupExtendJson");
        newCapGroup.setGroupMap(QuaStandardFormService.getExtendValueFromDyObj(groupFieldValue, row));

        long capItemId = row.getLong("itemid");
        long itemGradeId = row.getLong("itemgradeid");
        String groupInheritPathId = row.getString("groupinheritpath");
        StringBuilder nameBuilder = new StringBuilder();
        // groupinheritpath holds root-first ids joined by "-". Each id must be present in
        // groupIdIdentityMap. Names are joined by newlines with none at the end, e.g. "10-20"
        // gives "A\nB".
        String[] groupIds = groupInheritPathId.split("-");
        for (int i = 0; i < groupIds.length; i++) {
            DynamicObject groupDynObj = groupIdIdentityMap.get(Long.valueOf(groupIds[i]));
            String groupName = HRDyObjectPropUtil.getName(groupDynObj);
            nameBuilder.append(groupName);
            if (i != groupIds.length - 1) {
                nameBuilder.append("\n");
            }
        }
        CapItemInfo capItemInfo = new CapItemInfo(capItemId, itemGradeId, groupInheritPathId, nameBuilder.toString());

        String itemFieldValue = getPageCache().get("itemExtendJson");
        capItemInfo.setItemMap(QuaStandardFormService.getExtendValueFromDyObj(itemFieldValue, row));
        return capItemInfo;
    }

    private List<CapGroupInfo> getAllLevelOneGroup() {
        Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup", "id,name,parentdim", null);
        // If two cached groups share an id, the later one is kept.
        Map<Long, DynamicObject> idMap = allCapacityGroupMap.values().stream().collect(Collectors.toMap(group -> group.getLong("id"), Function.identity(), (v1, v2) -> v2));
        Map<Long, DynamicObject> idParentMap = new HashMap<>(allCapacityGroupMap.size());
        for (DynamicObject group : allCapacityGroupMap.values()) {
            idParentMap.put(group.getLong("id"), group.getDynamicObject("parentdim"));
        }
        List<CapGroupInfo> list = new ArrayList<>();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String pageStatus = getView().getPageCache().get("pageStatus");
        // In view and modify status the roots come from the saved choosedgroup field. Otherwise
        // they are derived from the items in the storage info.
        if ("view".equals(pageStatus) || "modify".equals(pageStatus)) {
            DynamicObjectCollection capRankEntry = dataEntity.getDynamicObjectCollection("qualicaprankentry");
            Set<Long> chooseGroupIdSet = capRankEntry.stream().map(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("rootgroup")))
                    .collect(Collectors.toSet());
            DynamicObjectCollection allGroup = getModel().getDataEntity(true).getDynamicObjectCollection("choosedgroup");
            for (DynamicObject row : allGroup) {
                Long rootGroupId = HRDyObjectPropUtil.getId(row.getDynamicObject("fbasedataid"));
                CapGroupInfo capGroupInfo = new CapGroupInfo();
                capGroupInfo.setCheck(chooseGroupIdSet.contains(rootGroupId));
                capGroupInfo.setCapacityGroupId(rootGroupId);
                list.add(capGroupInfo);
            }
        } else {
            List<DynamicObject> storageInfo = getStorageInfo();
            Set<Long> capItemIdSet = storageInfo.stream()
                    .flatMap(sto -> sto.getDynamicObjectCollection("entryentity").stream())
                    .map(row -> row.getLong("capitem.id"))
                    .collect(Collectors.toSet());

            // The collected item ids are handed to the service before those items are loaded
            // below.
            qualificationApplicationService.setCapItemId(getModel().getDataEntity(true), capItemIdSet);

            Map<Object, DynamicObject> capacityItemMap = BusinessDataServiceHelper.loadFromCache(capItemIdSet.toArray(), "hbss_capacityitem");
            Set<Long> groupIdSet = capacityItemMap.values().stream().map(capItem -> capItem.getLong("group.id")).collect(Collectors.toSet());

            //优先取页面缓存中已勾选的一级能力组
            Set<Long> chooseGroupIdSet = null;
            // Selections cached earlier in this page session take priority. The saved
            // qualicaprankentry rows are read only when nothing is cached.
            String selectedRootGroupCacheStr = getPageCache().get("selectedRootGroupIds");
            if (HRStringUtils.isNotEmpty(selectedRootGroupCacheStr)) {
                chooseGroupIdSet = SerializationUtils.deSerializeFromBase64(selectedRootGroupCacheStr);
            }
            if (chooseGroupIdSet == null) {
                DynamicObjectCollection capRankEntry = dataEntity.getDynamicObjectCollection("qualicaprankentry");
                chooseGroupIdSet = capRankEntry.stream().map(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("rootgroup")))
                        .collect(Collectors.toSet());
            }
            // 标记为"1"时一级能力组全部打勾
            String loadChooseAllRootGroupFlex = getPageCache().get("loadChooseAllRootGroupCardEntryFlex");
            for (Long groupId : groupIdSet) {
                // Items without a group report a null or 0 id and produce no root group row.
                if (groupId == null || groupId == 0L) {
                    continue;
                }
                CapGroupInfo rootGroup = getRootGroup(groupId, idMap, idParentMap);
                // Flag "1" checks every root regardless of earlier choices. Otherwise a root is
                // checked only if it was chosen before.
                boolean isCheck = "1".equals(loadChooseAllRootGroupFlex) ? true : chooseGroupIdSet.contains(rootGroup.getCapacityGroupId());
                rootGroup.setCheck(isCheck);
                list.add(rootGroup);
            }
        }
        // Sorting by id and then collecting into a LinkedHashMap keeps only the first entry per
        // root group and fixes the row order to ascending id. Several items usually share one
        // root, so duplicates are expected here.
        Map<Long, CapGroupInfo> capGroupInfoMap = list.stream().sorted(Comparator.comparing(CapGroupInfo::getCapacityGroupId)).collect(Collectors.toMap(CapGroupInfo::getCapacityGroupId, Function.identity(), (v1, v2) -> v1, LinkedHashMap::new));
        Map<String, String> groupInheritPathInfoMap = new HashMap<>(capGroupInfoMap.size());
        for (CapGroupInfo capGroupInfo : capGroupInfoMap.values()) {
            Long capacityGroupId = capGroupInfo.getCapacityGroupId();
            // This is a HashSet, so the joined path does not follow discovery order. It lists the
            // root plus every descendant, e.g. root 10 with children 11 and 12 gives some ordering
            // of "10-11-12".
            Set<Long> allGroupsUnderRootGroup = Sets.newHashSet(capacityGroupId);
            getAllGroupsUnderRootGroup(capacityGroupId, allCapacityGroupMap.values(), allGroupsUnderRootGroup);
            groupInheritPathInfoMap.put(capacityGroupId.toString(), StringUtils.join(allGroupsUnderRootGroup, "-"));
        }
        // The map is keyed by the root id as a string and replaced on every call, so readers only
        // ever see the latest set of roots.
        getPageCache().put("groupInheritPathInfoMap", SerializationUtils.serializeToBase64(groupInheritPathInfoMap));
        return new ArrayList<>(capGroupInfoMap.values());
    }

    /**
     * 递归收集能力组下的所有下级能力组
     */
    private void getAllGroupsUnderRootGroup(Long capacityGroupId, Collection<DynamicObject> allGroups,
                                            Set<Long> allGroupsUnderRootGroup) {
        List<Long> subGroups = new ArrayList<>();
        for (DynamicObject group : allGroups) {
            long groupId = group.getLong("id");
            if (capacityGroupId.longValue() == HRDyObjectPropUtil.getId(group.getDynamicObject("parentdim"))) {
                subGroups.add(groupId);
            }
        }
        // Leaves end the recursion. Termination relies on the parentdim links forming a tree.
        if (subGroups.isEmpty()) {
            return;
        }
        allGroupsUnderRootGroup.addAll(subGroups);
        for (Long subGroupId : subGroups) {
            getAllGroupsUnderRootGroup(subGroupId, allGroups, allGroupsUnderRootGroup);
        }
    }

    /**
     * Follows parentdim upward until a group with no parent is reached, and returns only that top
     * group's id. The parentdim links must end at a top group for this to terminate.
     */
    private CapGroupInfo getRootGroup(Long groupId, Map<Long, DynamicObject> idMap,
                                      Map<Long, DynamicObject> idParentMap) {
        DynamicObject current = idMap.get(groupId);
        DynamicObject parent = idParentMap.get(groupId);
        if (parent == null) {
            CapGroupInfo capGroupInfo = new CapGroupInfo();
            capGroupInfo.setCapacityGroupId(current.getLong("id"));
            return capGroupInfo;
        } else {
            return getRootGroup(parent.getLong("id"), idMap, idParentMap);
        }
    }

    private Map<Long, CapItemInfo> getGroupInheritPathInfoMap(Map<Object, DynamicObject> capacityItemMap,
                                                              Map<Long, DynamicObject> idMap,
                                                              Map<Long, DynamicObject> idParentMap) {
        Map<Long, CapItemInfo> resultMap = new HashMap<>(capacityItemMap.size());
        for (Map.Entry<Object, DynamicObject> entrySet : capacityItemMap.entrySet()) {
            Object capacityItemId = entrySet.getKey();
            DynamicObject capItem = entrySet.getValue();
            long groupId = capItem.getLong("group.id");
            List<String> idPaths = new ArrayList<>();
            List<String> namePaths = new ArrayList<>();
            getGroupInheritPathInfo(groupId, idMap, idParentMap, idPaths, namePaths);
            String idPath = getInheritPathTxt(idPaths, "-");
            String namePath = getInheritPathTxt(namePaths, "\n");
            // The grade id is left null because only the group path is known here.
            CapItemInfo capItemInfo = new CapItemInfo((Long) capacityItemId, null, idPath, namePath);
            resultMap.put((Long) capacityItemId, capItemInfo);
        }
        return resultMap;
    }

    /**
     * Ids are collected from the given group up to the root, so the list runs leaf first. A name
     * is added only for groups found in idMap, so the name list can be shorter than the id list.
     */
    private void getGroupInheritPathInfo(Long groupId, Map<Long, DynamicObject> idMap,
                                         Map<Long, DynamicObject> idParentMap, List<String> idPaths,
                                         List<String> namePaths) {
        DynamicObject current = idMap.get(groupId);
        idPaths.add(groupId.toString());
        if (current != null) {
            namePaths.add(current.getString("name"));
        }
        DynamicObject parent = idParentMap.get(groupId);
        if (parent == null) {
            return;
        }
        getGroupInheritPathInfo(parent.getLong("id"), idMap, idParentMap, idPaths, namePaths);
    }

    /**
     * Reverses the leaf-first list into root-first text with no trailing separator, e.g.
     * ["30","20","10"] with "-" gives "10-20-30".
     */
    private String getInheritPathTxt(List<String> paths, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = paths.size() - 1; i >= 0; i--) {
            if (i == 0) {
                sb.append(paths.get(i));
            } else {
                sb.append(paths.get(i)).append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * 任职资格标准一级能力组多选控件初始化
     */
    private void initRootGroupCheckFlex(List<CapGroupInfo> allLevelOneGroup) {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject rankScheme = dataEntity.getDynamicObject("rankscheme");
        DynamicObject lowRank = dataEntity.getDynamicObject("lowestrankcombo");
        DynamicObject highRank = dataEntity.getDynamicObject("highstrankcombo");
        //有系列有最高最低时才有数据
        boolean visible = rankScheme != null && lowRank != null && highRank != null;
        // Without a rank scheme and both rank bounds, the panel is hidden and the existing rows
        // and cached selection stay untouched.
        if (!visible) {
            getView().setVisible(Boolean.FALSE, "levelonegroupflex");
            return;
        }
        // An empty list leaves the previous rows, the cache and panel visibility unchanged.
        if (allLevelOneGroup.isEmpty()) {
            return;
        }
        Set<Long> selectedRootGroupIdSet = new HashSet<>(allLevelOneGroup.size());
        getModel().deleteEntryData("levelonegroupentryentity");
        // One row is created per group, so indexArr[i] corresponds to allLevelOneGroup.get(i).
        int[] indexArr = getModel().batchCreateNewEntryRow("levelonegroupentryentity", allLevelOneGroup.size());
        for (int i = 0; i < indexArr.length; i++) {
            CapGroupInfo capGroupInfo = allLevelOneGroup.get(i);
            Long capacityGroupId = capGroupInfo.getCapacityGroupId();
            Boolean isCheck = capGroupInfo.isCheck();
            //记录勾选的一级能力组
            if (isCheck) {
                selectedRootGroupIdSet.add(capacityGroupId);
            }
            getModel().setValue("levelonegroup", capacityGroupId, indexArr[i]);
            getModel().setValue("levelonegroupischeck", isCheck, indexArr[i]);
        }
        getView().updateView("levelonegroupentryentity");
        //保存勾选的根能力组
        getPageCache().put("selectedRootGroupIds", SerializationUtils.serializeToBase64(selectedRootGroupIdSet));
        //全选标记只生效一次
        String firstLoadRootGroupFlex = getPageCache().get("loadChooseAllRootGroupCardEntryFlex");
        // Resetting the flag means later reloads respect the cached selection instead of checking
        // every root again.
        if ("1".equals(firstLoadRootGroupFlex)) {
            getPageCache().put("loadChooseAllRootGroupCardEntryFlex", "0");
        }

        getView().setVisible(Boolean.TRUE, "levelonegroupflex");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) (args.getSource());
        String operateKey = formOperate.getOperateKey();
        if ("insertdata_his".equals(operateKey)) {
        }
        //保存时将岗位序列、族、类分录行标记为业务变更
        if ("save".equals(operateKey) || isConfireChangeBtn(operateKey)) {
            setBizChange(getModel().getEntryEntity("qualijobseqentity"));
            setBizChange(getModel().getEntryEntity("qualijobfamilyentity"));
            setBizChange(getModel().getEntryEntity("qualijobclassentity"));
        }
    }

    private void setBizChange(DynamicObjectCollection entryEntity) {
        entryEntity.stream().forEach(d -> {
            d.getDataEntityState().setBizChanged(true);
            d.getDataEntityState().setBizChangeFlags(new long[]{1L});
        });
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        // Controls whose key starts with "tabpageap" get a TabPage built on request and bound to
        // this view.
        if (controlKey.startsWith("tabpageap")) {
            TabPage tabPage = new TabPage();
            tabPage.setId(controlKey);
            tabPage.setKey(controlKey);
            tabPage.setView(this.getView());
            e.setControl(tabPage);
        }
    }

}
