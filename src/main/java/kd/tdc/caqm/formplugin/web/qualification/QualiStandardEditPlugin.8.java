package kd.tdc.caqm.formplugin.web.qualification;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.formservice.CaqmEntitySafeValue;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.bo.qualistandard.QuaStdRankEntryConfig;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;

import org.apache.commons.lang3.StringUtils;

public class QualiStandardEditPlugin extends AbstractFormPlugin implements
        SearchEnterListener,
        TreeNodeCheckListener,
        BeforeF7SelectListener,
        QualiStandardConstants {


    private final CaqmFormService formService = (CaqmFormService) ServiceFactory.getService(CaqmFormService.class);

    /**
     * Maps each root capability group (parentdim id 0) to a set holding itself and all its
     * descendants. The map is empty when there are no groups, no roots, or no group has a parent.
     */
    private Map<Long,Set<Long>> currentRootGroupIdAndOtherGroupIdsRelation(){
        Map<Long,Set<Long>> rootIdAndOtherGroupIdMap = new HashMap<>(16);
        Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup", "id,name,parentdim", null);
        if (HRMapUtils.isEmpty(allCapacityGroupMap)){
            return rootIdAndOtherGroupIdMap;
        }
        List<Long> rootIds = allCapacityGroupMap.values().stream().filter(d -> 0L == d.getLong("parentdim.id"))
                .map(d -> d.getLong("id")).collect(Collectors.toList());
        if (HRCollUtil.isEmpty(rootIds)){
            return rootIdAndOtherGroupIdMap;
        }
        Map<Long, List<DynamicObject>> groupListObjs = allCapacityGroupMap.values().stream().filter(d -> 0L != d.getLong("parentdim.id"))
                .collect(Collectors.groupingBy(k -> k.getLong("parentdim.id")));
        if (HRMapUtils.isEmpty(groupListObjs)){
            return rootIdAndOtherGroupIdMap;
        }
        for (Long rootId : rootIds) {
            Set<Long> otherIds = new HashSet<>(8);
            otherIds.add(rootId);
            //递归调用查出所有下级
            currentRootGroupIdAndOtherGroupIdsRelation(groupListObjs,rootId,otherIds);
            rootIdAndOtherGroupIdMap.put(rootId,otherIds);
        }
        return rootIdAndOtherGroupIdMap;
    }

    /**
     * Depth-first walk over the parent-to-children index. The set absorbs duplicates, and
     * recursion stops at id 0 or at a group with no children.
     */
    private void currentRootGroupIdAndOtherGroupIdsRelation(Map<Long, List<DynamicObject>> groupListObjs, Long parentId, Set<Long> otherGroupIdSet){
        if (parentId != 0L && groupListObjs.get(parentId) != null){
            List<Long> otherIdList = groupListObjs.get(parentId).stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            otherGroupIdSet.addAll(otherIdList);
            for (Long id : otherIdList) {
                currentRootGroupIdAndOtherGroupIdsRelation(groupListObjs,id,otherGroupIdSet);
            }
        }else{
            return;
        }
    }

    /**
     * Gathers the capability items shown in every open rank config sub-view. It returns true only
     * when getChangedIds reports some of them as changed, and caches those ids under
     * "itemChangeIds".
     */
    private boolean itemIsChangeByView(){
        IPageCache pageCache = getPageCache();
        Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
        if (selectedQuaRankIds.isEmpty()) {
            return false;
        }
        List<Long> allRootGroups = getRootGroups(true);
        List<Long> allItemVids = new ArrayList<>(16);
        Map<Long,Long> itemAndGroupViewMap = new HashMap<>(16);
        for (Long quaRankEntryId : selectedQuaRankIds) {
            String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
            if (!getView().existView(pageId)) {
                continue;
            }
            for (Long rootGroupId : allRootGroups) {
                // Sub-view key per rank and root group, for example rank 101 and group 5 give
                // "quastdrankcapitem-101-5".
                String pageIdCacheKey = String.format("quastdrankcapitem-%s-%s", quaRankEntryId, rootGroupId);
                IFormView rankGroupFlexView = getView().getView(pageCache.get(pageIdCacheKey));
                if (null == rankGroupFlexView){
                    continue;
                }
                DynamicObject rankGroupModel = rankGroupFlexView.getModel().getDataEntity(true);
                DynamicObjectCollection capItemRankItems = rankGroupModel.getDynamicObjectCollection("entryentity");
                for (int i = 0; i <   capItemRankItems.size(); i++) {
                    DynamicObject capItemRankItem = capItemRankItems.get(i);
                    long itemId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capacityitem"));
                    allItemVids.add(itemId);
                    itemAndGroupViewMap.put(itemId,rootGroupId);
                }
            }
        }
        // Written before the empty check, so the cached item-to-root-group map always matches the
        // current views, even when it is empty. An item found under several root groups keeps the
        // last one visited.
        pageCache.put("allItemGroupIds", SerializationUtils.serializeToBase64(itemAndGroupViewMap));
        if(allItemVids.isEmpty()){
            return false;
        }
        Set<Long> changedIds = getChangedIds(allItemVids,"hbss_capacityitem");
        if(changedIds.isEmpty()){
            return false;
        }
        pageCache.put("itemChangeIds", SerializationUtils.serializeToBase64(changedIds));
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            //保存后，刷新表单数据
            getView().getPageCache().put("afterDoOperation.refresh", "true");
            getView().invokeOperation("refresh");
            // 初始化特殊菜单
            getView().updateView("buttonflexpanelap");
            String formId = getView().getFormShowParameter().getFormId();
            Map<String, Object> status = HRBaseDataConfigUtil.getStatus(formId);
            // 启用状态为10且不需审核时，手动将单据状态设置为A
            if ("10".equals(status.get("enablestatus").toString()) && !(boolean) status.get("auditcheck")){
                getModel().setValue("status", "A");
                // Keeps the manual status change from marking the model as modified.
                formService.setPropertyNotDataChanged(getModel(), new String[]{"status"});
            }
            // Runs after the refresh so the rank tabs are rebuilt from the saved data.
            removeConfigCache();
            initRankAndGroupData();
        }

        // 变更回写
        if (isConfireChangeBtn(operateKey) && args.getOperationResult().isSuccess()) {
            IPageCache pageCache = getView().getPageCache();
            // Clears the one-time and data-changed markers. The cleared parameters are then stored
            // as JSON before the form goes back to edit status and refreshes.
            pageCache.put("justRunOneTime",null);
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            customParams.put("dataChangedKey", null);
            getView().getPageCache().put("customParamMap", SerializationUtils.toJsonString(customParams));
            getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
            getView().invokeOperation("refresh");
            //初始化特殊菜单
            getView().updateView("buttonflexpanelap");
            removeConfigCache();
            initRankAndGroupData();
        }
    }

    /**
     * True only for the three confirm-change operation keys.
     */
    private boolean isConfireChangeBtn(String opKey){
        if(!("confirmchange".equals(opKey)
                ||"auditconfirmchange".equals(opKey)
                ||"confirmchangenoaudit".equals(opKey))){
            return false;
        }
        return  true;
    }



    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("jobscm".equals(name)) {
            DynamicObject designorg = (DynamicObject)getModel().getValue("designorg");
            // Job scheme choices are limited to base data visible to the design org.
            QFilter jobscmhrFilter = BaseDataServiceHelper.getBaseDataFilter("hbjm_jobscmhr", designorg.getLong("id"));
            beforeF7SelectEvent.addCustomQFilter(jobscmhrFilter);
        }
        // Lowest and highest rank pickers bound each other by rankindex within the current rank
        // scheme. If the highest has index 5, the lowest picker offers only indexes up to 5.
        if("lowestrankcombo".equals(name)){
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            List<QFilter> qFilters = new ArrayList<>(4);
            // With no scheme selected this filters on id 0.
            qFilters.add(new QFilter("baseid", "=", getRankSchemeId()));
            DynamicObject highstRankCombo = (DynamicObject)getModel().getValue("highstrankcombo");
            if (highstRankCombo != null){
                qFilters.add(new QFilter("rankindex", "<=", highstRankCombo.getInt("rankindex")));
            }
            listFilterParameter.setOrderBy("rankindex asc");
            listFilterParameter.getQFilters().addAll(qFilters);
        }
        // Mirror of the lowest-rank filter: only ranks at or above the chosen lowest index are
        // offered.
        if("highstrankcombo".equals(name)){
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            List<QFilter> qFilters = new ArrayList<>(4);
            qFilters.add(new QFilter("baseid", "=", getRankSchemeId()));
            DynamicObject lowestRankCombo = (DynamicObject)getModel().getValue("lowestrankcombo");
            if (lowestRankCombo != null){
                qFilters.add(new QFilter("rankindex", ">=", lowestRankCombo.getInt("rankindex")));
            }
            listFilterParameter.setOrderBy("rankindex asc");
            listFilterParameter.getQFilters().addAll(qFilters);
        }
    }

    /**
     * Returns 0 when no rank scheme is set.
     */
    private long getRankSchemeId(){
        DynamicObject rankScheme = (DynamicObject)getModel().getValue("rankscheme");
        long id = 0;
        if (rankScheme != null) {
            id = rankScheme.getLong("id");
        }
        return id;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        if("qualiRankChanged".equals(actionId)){
            //【1】最低等级数据切换逻辑
            rankSchemeCleaning();
        }

        // The action id carries a flag string after "changePropertiesPrefix:", one character per
        // kind of change. Position 0 is the assess form, 1 is capability groups and 2 is
        // capability items. For example "changePropertiesPrefix:101" runs assess-form and item
        // cleaning only. The suffix must have at least three characters, or charAt throws.
        if(StringUtils.isNotEmpty(actionId)
                && actionId.startsWith("changePropertiesPrefix:")) {
            String binaryStr = actionId.replace("changePropertiesPrefix:", "");
            if('1' == binaryStr.charAt(0)){
                //【2】申请表单变更
                assessFormCleaning();
            }
            if('1' == binaryStr.charAt(1)){
                //【3】能力分组变更
                groupCleaning();
            }
            if('1' == binaryStr.charAt(2)){
                //【4】能力项目变更
                itemCleaning();
            }
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 清除实体的数据变化标识
        formService.setPropertyNotDataChanged(getModel(), new String[]{"levelonegroupentryentity",
                "choosedgroup", "qualirequireentity", "qualicaprankentry", "storageentity"});
    }


    /**
     * 初始化等级Tab页信息
     *
     * @param allLevelOneGroup 一级能力分组信息
     */
    private void initQuaStdRankConfigTabPage(List<CapGroupInfo> allLevelOneGroup) {
        // Builds one tab page per selected rank. Each page hosts an embedded caqm_quastdrankconfig
        // form that receives its rank config.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject rankScheme = dataEntity.getDynamicObject("rankscheme");
        if (rankScheme == null) {
            // 等级方案没有，隐藏等级配置页签，显示空页签
            getView().setVisible(false, "quaranktab");
            getView().setVisible(true, "emptytipsflex");
            return;
        }
        DynamicObjectCollection capRankEntry = dataEntity.getDynamicObjectCollection("qualicaprankentry");
        DynamicObjectCollection requireEntry = dataEntity.getDynamicObjectCollection("qualirequireentity");
        // Require rows keyed by rank entry id; on duplicates the first row is kept.
        Map<Long, DynamicObject> requireEntryMap = requireEntry.stream().collect(Collectors.toMap(
                row -> row.getLong("qualirankinfoid"), Function.identity(), (v1, v2) -> v1));
        Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup",
                "id,name,parentdim", null);
        // On duplicate group ids the last object is kept.
        Map<Long, DynamicObject> groupIdIdentityMap = allCapacityGroupMap.values().stream()
                .collect(Collectors.toMap(group -> group.getLong("id"),Function.identity(),(v1,v2) -> v2));
        Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
        if (selectedQuaRankIds.isEmpty()) {
            // 没有选中的等级，隐藏等级配置页签，显示空页签
            getView().setVisible(false, "quaranktab");
            getView().setVisible(true, "emptytipsflex");
            return;
        }
        // Tabs follow the rank scheme entry order, not the order of selection.
        DynamicObjectCollection quaRankEntry = rankScheme.getDynamicObjectCollection("qualirankentry");

        IPageCache pageCache = getView().getPageCache();
        Tab quaRankTab = getControl("quaranktab");
        // 构建TabAp容器
        TabAp tabAp = new TabAp();
        tabAp.getItems().clear();
        tabAp.setKey("quaranktab");
        tabAp.setTabStyle(4);
        String firstTabPageKey = StringUtils.EMPTY;

        // 遍历等级分录，构建Tab页签
        for (DynamicObject quaRankRow : quaRankEntry) {
            long entryId = quaRankRow.getLong("id");
            if (!selectedQuaRankIds.contains(entryId)) {
                // 如果等级未被选中，则跳过
                continue;
            }
            String rankName = quaRankRow.getString("rankname");
            pageCache.put("tabPageName-" + entryId,rankName);
            // 生成TabPageAp
            String tabPageKey = "tabpageap" + entryId;
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setId(tabPageKey);
            tabPageAp.setKey(tabPageKey);
            tabPageAp.setName(new LocaleString(rankName));
            tabAp.getItems().add(tabPageAp);
            // 获取第一个页签的Key
            if (StringUtils.EMPTY.equals(firstTabPageKey)) {
                firstTabPageKey = tabPageKey;
            }
            FormShowParameter fsp = new FormShowParameter();
            // The page id is read before showing the form so it can be cached under
            // "rankConfigPage-<entryId>". itemIsChangeByView uses that key to find this embedded
            // view again.
            String configPageId = fsp.getPageId();
            pageCache.put("rankConfigPage-" + entryId,configPageId);
            fsp.setFormId("caqm_quastdrankconfig");
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            fsp.getOpenStyle().setTargetKey(tabPageKey);
            fsp.setCaption(rankName);
            //页面不同状态的参数传递
            Object showHisVersion = getView().getFormShowParameter().getCustomParam("option");
            OperationStatus   status = getView().getFormShowParameter().getStatus();
            boolean hisVersionPage = showHisVersion == null ? false : "showhisversion".equals(showHisVersion.toString());
            // The embedded page is read-only when this form is viewed, when the cached page status
            // is "view", or when showing a history version.
            if(OperationStatus.VIEW.equals(status)
                    ||"view".equals( pageCache.get("pageStatus"))
                    || hisVersionPage){
                fsp.setStatus(OperationStatus.VIEW);
            }
            QuaStdRankEntryConfig quaStdRankEntryConfig = null;
            Map<Long, CapGroupInfo> cachedGroupMap = new HashMap<>(16);
            // A cached config for this rank wins over the entity rows. Its group list is still
            // rebuilt from the latest level-one groups. Cached groups keep their items but take
            // the current check flag. Groups missing from the cache are built from
            // qualicaprankentry rows of this grade and root group. Cached groups no longer at
            // level one are dropped.
            String configCacheStr = pageCache.get("rankConfigCache-" + entryId);
            // 如果当前等级配置缓存的有数据，取缓存的数据(一级能力分组可能会变化，等级配置以最新的一级能力分组来构建)
            if (HRStringUtils.isNotEmpty(configCacheStr)) {
                quaStdRankEntryConfig = (QuaStdRankEntryConfig) SerializationUtils.deSerializeFromBase64(configCacheStr);
                List<CapGroupInfo> capGroupInfos = quaStdRankEntryConfig.getCapGroupInfos();
                cachedGroupMap = capGroupInfos.stream().collect(Collectors.toMap(CapGroupInfo::getCapacityGroupId, Function.identity(), (v1, v2) -> v1));
            }
            List<CapGroupInfo> capGroupInfosInCurRank = new ArrayList<>();
            for (CapGroupInfo capGroupInfo : allLevelOneGroup) {
                Long capacityGroupId = capGroupInfo.getCapacityGroupId();
                CapGroupInfo cachedGroupInfo = cachedGroupMap.get(capacityGroupId);
                boolean isCheck = capGroupInfo.isCheck();// 最新的能力分组信息
                if (cachedGroupInfo != null) {
                    cachedGroupInfo.setCheck(isCheck);
                    capGroupInfosInCurRank.add(cachedGroupInfo);
                    continue;
                }
                CapGroupInfo newCapGroup = new CapGroupInfo();
                newCapGroup.setCapacityGroupId(capacityGroupId);
                newCapGroup.setCheck(isCheck);
                List<CapItemInfo> capItemInfos = capRankEntry.stream().filter(row -> row.getLong("gradeid") == entryId
                        && HRDyObjectPropUtil.getId(row.getDynamicObject("rootgroup")) == capacityGroupId)
                        .map(row -> convertCapRankEntryRowToCapItemInfo(groupIdIdentityMap,newCapGroup,row)).collect(Collectors.toList());
                newCapGroup.setCapItemInfos(capItemInfos);
                capGroupInfosInCurRank.add(newCapGroup);
            }
            DynamicObject requireEntryRow = requireEntryMap.get(entryId);
            // Without a cache, a require row seeds the full config, including extension fields.
            // Without either, an empty config holds only the rank id and groups. With a cache,
            // only the group list is replaced.
            if (quaStdRankEntryConfig == null && requireEntryRow != null) {
                String isLimitExDate = requireEntryRow.getString("islimitexdate");
                Integer expiryDate = (Integer) requireEntryRow.get("expirydate");
                String expiryDateUnit = requireEntryRow.getString("expirydateunit");
                long assessFormId = HRDyObjectPropUtil.getId(requireEntryRow.getDynamicObject("assessform"));
                String requireDes = requireEntryRow.getString("requiredes");
                String ruleCondition = requireEntryRow.getString("rulecondition");
                String ruleConditionTag = requireEntryRow.getString("rulecondition_tag");
                quaStdRankEntryConfig = new QuaStdRankEntryConfig(entryId, isLimitExDate, expiryDate, expiryDateUnit, assessFormId, requireDes, ruleCondition, ruleConditionTag, capGroupInfosInCurRank);
                //获取扩展字段
                String rankFieldValue = getPageCache().get("rankextendJson");
                quaStdRankEntryConfig.setConfigMap(QuaStandardFormService.getExtendValueFromDyObj(rankFieldValue,requireEntryRow));
            } else if (quaStdRankEntryConfig == null) {
                quaStdRankEntryConfig = new QuaStdRankEntryConfig();
                quaStdRankEntryConfig.setQuaRankEntryId(entryId);
                quaStdRankEntryConfig.setCapGroupInfos(capGroupInfosInCurRank);
            } else {
                quaStdRankEntryConfig.setCapGroupInfos(capGroupInfosInCurRank);
            }
            //将创建组织放进去
            quaStdRankEntryConfig.setCreteOrgId(CaqmEntitySafeValue.getLong(this,"createorg.id"));
            fsp.getCustomParams().put("quaStdRankEntryConfig", SerializationUtils.serializeToBase64(quaStdRankEntryConfig));
            // The root page id lets the embedded form reach this view.
            fsp.getCustomParams().put("rootPageId", getView().getPageId());
            getView().showForm(fsp);
        }
        // 添加tabpagetap到tabtap中
        quaRankTab.getItems().addAll(((Container) tabAp.buildRuntimeControl()).getItems());
        // 刷新tab页
        getView().updateControlMetadata("quaranktab", tabAp.createControl());
        // If no selected rank appears in the scheme entries, no page is added and the key stays
        // empty.
        quaRankTab.activeTab(firstTabPageKey);
        // The selection is non-empty here, so the tab is shown and the empty tips are hidden.
        getView().setVisible(!selectedQuaRankIds.isEmpty(), "quaranktab");
        getView().setVisible(selectedQuaRankIds.isEmpty(), "emptytipsflex");
    }

}
