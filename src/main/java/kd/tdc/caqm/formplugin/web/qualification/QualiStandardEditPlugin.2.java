package kd.tdc.caqm.formplugin.web.qualification;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HbjmJobApplicationService;
import kd.tdc.caqm.bussiness.application.external.HrtiService;
import kd.tdc.caqm.bussiness.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.bo.qualistandard.QuaStdRankEntryConfig;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.lang3.StringUtils;

public class QualiStandardEditPlugin extends AbstractFormPlugin
    implements SearchEnterListener, TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {
    private static final Log logger = LogFactory.getLog(QualiStandardEditPlugin.class);

    private final HbjmJobApplicationService hbjmJobApplicationService =
        (HbjmJobApplicationService)ServiceFactory.getService(HbjmJobApplicationService.class);

    private final HrtiService hrtiService = (HrtiService)ServiceFactory.getService(HrtiService.class);

    /**
     * 从等级范围内各等级的配置页面获取数据，并添加到页面缓存。
     *
     * @param lowRankId  最低等级
     * @param highRankId 最高等级
     */
    private void cacheRankConfig(Long lowRankId, Long highRankId) {
        DynamicObject rankScheme = (DynamicObject)this.getModel().getValue("rankscheme");
        Set<Long> rankScope = this.getRankScopeInScheme(lowRankId, highRankId, rankScheme);
        // An empty scope returns before anything is loaded, so existing cache entries are left as
        // they are.
        if (rankScope.isEmpty()) {
            // 等级范围为空，无需处理
            return;
        }
        // All capacity groups are loaded once here and shared by every rank entry in the scope.
        Map<Object, DynamicObject> allCapacityGroupMap =
            BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup", "id,name,parentdim", null);
        // 容量组id-->容量组dy
        Map<Long, DynamicObject> idMap = allCapacityGroupMap.values().stream()
            .collect(Collectors.toMap(group -> group.getLong("id"), Function.identity(), (v1, v2) -> v2));
        // id-->parentdim
        Map<Long, DynamicObject> idParentMap = new HashMap<>(allCapacityGroupMap.size());
        // A group without parentdim maps to null here.
        for (DynamicObject group : allCapacityGroupMap.values()) {
            idParentMap.put(group.getLong("id"), group.getDynamicObject("parentdim"));
        }
        // The root groups are read once and reused for every rank entry.
        List<Tuple<Long, Boolean>> rootGroups = this.getRootGroups();
        IPageCache pageCache = this.getView().getPageCache();
        for (Long quaRankEntryId : rankScope) {
            QuaStdRankEntryConfig config = this.getQuaStdRankEntryConfig(quaRankEntryId, rootGroups, idMap, idParentMap);
            // Each rank entry gets one key, "rankConfigCache-" plus its id, holding the Base64
            // form of its config. An id already cached is overwritten.
            pageCache.put("rankConfigCache-" + quaRankEntryId,
                SerializationUtils.serializeToBase64(config));
        }
    }

    /**
     * 获取一行详情
     *
     * @param quaRankEntryId  等级分录id
     * @param allRootGroups   根级容量组id列表，Tuple.item2，true-已选中，false-未选中
     * @param groupIdMap      容量组id与dy的映射
     * @param groupIdParentMap 容量组id与dy的父级dy的映射
     * @return QuaStdRankEntryConfig
     */
    private QuaStdRankEntryConfig getQuaStdRankEntryConfig(Long quaRankEntryId,
        List<Tuple<Long, Boolean>> allRootGroups, Map<Long, DynamicObject> groupIdMap,
        Map<Long, DynamicObject> groupIdParentMap) {
        // 生成配置对象
        QuaStdRankEntryConfig config = new QuaStdRankEntryConfig();
        IPageCache pageCache = this.getPageCache();
        // 等级获取规则配置页面
        String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
        IFormView tabPageView = this.getView().getView(pageId);

        // If the rank's config page is not open, the returned config is blank, and not even
        // quaRankEntryId is set.
        if (tabPageView == null) {
            return config;
        }
        IDataModel tabPageModel = tabPageView.getModel();
        DynamicObject configDataEntity = tabPageModel.getDataEntity();
        String islimitexdate = configDataEntity.getString("islimitexdate");
        Integer expirydate = (Integer)configDataEntity.get("expirydate");
        String expirydateunit = configDataEntity.getString("expirydateunit");
        DynamicObject assessform = configDataEntity.getDynamicObject("assessform");
        String description = configDataEntity.getString("description");
        config.setQuaRankEntryId(quaRankEntryId);
        config.setIsLimitExDate(islimitexdate);
        config.setExpiryDate(expirydate);
        config.setExpiryDateUnit(expirydateunit);
        config.setAssessForm(HRDyObjectPropUtil.getId(assessform));
        config.setDescription(description);
        config.setRuleConditionTag(
            SerializationUtils.toJsonString(((FilterGrid)tabPageView.getControl("filtergridap")).getFilterGridState()
                .getFilterCondition()));
        // 等级的自定义字段
        String rankFieldValue = this.getPageCache().get("rankextendJson");
        config.setConfigMap(QuaStandardFormService.getExtendValueFromDyObj(rankFieldValue, configDataEntity));
        // 容量群组 的配置信息
        List<CapGroupInfo> capGroupInfos = new ArrayList<>(allRootGroups.size());
        for (Tuple<Long, Boolean> rootGroup : allRootGroups) {
            Long rootGroupId = rootGroup.item1;
            // item2 is passed through as the check state, so unchecked groups with an open
            // sub-page are still included.
            Boolean isCheck = rootGroup.item2;
            // For example, rank entry 101 and root group 7 give the key "quastdrankcapitem-101-7".
            String pageIdCacheKey =
                String.format("quastdrankcapitem-%s-%s", quaRankEntryId, rootGroupId);
            IFormView rankGroupFlexView = this.getView().getView(pageCache.get(pageIdCacheKey));
            // Skipped groups are absent from capGroupInfos, so the list can be shorter than
            // allRootGroups.
            if (rankGroupFlexView == null) {
                // 对应的容量群组子页面不存在时跳过
                continue;
            }
            DynamicObject rankGroupModel = rankGroupFlexView.getModel().getDataEntity(true);
            boolean isSelfAssess = rankGroupModel.getBoolean("isselfassess");
            boolean isExaminerAssess = rankGroupModel.getBoolean("isexaminerassess");
            CapGroupInfo capGroupInfo = new CapGroupInfo();
            capGroupInfo.setCapacityGroupId(rootGroupId);
            capGroupInfo.setCheck(isCheck);
            capGroupInfo.setSelfAssess(isSelfAssess);
            capGroupInfo.setExaminerAssess(isExaminerAssess);
            // 自定义字段信息
            String groupFieldValue = this.getPageCache().get("groupExtendJson");
            capGroupInfo.setGroupMap(QuaStandardFormService.getExtendValueFromDyObj(groupFieldValue, rankGroupModel));
            // 获取容量项
            DynamicObjectCollection capItemRankItems = rankGroupModel.getDynamicObjectCollection("entryentity");
            // Rows with no capacity item are left out of the id set, so only real ids are loaded.
            Set<Long> capItemIdSet = capItemRankItems.stream().filter(entryRow -> entryRow.getDynamicObject("capacityitem") != null)
                .map(entryRow -> HRDyObjectPropUtil.getId(entryRow.getDynamicObject("capacityitem")))
                .collect(Collectors.toSet());
            Map<Object, DynamicObject> capacityItemMap =
                BusinessDataServiceHelper.loadFromCache(capItemIdSet.toArray(), "hbss_capacityitem");
            // 容量项id-->容量组继承路径
            Map<Long, CapItemInfo> pathMap = this.getGroupInheritPathInfoMap(capacityItemMap, groupIdMap, groupIdParentMap);
            List<CapItemInfo> capItemInfos = new ArrayList<>();
            for (DynamicObject capItemRankItem : capItemRankItems) {
                long itemId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capacityitem"));
                long itemGradeId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capaitementry"));
                // Items with no inheritance path get empty id and name paths rather than null.
                String idPath = pathMap.get(itemId) == null ? StringUtils.EMPTY : pathMap.get(itemId).getGroupInheritPathId();
                String namePath = pathMap.get(itemId) == null ? StringUtils.EMPTY : pathMap.get(itemId).getGroupInheritPathName();
                CapItemInfo capItemInfo = new CapItemInfo();
                capItemInfo.setCapItemId(itemId);
                capItemInfo.setCapItemEntryId(itemGradeId);
                capItemInfo.setGroupInheritPathId(idPath);
                capItemInfo.setGroupInheritPathName(namePath);
                String itemFieldValue = this.getPageCache().get("itemExtendJson");
                capItemInfo.setItemMap(QuaStandardFormService.getExtendValueFromDyObj(itemFieldValue, capItemRankItem));
                capItemInfos.add(capItemInfo);
            }
            capGroupInfo.setCapItemInfos(capItemInfos);
            capGroupInfos.add(capGroupInfo);
        }
        config.setCapGroupInfos(capGroupInfos);
        return config;
    }

    /**
     * Handles a change of "rankscheme". The page-cache key "rankscheme" works as a re-entry flag.
     * The first pass sets it to "false" and then writes the sourcevid back into the field, which
     * raises this event again. That nested pass finds the flag set and only clears it, so the swap
     * and the confirmation happen once per user change.
     */
    private void rankSchemeChange(PropertyChangedArgs e, String changeProperty) {
        if (!"rankscheme".equals(changeProperty)) {
            return;
        }
        String flag = this.getView().getPageCache().get("rankscheme");
        if (StringUtils.isEmpty(flag)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject qualiRankObj = dataEntity.getDynamicObject("rankscheme");
            if (qualiRankObj != null) {
                // The chosen scheme is replaced by the object its sourcevid points to.
                Long rankschemeSourceVid = dataEntity.getDynamicObject("rankscheme").getLong("sourcevid");
                this.getView().getPageCache().put("rankscheme", "false");
                this.getModel().setValue("rankscheme", rankschemeSourceVid);
            }
            ChangeData[] changeSet = e.getChangeSet();
            // The confirmation is asked only when a previous scheme existed. Its id is cached
            // first because the "No" branch of confirmCallBack parses it back to restore the old
            // value.
            if (changeSet != null && changeSet.length > 0 && changeSet[0].getOldValue() != null) {
                this.getPageCache().put("oldrankschemeid", ((DynamicObject)changeSet[0].getOldValue()).getString("id"));
                String message = ResManager.loadKDString("切换任职资格等级后，已填的等级信息将被清除。确认切换？",
                    "QualiStandardEditPlugin_20", "tdc-caqm-formplugin", new Object[] {});
                this.getView().showConfirm(message, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("rankschemeSureChange", this));
            }
        } else {
            this.getView().getPageCache().put("rankscheme", null);
        }
    }

    /**
     * Clears the three job tree entries for sequence, family and class.
     */
    private void deleteTreeEntryData() {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("qualijobseqentity");
        model.deleteEntryData("qualijobfamilyentity");
        model.deleteEntryData("qualijobclassentity");
    }

    /**
     * Collects capacity storage for every path in the right-tree cache. It returns an empty list
     * when that cache is empty or the record has no create org (null or 0).
     */
    private List<DynamicObject> getStorageInfo() {
        // 获取容量储备
        List<DynamicObject> allCapcityStorage = new ArrayList<>();
        IPageCache pageCache = this.getView().getPageCache();
        String rightRootString = pageCache.get("rightTreeCache");
        if (StringUtils.isEmpty(rightRootString)) {
            logger.info("右树缓存为空");
            return allCapcityStorage;
        }
        List<String> pathStrList = getPathStrList(rightRootString);
        if (!CollectionUtils.isEmpty(pathStrList)) {
            logger.info("右树路径解析集合为：" + pathStrList.toString());
        }
        Long createOrgId = this.getModel().getDataEntity().getLong("createorg.id");
        if (createOrgId == null || createOrgId == 0) {
            logger.info("createOrgId value is {}", createOrgId);
            return allCapcityStorage;
        }
        for (String strPath : pathStrList) {
            // Segments are separated by ";". Indexes 0 to 3 feed the scm, sequence, family and
            // class ids.
            String[] split = strPath.split(";");
            // A path of at most four segments makes exactly one query.
            if (split.length <= 4) {
                Map<String, Object> params = new HashMap<>();
                params.put("jobScmId", this.getJobId(split, 0));
                params.put("jobSeqId", this.getJobId(split, 1));
                params.put("jobFamilyId", this.getJobId(split, 2));
                params.put("jobClassId", this.getJobId(split, 3));
                params.put("createOrgId", createOrgId);
                List<DynamicObject> capcityStorages = hrtiService.queryCapacityStorage(params);
                if (!CollectionUtils.isEmpty(capcityStorages)) {
                    allCapcityStorage.addAll(capcityStorages);
                }
                continue;
            }
            // Longer paths keep the first three segments fixed and query once per remaining
            // segment. For example, six segments give three queries, with jobClassId taken from
            // index 3, 4 and 5.
            for (int i = 0; i < split.length - 3; i++) {
                Map<String, Object> params = new HashMap<>();
                params.put("jobScmId", this.getJobId(split, 0));
                params.put("jobSeqId", this.getJobId(split, 1));
                params.put("jobFamilyId", this.getJobId(split, 2));
                params.put("jobClassId", this.getJobId(split, 3 + i));
                params.put("createOrgId", createOrgId);
                List<DynamicObject> capcityStorages = hrtiService.queryCapacityStorage(params);
                if (!CollectionUtils.isEmpty(capcityStorages)) {
                    allCapcityStorage.addAll(capcityStorages);
                }
            }
        }
        return allCapcityStorage;
    }

    /**
     * Editability is judged from the "number" field alone.
     */
    private boolean controlIsEditable() {
        TextEdit number = this.getControl("number");
        return number.checkEditFieldStatus();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // "Yes" drops everything configured under the old scheme, and "No" puts the old scheme
        // back.
        if ("rankschemeSureChange".equals(e.getCallBackId()) && "Yes".equals(e.getResultValue())) {
            // 清空等级配置
            this.clearRankLevelConfig();
        } else if ("rankschemeSureChange".equals(e.getCallBackId()) && "No".equals(e.getResultValue())) {
            // This entry is written before the dialog opens, so it is present whenever this
            // callback id arrives.
            Long oldRankSchemeId = Long.parseLong(this.getPageCache().get("oldrankschemeid"));
            // Restoring inside beginInit/endInit keeps the reset from being handled as a new user
            // change, so rankSchemeChange does not ask again.
            this.getModel().beginInit();
            this.getModel().setValue("rankscheme", oldRankSchemeId);
            this.getView().updateView();
            this.getModel().endInit();
        }
    }

    /**
     * Resets all rank-dependent data after a scheme switch. "rankSchemeChanged" stays "1" until
     * initRankAndGroupData has rebuilt the rank and group data, then returns to "0", so readers of
     * the flag can tell the reset is in progress.
     */
    private void clearRankLevelConfig() {
        this.getPageCache().put("rankSchemeChanged", "1");
        this.getModel().setValue("lowestrankcombo", null);
        this.getModel().setValue("highstrankcombo", null);
        this.getModel().deleteEntryData("qualicaprankentry");
        this.getModel().deleteEntryData("qualirequireentity");
        this.getModel().setValue("choosedgroup", null);
        // 清空等级配置的页面缓存
        this.removeConfigCache();
        // 页面容量群组分录选中状态取消
        DynamicObjectCollection rootGroupCardEntry =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("levelonegroupentryentity");
        // Unchecks every root-group card row by index. The view is refreshed once after the loop.
        for (int i = 0; i < rootGroupCardEntry.size(); i++) {
            this.getModel().setValue("levelonegroupischeck", false, i);
        }
        this.getView().updateView("levelonegroupentryentity");
        this.getPageCache().put("loadChooseAllRootGroupCardEntryFlex", "1");
        this.initRankAndGroupData();
        this.getPageCache().put("rankSchemeChanged", "0");
    }

    /**
     * Removes every "rankConfigCache-" entry written by cacheRankConfig, whatever rank entry ids
     * were used. Other page-cache keys stay.
     */
    private void removeConfigCache() {
        Map<String, String> allPageCache = this.getPageCache().getAll();
        List<String> removeKeys =
            allPageCache.keySet().stream().filter(pageCacheKey -> pageCacheKey.startsWith("rankConfigCache-"))
                .collect(Collectors.toList());
        this.getPageCache().batchRemove(removeKeys);
    }

    /**
     * Clears the search box and its cached key, then rebuilds the tree from the just-cleared cache
     * value.
     */
    private void resetCsk(String searchControlName, String cacheKey, String treeControlName) {
        Search search = this.getControl(searchControlName);
        search.setSearchKey(StringUtils.EMPTY);
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put(cacheKey, null);
        this.initTreeView(pageCache.get(cacheKey), treeControlName);
    }

    /**
     * Builds the left tree in three layers: scheme to sequence, sequence to family, and family to
     * class. Each layer returns its nodes keyed by unique id so the next layer can attach to them.
     * framejobIdList must not be empty, because its first id serves as the scheme id for every
     * layer.
     */
    private void constructCskLeftTree(List<Long> framejobIdList) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        TreeNode rootTree = this.getRootTreeNode();
        // 序列关联
        DynamicObject[] seqArr = this.hbjmJobApplicationService.getScmAndSeqRelation(dataEntity, framejobIdList);
        List<DynamicObject> seqList = Lists.newArrayList(seqArr);
        Map<String, TreeNode> seqTreeNodeMap = this.setScmAndSeqTreeNode(framejobIdList.get(0).toString(), seqList, rootTree);
        // 序列族关联
        DynamicObject[] familyArr = this.hbjmJobApplicationService.getSeqAndFamilyRelation(dataEntity, framejobIdList);
        List<DynamicObject> faimlyList = Lists.newArrayList(familyArr);
        Map<String, TreeNode> familyTreeNodeMap =
            this.setSeqAndFamilyTreeNode(framejobIdList.get(0).toString(), faimlyList, seqTreeNodeMap);
        // 族类关联
        DynamicObject[] classAndSubClassArr =
            this.hbjmJobApplicationService.getFamilyAndClassRelation(dataEntity, framejobIdList);
        List<DynamicObject> classAndSubClassList = Lists.newArrayList(classAndSubClassArr);
        this.setFamilyAndClassTreeNode(framejobIdList.get(0).toString(), classAndSubClassList, familyTreeNodeMap, "jobscmtree");
        TreeView leftTreeView = this.getControl("jobscmtree");
        // Existing nodes are removed before adding, so a rebuild does not duplicate them.
        leftTreeView.deleteAllNodes();
        leftTreeView.setRootVisible(true);
        leftTreeView.addNodes(rootTree.getChildren());
        IPageCache pageCache = this.getPageCache();
        // The built children are also cached as JSON under "initLeftRoot".
        pageCache.put("initLeftRoot", SerializationUtils.toJsonString(rootTree.getChildren()));
    }

    /**
     * A scheme id of "0" skips every row, leaving the root without children and the returned map
     * empty. Otherwise a single "全部" node is added under the root the first time a row is seen,
     * and each sequence becomes its child.
     */
    private Map<String, TreeNode> setScmAndSeqTreeNode(String scmId, List<DynamicObject> seqArr, TreeNode rootTree) {
        Map<String, TreeNode> scmTreeNodeMap = new HashMap<>(16);
        Map<String, TreeNode> seqTreeNodeMap = new HashMap<>(16);
        Map<String, List<TreeNode>> scmAndSeqNodeListMap = new HashMap<>(16);
        for (DynamicObject object : seqArr) {
            if ("0".equals(scmId)) {
                continue;
            }
            TreeNode scmTreeNode = new TreeNode(rootTree.getId(), scmId,
                ResManager.loadKDString("全部", "QualiStandardEditPlugin_0", "tdc-caqm-formplugin", new Object[] {}));
            if (scmTreeNodeMap.get(scmId) == null) {
                rootTree.addChild(scmTreeNode);
                scmTreeNode.setIsOpened(true);
                scmTreeNodeMap.put(scmId, scmTreeNode);
            }
            this.parseDataToMap("jobseq", seqTreeNodeMap, scmAndSeqNodeListMap, object, scmId, scmId);
        }
        this.doTreeNodeRelation(scmTreeNodeMap, scmAndSeqNodeListMap);
        return seqTreeNodeMap;
    }

    /**
     * Rows whose parsed id is "0" add no node. The node id joins scmId, ":", controlName and the
     * id, so the same id in different layers or schemes stays distinct. putIfAbsent keeps the
     * first node for a repeated id.
     */
    private void parseDataToMap(String controlName, Map<String, TreeNode> treeNodeMap,
        Map<String, List<TreeNode>> relationNodeListMap, DynamicObject dynamicObject, String scmId,
        String uniqueParentId) {
        String id = CommUtils.parseId(dynamicObject, controlName);
        if ("0".equals(id)) {
            return;
        }
        String uniqueTreeId = CommUtils.appendStr(scmId, ":", controlName, id);
        String name = CommUtils.parseName(dynamicObject, controlName);
        TreeNode treeNode = new TreeNode(uniqueParentId, uniqueTreeId, name);
        CommUtils.setTreeNodeListMap(treeNode, relationNodeListMap);
        treeNodeMap.putIfAbsent(uniqueTreeId, treeNode);
    }

}
