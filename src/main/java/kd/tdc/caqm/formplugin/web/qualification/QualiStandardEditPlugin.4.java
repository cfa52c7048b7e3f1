package kd.tdc.caqm.formplugin.web.qualification;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Edit form for a qualification standard, stepped through tabs with up and down buttons. It builds
 * the job scheme trees, limits the rank range and validates each tab.
 */
public class QualiStandardEditPlugin extends AbstractFormPlugin
        implements SearchEnterListener, TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {
    private static final Log logger = LogFactory.getLog(QualiStandardEditPlugin.class);
    /**
     * Looked up once for each plugin instance and used for the duplicate number check.
     */
    private final QualificationApplicationService qualificationApplicationService = ((QualificationApplicationService) (ServiceFactory
            .getService(QualificationApplicationService.class)));


    /**
     * true returns only the checked level-one group ids, false returns all of them, both in entry
     * order.
     */
    private List<Long> getRootGroups(boolean selectedOrAll) {
        List<Tuple<Long, Boolean>> rootGroups = getRootGroups();
        List<Long> selectedGroupIds = null;
        if (selectedOrAll) {
            selectedGroupIds = rootGroups.stream().filter(group -> group.item2).map(group -> group.item1)
                    .collect(Collectors.toList());
        } else {
            selectedGroupIds = rootGroups.stream().map(group -> group.item1).collect(Collectors.toList());
        }
        return selectedGroupIds;
    }

    /**
     * Each pair holds a level-one group id and its check flag; there are no pairs when the entry
     * is empty.
     */
    private List<Tuple<Long, Boolean>> getRootGroups() {
        final List<Tuple<Long, Boolean>> groups = new ArrayList<>();
        DynamicObjectCollection levelOneGroupEntryEntity =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("levelonegroupentryentity");
        if (levelOneGroupEntryEntity.isEmpty()) {
            return groups;
        }

        for (DynamicObject row : levelOneGroupEntryEntity) {
            long groupId = HRDyObjectPropUtil.getId(row.getDynamicObject("levelonegroup"));
            boolean isCheck = row.getBoolean("levelonegroupischeck");
            groups.add(Tuple.create(groupId, isCheck));
        }
        return groups;
    }


    private Set<Long> getSelectedQuaRankIds() {
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        final DynamicObject rankScheme = dataEntity.getDynamicObject("rankscheme");
        final Long lowestRankId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("lowestrankcombo"));
        final Long highestRankId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("highstrankcombo"));

        return getRankScopeInScheme(lowestRankId, highestRankId, rankScheme);
    }

    /**
     * Returns the entry ids of the scheme's "qualirankentry" rows from the lowest rank through the
     * highest rank, walking rows in stored order. Example: rows 11, 12, 13, 14 with lowest 12 and
     * highest 13 give {12, 13}. If the lowest id is not in the scheme the result is empty; if the
     * highest row comes before the lowest, collection runs from the lowest to the last row.
     */
    private Set<Long> getRankScopeInScheme(Long lowestRankId, Long highestRankId, DynamicObject rankScheme) {
        Set<Long> quaRankEntryIdSet = new HashSet<>(16);
        if (rankScheme == null) {
            return quaRankEntryIdSet;
        }

        DynamicObjectCollection quaRankEntry = rankScheme.getDynamicObjectCollection("qualirankentry");
        // A missing or zero id on either end yields an empty range rather than the whole scheme.
        if (lowestRankId == null || lowestRankId == 0 || highestRankId == null || highestRankId == 0) {
            return quaRankEntryIdSet;
        }

        boolean matched = false;
        for (DynamicObject quaRankRow : quaRankEntry) {
            long entryId = quaRankRow.getLong("id");
            // Once the lowest row is seen, every following row is added until the highest row,
            // which is itself included before matching stops.
            if (entryId == lowestRankId || matched) {
                matched = true;
                quaRankEntryIdSet.add(entryId);
            }
            if (entryId == highestRankId) {
                matched = false;
            }
        }
        return quaRankEntryIdSet;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IPageCache pageCache = this.getPageCache();
        Control source = (Control) evt.getSource();
        // Going back remembers the rank range and the job scheme, so going forward again can tell
        // whether the scheme changed.
        if ("upbuttonap".equals(source.getKey())) {
            activeTabByButton(-1);
            showStorageMsg();
            Long lowRankId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("lowestrankcombo"));
            Long highRankId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("highstrankcombo"));
            cacheRankConfig(lowRankId, highRankId);
            Long jobScmId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("jobscm"));
            pageCache.put("lastJobScmId", jobScmId.toString());
        }
        if ("downbuttonap".equals(source.getKey())) {
            showStorageMsg();
            activeTabByButton(1);
            String lastJobScmId = pageCache.get("lastJobScmId");
            Long currentJobScmId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("jobscm"));
            // A different scheme sets "loadChooseAllRootGroupCardEntryFlex" so the root group
            // cards are reloaded with all groups chosen.
            if (lastJobScmId != null && !lastJobScmId.equals(currentJobScmId.toString())) {
                pageCache.put("loadChooseAllRootGroupCardEntryFlex", "1");
            }
            initRankAndGroupData();
        }
        if ("btn_addjobscm".equals(source.getKey())) {
            refreshRightTreeFromCache(pageCache, "initLeftRoot", "jobscmtree");
            showStorageMsg();
        }
        if ("btn_removejobscm".equals(source.getKey())) {
            refreshRightTreeFromCache(pageCache, "rightTreeCache", "jobviewtree");
            showStorageMsg();
        }

    }

    
    /**
     * Moves one tab by stapValue. Moving forward is blocked when the current tab fails validation;
     * moving back is never checked. If the current tab key is not found, index 0 is used.
     */
    private void activeTabByButton(int stapValue) {
        final Tab tabControl = (Tab) getControl("tabap");
        final String currentTab = tabControl.getCurrentTab();
        if (stapValue > 0) {
            if (!checkDataIntegrity(currentTab)) {
                return;
            }
        }
        List<Control> items = tabControl.getItems();
        int currentIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (currentTab.equals(items.get(i).getKey())) {
                currentIndex = i;
                break;
            }
        }
        int nextIndex = currentIndex + stapValue;
        String nextTabKey = items.get(nextIndex).getKey();
        tabControl.activeTab(nextTabKey);
        setButtonFlexVisible(nextTabKey);
        if ("gradetab".equals(nextTabKey)) {
            prepareGradeTabDada();
        }
    }

    // 初始化所有树
    private void initTree() {
        IPageCache pageCache = getView().getPageCache();
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object isChangeValue = customParams.get("isChange");
        Object fromPageValue = customParams.get("fromPage");
        if (isChangeBtnOrReviseBtn()) {
            constructCskTree(pageCache);// 左右两棵树都需要在本方法加载
        } else if (isHisMsgNumberHyperLink()) {
            constructCskTree(pageCache);// 左右两棵树都需要在本方法加载
        } else if (OperationStatus.ADDNEW.equals(operationStatus) && isChangeValue == null
                && (customParams.get("iscopy") == null) && (fromPageValue == null)) {
            initTreeView(pageCache.get("initLeftRoot"), "jobscmtree");// 初始化左侧树
            initTreeView(pageCache.get("rightTreeCache"), "jobviewtree");// 初始化右侧树
        } else if (OperationStatus.ADDNEW.equals(operationStatus) && isChangeValue == null
                && customParams.get("iscopy") != null && ((Boolean) customParams.get("iscopy"))) {
            // 如果是复制新增出来的页面，则把左树的父节点重建
            DynamicObject jobScmValue = (DynamicObject) this.getModel().getValue("jobscm");
            if (jobScmValue != null) {
                constructCskLeftTree(Lists.newArrayList(jobScmValue.getLong("id")));
            }
        } else if (OperationStatus.EDIT.equals(operationStatus) || OperationStatus.VIEW.equals(operationStatus)) {
            constructCskTree(pageCache);// 左右两棵树都需要在本方法加载
        }
    }

    private void prepareGradeTabDada() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object dataChangeObj = customParams.get("dataChangedKey");
        Object fromPageValue = customParams.get("fromPage");
        // A missing fromPage is treated as not coming from the history page.
        boolean hisPage = fromPageValue == null ? false : "fromHisAction".equals(fromPageValue.toString());
        // The page cache marks the history change as handled, so deletion and reset run only on
        // the first visit to the grade tab.
        boolean cleanFlag = !("true").equals(this.getView().getPageCache().get("dataChangedKey"));
        if (dataChangeObj != null && hisPage && cleanFlag) {
            String dataChangeStr = dataChangeObj.toString();
            this.getView().getPageCache().put("dataChangedKey", "true");
            // A rank-system change invalidates the whole scheme, so the scheme and rank config are
            // cleared and no row cleanup is needed.
            if ("QualiRankChangedFlag".equals(dataChangeStr)) {
                this.getView().getPageCache().put("rankscheme", "false");
                this.getModel().setValue("rankscheme", null);// 任职资格等级体系
                clearRankLevelConfig();
                return;
            }
            // Any other value is a Base64-serialized set of item ids whose rows must leave
            // "qualicaprankentry".
            Set<Long> changedItemHisIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(dataChangeStr);
            if (!CollectionUtils.isEmpty(changedItemHisIds)) {
                List<Integer> shouldRemoveRowIndexList = new ArrayList<>();
                DynamicObjectCollection capRankEntry = this.getModel().getEntryEntity("qualicaprankentry");
                // Indices are collected first and deleted in one call so earlier deletions do not
                // shift later indices.
                for (int i = 0; i < capRankEntry.size(); i++) {
                    DynamicObject row = (DynamicObject) capRankEntry.get(i);
                    long itemId = row.getLong("itemid");
                    if (changedItemHisIds.contains(itemId)) {
                        shouldRemoveRowIndexList.add(i);
                    }
                }
                if (!shouldRemoveRowIndexList.isEmpty()) {
                    this.getModel().deleteEntryRows("qualicaprankentry",
                            shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
                }
            }
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Object fromHisPageToEditValue = customParams.get("fromHisPageToEdit");
        // Any page other than a fresh plain add counts as loaded data, so the data-changed flag is
        // reset after preparing the tab.
        boolean flag = fromHisPageToEditValue != null || !OperationStatus.ADDNEW.equals(status)
                || isChangeBtnOrReviseBtn() || isHisMsgNumberHyperLink();
        if (flag) {
            CommUtils.setMethodExecTimes(getView(), "initQualiRequireEntryRow");
        }
        if (flag) {
            getModel().setDataChanged(false);
        }
    }

    /**
     * 构建基地序列树
     * @param pageCache
     */
    private void constructCskTree(IPageCache pageCache) {
        DynamicObject jobScmValue = (DynamicObject) this.getModel().getValue("jobscm");// 基地序列
        if (jobScmValue != null) {
            constructCskLeftTree(Lists.newArrayList(jobScmValue.getLong("id")));
        }
        DynamicObjectCollection jobSeqEntryEntity = this.getModel().getEntryEntity("qualijobseqentity");
        if (jobSeqEntryEntity.size() >= 0) {
            constructCskRightTree(pageCache,jobScmValue);
        }
    }

    // 重构右树
    private void constructCskRightTree(IPageCache pageCache, DynamicObject jobScmValue) {
        // Requires a non-null jobScmValue once the left-tree cache is present, since its id
        // prefixes every key.
        String leftRootJsonString = pageCache.get("initLeftRoot");
        if (StringUtils.isEmpty(leftRootJsonString)) {
            return;
        }
        // 得到左树的所有子节点ID，key值
        List<TreeNode> leftNodeList = SerializationUtils.fromJsonStringToList(leftRootJsonString, TreeNode.class);
        List<String> allTreeIdList = new ArrayList<>(16);
        for (TreeNode node : leftNodeList) {
            allTreeIdList.add(node.getId());
            allTreeIdList.addAll(CommUtils.getChildIdFromTreeNode(node));
        }
        String jobScmId = jobScmValue.getString("id");
        Set<String> containsTextIdSet = new HashSet<>(16);
        // 得到子表里的基地序列ID，key值
        for (DynamicObject dynamicObject : this.getModel().getEntryEntity("qualijobseqentity")) {
            // Keys are built with CommUtils.appendStr from the scheme id, ":", the kind and the
            // row id, to be compared with tree node ids.
            containsTextIdSet.add(CommUtils.appendStr(new String[]{jobScmId, ":", "jobseq", dynamicObject.getDynamicObject("jobseq").getString("id")}));
        }
        // 得到子表里的基地族ID，key值
        for (DynamicObject dynamicObject : this.getModel().getEntryEntity("qualijobfamilyentity")) {
            DynamicObject familyDynamicObject = dynamicObject.getDynamicObject("jobfamily");
            if (familyDynamicObject == null) {
                continue;
            }
            containsTextIdSet.add(CommUtils.appendStr(new String[]{jobScmId, ":", "jobfamily", familyDynamicObject.getString("id")}));
        }
        // 得到子表里的基地类ID，key值
        for (DynamicObject dynamicObject : this.getModel().getEntryEntity("qualijobclassentity")) {
            DynamicObject classDynimicObjiect = dynamicObject.getDynamicObject("jobclass");
            if (classDynimicObjiect == null) {
                continue;
            }
            containsTextIdSet.add(CommUtils.appendStr(new String[]{jobScmId, ":", "jobclass", classDynimicObjiect.getString("id")}));
        }
        // 根据ID删除左树节点，做成右树
        TreeNode rootTreeNode = leftNodeList.get(0);
        for (String id : allTreeIdList) {
            if (!containsTextIdSet.contains(id)) {
                rootTreeNode.deleteChildNode(id);
            }
        }
        // 把做好的树赋值到右树上，储存在IpageCache中，重置初始化右树
        TreeView rightTreeView = (TreeView) this.getControl("jobviewtree");
        rightTreeView.deleteAllNodes();
        rightTreeView.setRootVisible(true);
        rightTreeView.addNode(rootTreeNode);
        List<TreeNode> list = Lists.newArrayList(rootTreeNode);
        // Cached so the remove button and later rebuilds can restore the right tree without
        // recomputing it.
        pageCache.put("rightTreeCache", SerializationUtils.toJsonString(list));
    }

    /**
     * Only builds an empty tree with a root when nothing is cached; a cached tree leaves the
     * control untouched.
     */
    private void initTreeView(String treeCache, String controlName) {
        if (StringUtils.isEmpty(treeCache)) {
            TreeView treeView = (TreeView) this.getControl(controlName);
            treeView.deleteAllNodes();
            treeView.addNode(getRootTreeNode());
            treeView.setRootVisible(true);
        }
    }

    
    /**
     * Validates the current tab before moving forward. Only "basemsgtab" can set canExecutCode to
     * true; for any other tab the method returns false. The map from "standMustInputDic" must hold
     * Boolean values for "storage", "createorg" and "number", since they are unboxed directly.
     */
    private boolean checkDataIntegrity(String tab) {
        String mustInputStr = this.getPageCache().get("standMustInputDic");
        Map<String, Boolean> mustInputMap = (Map<String, Boolean>) SerializationUtils.deSerializeFromBase64(mustInputStr);
        boolean canExecutCode = false;
        switch (tab) {
            case "basemsgtab":
                logger.info("checkDataIntegrity checkDataIntegrity value:{}", controlIsEditable());
                if (controlIsEditable()) {
                    canExecutCode = baseMsgTabDataIntegrity(mustInputMap);
                    // The duplicate check runs only after the required base fields pass, because
                    // it reads "createorg" and "number".
                    if (canExecutCode && controlIsEditable()) {
                        canExecutCode = !isExistsQueryQualiStandardData(mustInputMap);
                    }
                } else {
                    canExecutCode = true;
                }
                break;
        }
        return canExecutCode && rangeApplicationTabDataIntegrity(mustInputMap)
                && rangeApplicationJobSeqEntityDataIntegrity(mustInputMap)
                && storageInfoEmptyCheck(mustInputMap);
    }
    
    private boolean storageInfoEmptyCheck(Map<String, Boolean> mustInputMap) {
        DynamicObjectCollection storageEntity = this.getModel().getEntryEntity("storageentity");
        // When storage is required, at least one storage entry row must exist before moving on.
        if (mustInputMap.get("storage") && storageEntity.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先完成相关能力素质库的配置，以获取当前适用范围内可用的能力素质内容。",
                "QualiStandardEditPlugin_25", "tdc-caqm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Returns true when another standard already uses this number and creation org, which blocks
     * moving on. Change and revise pages also pass the boid and version "1".
     */
    private boolean isExistsQueryQualiStandardData(Map<String, Boolean> mustInputMap) {

        if (mustInputMap.get("createorg") && mustInputMap.get("number")) {
            DynamicObject careteOrgObj = (DynamicObject) this.getModel().getValue("createorg");
            Long id = this.getModel().getDataEntity().getLong("id");
            long createOrgId = careteOrgObj.getLong("id");
            String number = (String) this.getModel().getValue("number");
            Long boid = null;
            String currentVersion = null;
            if (isChangeBtnOrReviseBtn()) {
                boid = (Long) this.getModel().getValue("boid");
                currentVersion = "1";
            }
            boolean existsFlag = qualificationApplicationService.isExistsQueryQualiStandardData(createOrgId, number,
                boid, currentVersion, id);
            if (existsFlag) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "“编码”和“创建组织” 的组合值与其他表单重复，请至少修改一项。", "QualiStandardEditPlugin_12",
                    "tdc-caqm-formplugin", new Object[0]));
            }
            return existsFlag;
        }
        return false;
    }

    /**
     * True only for new pages opened from the history change action or the revise action.
     */
    private boolean isChangeBtnOrReviseBtn() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object fromPageValue = customParams.get("fromPage");
        Boolean isChange = customParams.get("isChange") == null ? Boolean.FALSE
                : (Boolean) customParams.get("isChange");
        boolean changeBtn = OperationStatus.ADDNEW.equals(status) && fromPageValue != null
                && ("fromHisAction").equals(fromPageValue.toString());
        boolean reviseBtn =
                OperationStatus.ADDNEW.equals(status) && fromPageValue != null && ("revise").equals(fromPageValue.toString());
        return changeBtn || reviseBtn;
    }

    /**
     * True only when an existing standard is opened for edit from the history action.
     */
    private boolean isHisMsgNumberHyperLink() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object fromPageValue = customParams.get("fromPage");
        boolean hisMsgNumberHyperLink = OperationStatus.EDIT.equals(status) && fromPageValue != null
                && ("fromHisAction").equals(fromPageValue.toString());
        return hisMsgNumberHyperLink;
    }
}
