package kd.tdc.caqm.formplugin.web.qualification;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HbssApplicationService;
import kd.tdc.caqm.bussiness.application.service.RankSchemeApplicationService;
import kd.tdc.caqm.bussiness.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * Edit-page plugin for a qualification standard. The change checks record changed assess forms,
 * groups and items in the page cache. The cleaning methods then read those ids once, clear the
 * key, and remove or reset the rows and child views that still point at them.
 */
public class QualiStandardEditPlugin extends AbstractFormPlugin
    implements SearchEnterListener, TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {

    private final RankSchemeApplicationService rankSchemeApplicationService = (RankSchemeApplicationService) ServiceFactory.getService(RankSchemeApplicationService.class);
    private final QuaStandardFormService quaStandardFormService = (QuaStandardFormService) ServiceFactory.getService(QuaStandardFormService.class);
    /**
     * 清理已变化的考核表
     */
    private void assessFormCleaning() {
        IPageCache pageCache = getPageCache();
        String assessFormChangeIdsStr = pageCache.get("assessFormChangeIds");
        Set<Long> changedAssessFormHisIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(assessFormChangeIdsStr);
        if (CollectionUtils.isEmpty(changedAssessFormHisIds)) {
            return;
        }
        // The key is cleared before any rows are touched, so a later pass does not clean the same
        // change set again.
        pageCache.put("assessFormChangeIds", null);

        // Row indexes are collected first and deleted in one call, because deleting inside the
        // loop would shift the indexes of the rows still to be checked.
        List<Integer> shouldRemoveRowIndexList = new ArrayList<>();
        DynamicObjectCollection requireEntry = this.getModel().getEntryEntity("qualirequireentity");
        for (int i = 0; i < requireEntry.size(); i++) {
            DynamicObject row = requireEntry.get(i);
            long assessFormVid = HRDyObjectPropUtil.getId(row.getDynamicObject("assessform"));
            if (changedAssessFormHisIds.contains(assessFormVid)) {
                shouldRemoveRowIndexList.add(i);
            }
        }
        if(!shouldRemoveRowIndexList.isEmpty()) {
            this.getModel().deleteEntryRows("qualirequireentity", shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
        }
        Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
        if (selectedQuaRankIds.isEmpty()) {
            return;
        }

        for (Long quaRankEntryId : selectedQuaRankIds) {
            // Each selected rank keeps its config tab page id under "rankConfigPage-<rank entry
            // id>". A rank whose tab is not open is skipped.
            String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
            if (!getView().existView(pageId)) {
                continue;
            }
            IFormView tabPageView = getView().getView(pageId);
            if (tabPageView == null) {
                continue;
            }
            IDataModel tabPageModel = tabPageView.getModel();
            DynamicObject assessForm = (DynamicObject) tabPageModel.getValue("assessform");
            if (assessForm == null) {
                continue;
            }
            long assessFormVid = HRDyObjectPropUtil.getId(assessForm);
            if (changedAssessFormHisIds.contains(assessFormVid)) {
                tabPageModel.setValue("assessform", null);
                // The child view was changed from this view, so its update has to be pushed to the
                // client explicitly.
                getView().sendFormAction(tabPageView);
            }
        }
    }

    /**
     * 清理已变化的分组
     */
    private void groupCleaning() {
        IPageCache pageCache = getPageCache();
        String changedGroupIdStr = pageCache.get("groupChangeIds");
        if (StringUtils.isEmpty(changedGroupIdStr)) {
            return;
        }
        Set<Long> changedGroupIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(changedGroupIdStr);
        if (CollectionUtils.isEmpty(changedGroupIds)) {
            return;
        }
        pageCache.put("groupChangeIds", null);

        DynamicObjectCollection chooseGroups = this.getModel().getDataEntity().getDynamicObjectCollection("choosedgroup");
        // Keeps the ids of selected groups that did not change. For example, with groups {1, 2, 3}
        // selected and {2} changed, the field is reset to {1, 3}.
        List<Long> noChangeGroupIds = chooseGroups.stream()
            .map(d -> HRDyObjectPropUtil.getId(d.getDynamicObject("fbasedataid")))
            .filter(groupId -> !changedGroupIds.contains(groupId))
            .collect(Collectors.toList());
        // setValue replaces the whole multi-select value with the remaining ids.
        this.getModel().setValue("choosedgroup", noChangeGroupIds.toArray());
        List<Integer> shouldRemoveRowIndexList = new ArrayList<>();
        DynamicObjectCollection capRankEntry = this.getModel().getDataEntity().getDynamicObjectCollection("qualicaprankentry");
        for (int i = 0; i < capRankEntry.size(); i++) {
            DynamicObject row = capRankEntry.get(i);
            Long groupId = row.getLong("rootgroup.id");
            if (changedGroupIds.contains(groupId)) {
                shouldRemoveRowIndexList.add(i);
            }
        }
        if(!shouldRemoveRowIndexList.isEmpty()) {
            this.getModel().deleteEntryRows("qualicaprankentry", shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
        }
        DynamicObjectCollection rootGroupCardEntry = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("levelonegroupentryentity");
        for (int i = 0; i < rootGroupCardEntry.size(); i++) {
            Long groupId = HRDyObjectPropUtil.getId(rootGroupCardEntry.get(i).getDynamicObject("levelonegroup"));
            if (changedGroupIds.contains(groupId)) {
                // Changed root group cards stay in the entry but are unchecked rather than
                // deleted.
                this.getModel().setValue("levelonegroupischeck", false, i);
            }
        }
        // Rebuilt after the rows and selections are cleaned, so the rank and group layout reflects
        // only the groups that remain.
        initRankAndGroupData();
    }

    /**
     * 清理已变化的岗位
     */
    private void itemCleaning() {
        IPageCache pageCache = getPageCache();
        String changedItemIdStr = pageCache.get("itemChangeIds");
        if (HRStringUtils.isEmpty(changedItemIdStr)) {
            return;
        }
        Set<Long> changedItemHisIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(changedItemIdStr);
        if (CollectionUtils.isEmpty(changedItemHisIds)) {
            return;
        }
        pageCache.put("itemChangeIds", null);
        //缓存的edit页面的岗位数据
        String capItemsStr = pageCache.get("capItemsInCapStorage");
        if(HRStringUtils.isNotEmpty(capItemsStr)) {
            Set<Long> capItems = (Set<Long>)SerializationUtils.deSerializeFromBase64(capItemsStr);
            //删除无用的岗位
            capItems.removeAll(changedItemHisIds);
            //从hbss_capacityitem中获取岗位的sourcevid
            Map<Object, DynamicObject> verMap = BusinessDataServiceHelper.loadFromCache("hbss_capacityitem",
                "id,boid", new QFilter[] { new QFilter("id", "in", changedItemHisIds) });
            List<Long> boIds = verMap.values().stream().map(item->item.getLong("boid")).collect(Collectors.toList());
            Map<Object, DynamicObject> boMap = BusinessDataServiceHelper.loadFromCache("hbss_capacityitem",
                "id,sourcevid", new QFilter[] { new QFilter("id", "in", boIds) });
            //岗位sourcevid
            Set<Long> itemNewVIds = boMap.values().stream().map(capItem -> capItem.getLong("sourcevid")).collect(Collectors.toSet());
            // The set is changed in place and written back, so the cache holds the updated item
            // ids.
            capItems.addAll(itemNewVIds);
            pageCache.put("capItemsInCapStorage", SerializationUtils.serializeToBase64(capItems));
            //缓存这些岗位的层级关系
            cacheItemGroupInheritPathInfo(capItems);
        }

        List<Integer> shouldRemoveRowIndexList = new ArrayList<>();
        DynamicObjectCollection capRankEntry = this.getModel().getEntryEntity("qualicaprankentry");
        for (int i = 0; i < capRankEntry.size(); i++) {
            DynamicObject row = capRankEntry.get(i);
            long itemId = row.getLong("itemid");
            if (changedItemHisIds.contains(itemId)) {
                shouldRemoveRowIndexList.add(i);
            }
        }
        if(!shouldRemoveRowIndexList.isEmpty()) {
            this.getModel().deleteEntryRows("qualicaprankentry", shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
        }
        Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
        if (selectedQuaRankIds.isEmpty()) {
            return;
        }
        List<Long> allRootGroups = getRootGroups(true);
        for (Long quaRankEntryId : selectedQuaRankIds) {
            String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
            if (!getView().existView(pageId)) {
                continue;
            }
            for (Long rootGroupId : allRootGroups) {
                // Child flex views are cached per rank and root group. For example, rank entry 7
                // under root group 3 uses the key "quastdrankcapitem-7-3".
                String pageIdCacheKey = String.format("quastdrankcapitem-%s-%s", quaRankEntryId, rootGroupId);
                IFormView rankGroupFlexView = getView().getView(pageCache.get(pageIdCacheKey));
                if (rankGroupFlexView == null) {
                    continue;
                }
                DynamicObject rankGroupModel = rankGroupFlexView.getModel().getDataEntity(true);
                DynamicObjectCollection capItemRankItems = rankGroupModel.getDynamicObjectCollection("entryentity");
                // The index list is reused, so it is emptied before each child view is scanned.
                shouldRemoveRowIndexList.clear();
                for (int i = 0; i < capItemRankItems.size(); i++) {
                    DynamicObject capItemRankItem = capItemRankItems.get(i);
                    long itemId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capacityitem"));
                    if (changedItemHisIds.contains(itemId)) {
                        shouldRemoveRowIndexList.add(i);
                    }
                }
                if (!shouldRemoveRowIndexList.isEmpty()) {
                    rankGroupFlexView.getModel().deleteEntryRows("entryentity", shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
                    // Runs after the deletion so the empty tip shows when a view has no rows left.
                    quaStandardFormService.setEmptyTipsFlexVisible(rankGroupFlexView);
                    getView().sendFormAction(rankGroupFlexView);
                }
            }
        }
        //刷新层级选择flex
        String refreshFlag = getView().getPageCache().get("needreflevelonegroupflex");
        // The refresh flag is cleared after use, so the group flex is rebuilt only once per flag.
        if(HRStringUtils.isNotEmpty(refreshFlag)&& "true".equals(refreshFlag)) {
            initRankAndGroupData();
            getView().getPageCache().put("needreflevelonegroupflex",null);
        }
    }

    /**
     * 判断职等方案有无改变
     */
    private boolean qualiRankIsChange(){
        //编辑页面的数据
        DynamicObject hisRankScheme = this.getModel().getDataEntity().getDynamicObject("rankscheme");
        // The form holds the id of the scheme version it was saved with. The scheme changed when
        // the bo record's current sourcevid no longer equals that id. A null rankscheme is not
        // handled here, so it must be set before this call.
        Long hisFid = hisRankScheme.getLong("id");
        Long boid = hisRankScheme.getLong("boid");
        //数据库中的数据
        DynamicObject curRankScheme = rankSchemeApplicationService.queryById("id,sourcevid,boid",boid);
        Long curVid = curRankScheme.getLong("sourcevid");
        if(hisFid.equals(curVid)){
            return false;
        }
        return true;
    }

    /**
     * 判断岗位有无改变
     */
    private boolean itemIsChange(){
        DynamicObjectCollection rankEntryRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("qualicaprankentry");
        if (CollectionUtils.isEmpty(rankEntryRows)) {
            return false;
        }
        //编辑页面的sourcevid
        List<Long> sourceVIds = rankEntryRows.stream()
                .map(row -> row.getLong("itemid"))
                .collect(Collectors.toList());
        //数据库中的岗位版本sourcevid
        Set<Long> itemChangeIds = getChangedIds(sourceVIds,"hbss_capacityitem");
        if (itemChangeIds.isEmpty()) {
            return false;
        }
        //更新岗位数据缓存
        getView().getPageCache().put("itemChangeIds",SerializationUtils.serializeToBase64(itemChangeIds));
        return true;
    }

    /**
     * 判断岗位有无改变
     */
    private boolean itemIsChangeByEntry(){
        DynamicObjectCollection rankEntryRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("qualicaprankentry");
        if (CollectionUtils.isEmpty(rankEntryRows)) {
            return false;
        }
        //编辑页面的sourcevid
        List<Long> sourceVIds = rankEntryRows.stream()
                .map(row -> row.getLong("itemid"))
                .collect(Collectors.toList());
        //数据库中的岗位版本sourcevid
        Set<Long> itemChangeIds = getChangedIds(sourceVIds,"hbss_capacityitem");
        if (itemChangeIds.isEmpty()) {
            return false;
        }
        //更新岗位数据缓存
        getView().getPageCache().put("itemChangeIds",SerializationUtils.serializeToBase64(itemChangeIds));
        return true;
    }

    /**
     * 判断岗位组有无改变
     */
    private boolean groupIsChangeByEntry(){
        Map<Long, Set<Long>> currentRootAndOtherGroupIdMap = currentRootGroupIdAndOtherGroupIdsRelation();
        if (HRMapUtils.isEmpty(currentRootAndOtherGroupIdMap)) {
            return false;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection capRankEntry = dataEntity.getDynamicObjectCollection("qualicaprankentry");
        if (HRCollUtil.isEmpty(capRankEntry)) {
            return false;
        }
        //找出发生变化的group
        Set<Long> groupChangeSet = new HashSet<>(capRankEntry.size());
        // A root group counts as changed when it is no longer a key of the current root-group map.
        List<Long> odlGroupIdList = capRankEntry.stream().map(d -> d.getLong("rootgroup.id")).collect(Collectors.toList());
        for (Long oldGroupId : odlGroupIdList) {
            if (currentRootAndOtherGroupIdMap.get(oldGroupId) == null) {
                groupChangeSet.add(oldGroupId);
            }
        }
        //岗位和职位归属的一级分组对应关系
        Map<Long, Long> oldItemIdGroupIdMap = capRankEntry.stream()
            .filter(obj -> !groupChangeSet.contains(HRDyObjectPropUtil.getId(obj.getDynamicObject("rootgroup"))))
            .collect(Collectors.toMap(k -> k.getLong("itemid"),
                v -> HRDyObjectPropUtil.getId(v.getDynamicObject("rootgroup")),
                (k1, k2) -> k1));

        //计算发生变化的岗位
        Set<Long> itemChangeSet = itemGroupLevelChange(currentRootAndOtherGroupIdMap, oldItemIdGroupIdMap);

        // The cache is written, and true returned, only when at least one group or item changed.
        if(groupChangeSet.isEmpty() && itemChangeSet.isEmpty()){
            return false;
        }
        cacheChangeGroupIds(groupChangeSet,itemChangeSet);
        return true;
    }

    /**
     * 保存岗位和分组变化后的岗位id
     */
    private void cacheChangeGroupIds(Set<Long> groupChangeSet, Set<Long> itemChangeSet) {
        IPageCache pageCache = getView().getPageCache();
        if(!groupChangeSet.isEmpty()){
            // groupChangeIds is overwritten. itemChangeIds is merged with any ids already
            // recorded, so ids from the item version check survive.
            pageCache.put("groupChangeIds", SerializationUtils.serializeToBase64(groupChangeSet));
        }
        if(!itemChangeSet.isEmpty()){
            // Group-derived item ids are also kept under their own key, apart from the merged set.
            getView().getPageCache().put("itemGroupChangeIds",SerializationUtils.serializeToBase64(itemChangeSet));
            String itemIdsStr = pageCache.get("itemChangeIds");
            if(HRStringUtils.isEmpty(itemIdsStr)) {
                getView().getPageCache().put("itemChangeIds", SerializationUtils.serializeToBase64(itemChangeSet));
            } else {
                Set<Long> changedItemHisIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(itemIdsStr);
                changedItemHisIds.addAll(itemChangeSet);
                getView().getPageCache().put("itemChangeIds", SerializationUtils.serializeToBase64(changedItemHisIds));
            }
        }
    }

    /**
     * 判断岗位组有无改变
     */
    private boolean groupIsChangeByView(){
        // 最新的分组体系
        Map<Long, Set<Long>> currentRootAndOtherGroupIdMap = currentRootGroupIdAndOtherGroupIdsRelation();
        if (HRMapUtils.isEmpty(currentRootAndOtherGroupIdMap)) {
            return false;
        }
        // 找出发生变化的group
        List<Long> odlGroupIdList = getRootGroups(true);
        if (HRCollUtil.isEmpty(odlGroupIdList)) {
            return false;
        }
        Set<Long> groupChangeSet = new HashSet<>(odlGroupIdList.size());
        for (Long oldGroupId : odlGroupIdList) {
            if (currentRootAndOtherGroupIdMap.get(oldGroupId) == null) {
                groupChangeSet.add(oldGroupId);
            }
        }
        //获取分组视图下已有的岗位所在的分组关系 key岗位，value一级分组
        IPageCache pageCache = getPageCache();
        // allItemGroupIds maps item id to root group id for the group view. If it is absent or
        // empty, the method returns false and caches nothing, even when missing root groups were
        // found above.
        String allItemIdsStr = pageCache.get("allItemGroupIds");
        if(HRStringUtils.isEmpty(allItemIdsStr)) {
            return false;
        }
        Map<Long, Long> itemAndGroupViewMap = (Map<Long, Long>)SerializationUtils.deSerializeFromBase64(allItemIdsStr);
        if(HRMapUtils.isEmpty(itemAndGroupViewMap)) {
            return false;
        }
        //剔除已经在groupChangeSet的分组
        Map<Long,Long> subItemAndGroupViewMap = new HashMap<>(itemAndGroupViewMap.size());
        // Items whose root group is already in groupChangeSet are skipped, because the group
        // change already covers them.
        for(Map.Entry<Long,Long> entry : itemAndGroupViewMap.entrySet()) {
            if(groupChangeSet.contains(entry.getValue())) {
                continue;
            }
            subItemAndGroupViewMap.put(entry.getKey(), entry.getValue());
        }

        Set<Long> itemChangeSet = itemGroupLevelChange(currentRootAndOtherGroupIdMap, subItemAndGroupViewMap);
        if(groupChangeSet.isEmpty() && itemChangeSet.isEmpty()){
            return false;
        }
        cacheChangeGroupIds(groupChangeSet,itemChangeSet);
        return true;
    }

    /**
     * 计算岗位组变化对岗位的影响
     * @param currentRootAndOtherGroupIdMap 最新的分组体系
     * @param oldItemIdGroupIdMap 岗位和职位归属的一级分组对应关系
     * @return 一级分组发生变化的岗位
     */
    private Set<Long> itemGroupLevelChange(Map<Long, Set<Long>> currentRootAndOtherGroupIdMap,
                                           Map<Long, Long> oldItemIdGroupIdMap) {
        //计算发生变化的岗位
        Set<Long> itemChangeSet = new HashSet<>(16);
        if (HRMapUtils.isEmpty(oldItemIdGroupIdMap)) {
            return itemChangeSet;
        }
        // 查询岗位
        HbssApplicationService hbssApplicationService = new HbssApplicationService();
        DynamicObject[] itemObjs = hbssApplicationService.queryItemMsg("id,group", oldItemIdGroupIdMap.keySet());
        if (HRArrayUtils.isNotEmpty(itemObjs)) {
            Map<Long, Long> itemGourpMap = Arrays.stream(itemObjs)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("group.id"), (k1, k2) -> k1));

            for (Map.Entry<Long, Long> oldItemEntry : oldItemIdGroupIdMap.entrySet()) {
                //旧的分组
                Long oldRootGroupId = oldItemEntry.getValue();
                //岗位现在所在的分组
                Long groupId = itemGourpMap.get(oldItemEntry.getKey());
                if (groupId == null || groupId == 0) {
                    continue;
                }
                Long newRootGroupId = null;
                // The roots are scanned in map order, and the first root whose set contains the
                // group is taken.
                for (Map.Entry<Long, Set<Long>> entry : currentRootAndOtherGroupIdMap.entrySet()) {
                    if (entry.getValue().contains(groupId)) {
                        newRootGroupId = entry.getKey();
                        break;
                    }
                }
                if (newRootGroupId != null && !newRootGroupId.equals(oldRootGroupId)) {
                    itemChangeSet.add(oldItemEntry.getKey());
                }
            }
        }
        return itemChangeSet;
    }
}
