package kd.tdc.caqm.formplugin.web.qualification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.bo.qualistandard.QuaStdRankEntryConfig;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 任职资格标准编辑
 */
public class QualiStandardEditPlugin extends AbstractFormPlugin implements SearchEnterListener, TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {

    private static final Log logger = LogFactory.getLog(QualiStandardEditPlugin.class);

    private final QualificationApplicationService qualificationApplicationService = (QualificationApplicationService) ServiceFactory.getService(QualificationApplicationService.class);
    private final CaqmFormService formService = (CaqmFormService) ServiceFactory.getService(CaqmFormService.class);

    /**
     * 判断搜索的文本是否在树节点中,并把结果展示在树节点上
     *
     * @param searchText   输入的文本
     * @param treeView     当前树控件
     * @param treeNodeList 树全部的树数据信息最顶级层次,也即一个树
     * @param rootTreeNode 当前的空树
     */
    private void doSearch(String searchText, TreeView treeView, List<TreeNode> treeNodeList, TreeNode rootTreeNode) {

        // 包含搜索文本的树节点结果集
        List<TreeNode> containsTextTreeNodeList = new ArrayList<TreeNode>(8);
        // 保存所有树的id,包括父节点id
        List<String> allTreeIdList = new ArrayList<String>(8);
        // 迭代出全部树的全部树信息（也即一个树）
        for (TreeNode treeNode : treeNodeList) {
            // Top-level ids go into the list too, so unmatched top-level nodes are deleted later.
            allTreeIdList.add(treeNode.getId());
            getContainsSearchTextPathIds(treeNode, containsTextTreeNodeList, allTreeIdList, searchText);

        }
        // 如果未找到,提示并返回空树节点
        if (CollectionUtils.isEmpty(containsTextTreeNodeList)) {
            // When nothing matches, the tree is replaced by the bare root, which is hidden, so the
            // user sees an empty tree.
            treeView.deleteAllNodes();
            rootTreeNode.setIsOpened(true);
            treeView.addNode(rootTreeNode);
            treeView.setRootVisible(false);
            getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "QualiStandardEditPlugin_3", "tdc-caqm-formplugin", new Object[0]));
            return;
        }
        // 命中节点及其所有父节点
        List<TreeNode> containsTextTreeNodeAndParentNodeList = new ArrayList<TreeNode>(8);
        //将每个子树以及父树都找出来放入上面的数组里
        for (TreeNode treeNode : containsTextTreeNodeList) {
            containsTextTreeNodeAndParentNodeList.add(treeNode);
            // Ancestors of several matches may be added more than once; the set built below
            // removes the duplicates.
            getAllParentTreeNode(treeNodeList.get(0), treeNode, containsTextTreeNodeAndParentNodeList, treeNodeList);
        }
        // 将树节点挂到根节点下
        rootTreeNode.addChildren(treeNodeList);
        //将不在上面树里的删除，只保留命中搜索条件的子树
        // 提高查询匹配效率,用 Set 集合减少时间复杂度
        Set<String> containsTextIdSet = new HashSet<String>(16);
        for (TreeNode treeNode : containsTextTreeNodeAndParentNodeList) {
            containsTextIdSet.add(treeNode.getId());
        }
        // 删除不包含在containsTextIdSet集合中的节点
        for (String id : allTreeIdList) {
            if (!containsTextIdSet.contains(id)) {
                // Any node that is neither a match nor an ancestor of one is removed from under
                // the root.
                rootTreeNode.deleteChildNode(id);
            }
        }
        //设置到树上
        treeView.deleteAllNodes();
        rootTreeNode.setIsOpened(true);
        // 将过滤后的所有节点数据保存起来
        treeView.addNode(rootTreeNode);
        treeView.setRootVisible(false);
    }

    /**
     * 递归收集所有子级树节点的id,以及文本中包含搜索文本的树节点
     *
     * @param fatherTreeNode              从树信息的第一个树节点开始迭代
     * @param containsTextTreeNodeList    包含了搜索文本的所有树节点
     * @param allTreeIdList               所有树节点,包含文本的树节点,以及没有包含文本的树节点
     * @param searchText                  搜索的文本
     */
    private void getContainsSearchTextPathIds(TreeNode fatherTreeNode, List<TreeNode> containsTextTreeNodeList, List<String> allTreeIdList, String searchText) {

        // 如果没有子级树信息,结束迭代
        if (CollectionUtils.isEmpty(fatherTreeNode.getChildren())) {
            return;
        }
        // Post-order: a child's whole subtree is visited and its ids recorded before the child's
        // own id. Only children are matched against the text, so a top-level node is kept only as
        // an ancestor of a match. The match is a case-sensitive substring test, and an empty
        // search text matches every child.
        for (TreeNode treeNode : fatherTreeNode.getChildren()) {
            getContainsSearchTextPathIds(treeNode, containsTextTreeNodeList, allTreeIdList, searchText);
            allTreeIdList.add(treeNode.getId());// 节点id
            // 如果当前树节点中的文本包含搜索的文本,记录该树节点
            if (treeNode.getText().contains(searchText)) {
                containsTextTreeNodeList.add(treeNode);// 节点对象
            }
        }
    }

    /**
     * 树节点选中事件
     *
     * @param treeNodeCheckEvent 树节点选中事件对象
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // Only logs the checked node id; getKey's result is discarded.
        TreeView source = (TreeView) treeNodeCheckEvent.getSource();
        source.getKey();
        String currentNodeId = (String) treeNodeCheckEvent.getNodeId();
        logger.info("当前树节点id为：" + currentNodeId);
    }

    /**
     * 根据id获取当前树节点
     *
     * @param node              当前树信息的第一个树节点
     * @param currentNodeId     当前树节点id
     * @param targetTreeNode    当前树节点
     * @return  当前树节点
     */
    private TreeNode getCurrentNodeIdTreeNode(TreeNode node, String currentNodeId, TreeNode targetTreeNode, List<TreeNode> allTreeNode) {
        // 如果树数据为空,返回空树节点
        if (CollectionUtils.isEmpty(node.getChildren())) {
            return null;
        }
        for (TreeNode treeNode : allTreeNode) {
            if (currentNodeId.equals(treeNode.getId())) {
                targetTreeNode = treeNode;
                return targetTreeNode;
            }
            // 迭代出每个树子节点,直到子节点id与当前树子节点id一致
            targetTreeNode = getCurrentNodeIdTreeNode(treeNode, currentNodeId, targetTreeNode, treeNode.getChildren());
            if (targetTreeNode != null) {
                return targetTreeNode;
            }
        }
        return targetTreeNode;
    }

    /**
     * 获取当前节点的父级树节点
     *
     * @param treeNode          当前树信息第一个树节点对象
     * @param currentTreeNode   当前树节点对象
     * @param checkNodeList     包含了搜索文本的所有树节点
     * @param allTreeNode       所有树的树数据
     */
    private void getAllParentTreeNode(TreeNode treeNode, TreeNode currentTreeNode, List<TreeNode> checkNodeList, List<TreeNode> allTreeNode) {
        //判断父节点为空检查结束递归
        if (currentTreeNode == null) {
            return;
        }
        // 获取当前树节点的父级树节点
        TreeNode resultTreeNode = getCurrentNodeIdTreeNode(treeNode, currentTreeNode.getParentid(), null, allTreeNode);
        if (resultTreeNode != null) {
            checkNodeList.add(resultTreeNode);
        }
        // 继续递归查找父级树节点的上级节点
        getAllParentTreeNode(treeNode, resultTreeNode, checkNodeList, allTreeNode);
    }

    private void sendParamToChangePage(String pageKey, String paramValue) {
        // 清空pageKey对应的页面缓存
        getView().getPageCache().put(pageKey, null);

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        customParams.put("dataChangedKey", paramValue);
        // 将界面打开参数写入页面缓存
        getView().getPageCache().put("customParamMap", SerializationUtils.toJsonString(customParams));
    }

    /**
     * 检查业务组织及变更 任职资格等级 考核形式  能力素质维度 及维度项
     * @return true检测到变更  false 未检测到变更
     */
    private boolean dataChangeCheck(String opKey) {
        // 检查数据是否由当前使用组织创建
        String useOrgID = (String)getView().getFormShowParameter().getCustomParam("useorgId");
        DynamicObject createorg = (DynamicObject)getModel().getValue("createorg");
        String createorgId = String.valueOf(createorg.getPkValue());
        // Editing is refused when the record's creating org differs from the useorgId passed in.
        // Returning true here stops the caller just as a detected change would.
        if(!createorgId.equals(useOrgID)){
            this.getView().showTipNotification(ResManager.loadKDString("不能变更非本组织创建的数据。", "QualiStandardEditPlugin_22", "tdc-caqm-formplugin", new Object[0]));
            return true;
        }

        // 检测到 任职资格等级 发生变更，则直接返回，下面并不检测考核形式 能力素质维度 及维度项的变更
        // 检查 任职资格等级是否已经发生变更
        if(qualiRankIsChange()){
            String content = ResManager.loadKDString("检测到“任职资格等级”发生变更，将会清空您已经录入的部分信息，请重新选择“等级方案“后完成标准配置。", "QualiStandardEditPlugin_23", "tdc-caqm-formplugin", new Object[0]);
            // 设置任职资格等级变更标记
            sendParamToChangePage("QualiRankNotCheckChange", "QualiRankChangedFlag");
            formService.showDataChangeForm(content, this, "qualiRankChanged");
            return true;
        }

        // 检查 考核形式 能力素质维度 及维度项是否已经发生变更
        boolean assessFormIsChange = "insertdata_his".equals(opKey) ? assessFormIsChangeByEntry() : assessFormIsChangeByView();
        boolean itemIsChange = "insertdata_his".equals(opKey) ? itemIsChangeByEntry() : itemIsChangeByView();
        boolean groupIsChange = "insertdata_his".equals(opKey) ? groupIsChangeByEntry() : groupIsChangeByView();
        if(assessFormIsChange || itemIsChange || groupIsChange){
            // 根据检测 结果，上面三个方法获取到的变更ID已经存入了PageCache，下面根据 PageCache中的变更ID从缓存中将变更数据清除
            // 获取缓存中的变更数据
            IPageCache pageCache = getPageCache();
            String changedItemIdStr = pageCache.get("itemChangeIds");
            Set<Long> changedItemHisIds = new HashSet<Long>(16);
            if(HRStringUtils.isNotEmpty(changedItemIdStr)) changedItemHisIds =  (Set<Long>) SerializationUtils.deSerializeFromBase64(changedItemIdStr);

            String assessFormChangeIdsStr = pageCache.get("assessFormChangeIds");
            Set<Long> changedAssessFormHisIds = new HashSet<Long>(16);
            if(HRStringUtils.isNotEmpty(assessFormChangeIdsStr)) changedAssessFormHisIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(assessFormChangeIdsStr);

            String groupChangeIdStr = pageCache.get("groupChangeIds");
            Set<Long> changedGroupIds = new HashSet<Long>(16);
            if(HRStringUtils.isNotEmpty(groupChangeIdStr)) {
                changedGroupIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(groupChangeIdStr);
                // A changed group also counts as an item change, so the items under it are cleared
                // and reported too.
                itemIsChange = true;  // 维度变更时，维度下的维度项也视为变更
            }

            String itemGroupChangeIdStr = pageCache.get("itemGroupChangeIds");
            if(HRStringUtils.isNotEmpty(itemGroupChangeIdStr)) {
                Set<Long> itemGroupChangeIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(itemGroupChangeIdStr);
                changedItemHisIds.addAll(itemGroupChangeIds);
                itemIsChange = true;  // 变更的维度项并入能力素质项的变更
                // 没有维度变更时，标记需要刷新一级能力素质维度
                if(HRCollUtil.isEmpty(changedGroupIds)){
                    getView().getPageCache().put("needreflevelonegroupflex","true");
                }
            }

            Long lowRankId = HRDyObjectPropUtil.getId((DynamicObject)getModel().getValue("lowestrankcombo"));
            Long highRankId = HRDyObjectPropUtil.getId((DynamicObject)getModel().getValue("highstrankcombo"));
            DynamicObject rankScheme = (DynamicObject) getModel().getValue("rankscheme");
            Set<Long> rankScope = getRankScopeInScheme(lowRankId, highRankId, rankScheme);
            for (Long quaRankEntryId : rankScope) {
                QuaStdRankEntryConfig config = qualificationApplicationService.buildQuaStdRankEntryConfig(quaRankEntryId, getModel().getDataEntity(true));
                // 修改 rankConfigCache 缓存，将变更的项目清空
                if(changedAssessFormHisIds.contains(config.getAssessForm())) config.setAssessForm(null); //如果变更ID中包含缓存中的 考核形式ID，则将缓存中的 考核形式ID 清空
                List<CapGroupInfo> capGroupInfos = config.getCapGroupInfos();
                if(HRCollUtil.isNotEmpty(capGroupInfos)){
                    // 清空变更的 能力素质
                    Iterator<CapGroupInfo> capGroupInfoIterator = capGroupInfos.iterator();
                    while (capGroupInfoIterator.hasNext()){
                        CapGroupInfo next = capGroupInfoIterator.next();
                        if(changedGroupIds.contains(next.getCapacityGroupId())) capGroupInfoIterator.remove();
                    }
                }
                // 将能力素质中的变更的 能力素质项全部清空
                for (CapGroupInfo capGroupInfo : capGroupInfos) {
                    // An effectively final copy is needed for the lambda, because
                    // changedItemHisIds may be reassigned above.
                    Set<Long> finalChangedItemHisIds = changedItemHisIds;
                    List<CapItemInfo> newCapItemInfos = capGroupInfo.getCapItemInfos().stream().filter(capItemInfo -> !finalChangedItemHisIds.contains(capItemInfo.getCapItemId())).collect(Collectors.toList());
                    capGroupInfo.setCapItemInfos(newCapItemInfos);
                }
                // The cleaned config overwrites the cached one for this rank entry, so the next
                // read of that rank sees the changed parts emptied.
                pageCache.put("rankConfigCache-" + quaRankEntryId, SerializationUtils.serializeToBase64(config));
            }
        }

        // 提示
        String tipsStr = "";
        // Bit flags: 4 means assessment form, 2 means capability group and 1 means capability
        // item. Example: an assessment form change plus an item change gives 5, which is sent as
        // "101"; an item change alone gives "001".
        Integer value = 0;   // 标记出变更的值，包括 是否变更过 考核形式，能力素质维度，能力素质维度项
        if(assessFormIsChange) {
            String splitSymbol = HRStringUtils.isNotEmpty(tipsStr) ? "、" : "";
            tipsStr = CommUtils.appendStr(tipsStr, splitSymbol, ResManager.loadKDString("考核形式", "QualiStandardEditPlugin_28", "tdc-caqm-formplugin", new Object[0]));
            value += 4;
        }
        if(groupIsChange){
            String splitSymbol = HRStringUtils.isNotEmpty(tipsStr) ? "、" : "";
            tipsStr = CommUtils.appendStr(tipsStr, splitSymbol, ResManager.loadKDString("能力素质维度", "QualiStandardEditPlugin_29", "tdc-caqm-formplugin", new Object[0]));
            value += 2;
        }
        if(itemIsChange){
            String splitSymbol = HRStringUtils.isNotEmpty(tipsStr) ? "、" : "";
            tipsStr = CommUtils.appendStr(tipsStr, splitSymbol, ResManager.loadKDString("能力素质项", "QualiStandardEditPlugin_30", "tdc-caqm-formplugin", new Object[0]));
            value += 1;
        }

        if(HRStringUtils.isNotEmpty(tipsStr) && value > 0){
            String content = ResManager.loadKDString("检测到“{0}”发生变更，变更内容将被清除，请在内容清除后重新配置。", "QualiStandardEditPlugin_31", "tdc-caqm-formplugin", new Object[]{tipsStr});
            // 将变更标记转为三位二进制串
            String binaryStr = Integer.toBinaryString(value);
            // Pads to exactly three digits so that each position always stands for the same flag,
            // whatever the highest set bit is.
            binaryStr = StringUtils.leftPad(binaryStr, 3,"0");
            formService.showDataChangeForm(content, this, CommUtils.appendStr("changePropertiesPrefix:", binaryStr));
            return true;
        }else{
            return false;
        }
    }

    /**
     * 检查考核形式是否已经发生变更
     *
     * @return boolean
     */
    private boolean assessFormIsChangeByEntry() {
        DynamicObjectCollection requireRows = getModel().getDataEntity(true).getDynamicObjectCollection("qualirequireentity");
        if(CollectionUtils.isEmpty(requireRows)) return false;
        // 遍历qualirequireentity分录
        List<Long> sourceVIds = requireRows.stream().map(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("assessform"))).collect(Collectors.toList());
        Set<Long> assessFormChangeIds = getChangedIds(sourceVIds, "caqm_assessform");
        if(assessFormChangeIds.isEmpty()) return false;
        getView().getPageCache().put("assessFormChangeIds", SerializationUtils.serializeToBase64(assessFormChangeIds));
        return true;
    }

    /**
     * 查看模式下检测考核形式是否已经发生变更
     * @return boolean
     */
    private boolean assessFormIsChangeByView() {
        IPageCache pageCache = getPageCache();
        Set<Long> quaRankEntryIds = getSelectedQuaRankIds();
        List<Long> assessFormVidList = new ArrayList<>(16);
        for (Long quaRankEntryId : quaRankEntryIds) {
            String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
            // Ranks whose config tab page is not open are skipped, so in view mode only open tabs
            // take part in the check. An empty assessform on a tab is skipped as well.
            if (!getView().existView(pageId)) continue;
            IFormView tabPageView = getView().getView(pageId);
            if(tabPageView == null) continue;
            IDataModel tabPageModel = tabPageView.getModel();
            DynamicObject configDataEntity = tabPageModel.getDataEntity();
            DynamicObject assessForm = configDataEntity.getDynamicObject("assessform");
            if (assessForm != null) {
                assessFormVidList.add(HRDyObjectPropUtil.getId(assessForm));
            }
        }
        Set<Long> assessFormChangeIds = getChangedIds(assessFormVidList, "caqm_assessform");
        if(assessFormChangeIds.isEmpty()) return false;
        pageCache.put("assessFormChangeIds", SerializationUtils.serializeToBase64(assessFormChangeIds));
        return true;
    }

    /**
     * 清空任职资格等级
     */
    private void rankSchemeCleaning() {
        // 重置任职资格等级
        getView().getPageCache().put("rankscheme", "false");
        getModel().setValue("rankscheme", null);
        clearRankLevelConfig();
    }

    /**
     * 将 历史数据ID转换成版本号
     * 根据缓存数据和数据库数据的版本号对比，判断表单是否已经被变更
     * @param sourceVIds 进行判断的历史数据ID
     * @param entityName 变更单据名称
     * @return Set<Long> 发生变更的历史数据ID
     */
    private Set<Long> getChangedIds(List<Long> sourceVIds, String entityName) {
        // 通过被操作的历史数据ID，加载出历史数据，根据历史数据获得 其对应的版本ID-boid
        Map<Object, DynamicObject> verMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,boid", new QFilter[]{new QFilter("id", "in", sourceVIds)});
        // The map keys are primary keys, so the boid values found here are used as ids for the
        // second lookup in the same entity.
        List<Long> boIds = verMap.values().stream().map(item -> item.getLong("boid")).collect(Collectors.toList());
        Map<Object, DynamicObject> boMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,sourcevid", new QFilter[]{new QFilter("id", "in", boIds)});
        // Compares each given history id with the latest version recorded on its business object.
        // Example: if history id 11 belongs to boid 7 and record 7 now points to sourcevid 12,
        // then 11 is returned as changed. Duplicate ids collapse into one entry, and an empty
        // input list gives an empty set.
        Set<Long> changeIds = new HashSet<>(sourceVIds.size());
        for (Long vid : sourceVIds) {
            DynamicObject itemVo = verMap.get(vid);
            long boId = itemVo.getLong("boid");
            DynamicObject itemBo = boMap.get(boId);
            long latestVid = itemBo.getLong("sourcevid");
            // vid is a Long and latestVid is an unboxed long, so equals compares the numeric value
            // after autoboxing.
            if (!vid.equals(latestVid)) {
                changeIds.add(vid);
            }
        }
        return changeIds;
    }

}
