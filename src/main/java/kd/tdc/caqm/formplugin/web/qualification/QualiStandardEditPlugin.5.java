package kd.tdc.caqm.formplugin.web.qualification;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.lang3.StringUtils;

public class QualiStandardEditPlugin
    extends AbstractFormPlugin
    implements SearchEnterListener, TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {

    /**
     * 基本信息完整性校验
     */
    private boolean baseMsgTabDataIntegrity(Map<String, Boolean> mustInputMap) {
        List<String> list = new ArrayList<>(10);

        Object createOrgValue = getModel().getValue("createorg");

        // Each required-field key must be present in mustInputMap, because unboxing a missing
        // entry throws NullPointerException. The checks only collect names, and one notification
        // lists all missing fields.
        if (mustInputMap.get("createorg") && createOrgValue == null) {
            list.add(ResManager.loadKDString("创建组织", "QualiStandardEditPlugin_4", "tdc-caqm-formplugin", new Object[0]));
        }

        String numberValue = (String)getModel().getValue("number");
        if (mustInputMap.get("number") && StringUtils.isEmpty(numberValue)) {
            list.add(ResManager.loadKDString("编码", "QualiStandardEditPlugin_5", "tdc-caqm-formplugin", new Object[0]));
        }

        OrmLocaleValue nameValue = (OrmLocaleValue)getModel().getValue("name");
        // The name value itself is expected to be non-null. Only its locale text is checked for
        // emptiness.
        if (mustInputMap.get("name") && StringUtils.isEmpty(nameValue.getLocaleValue())) {
            list.add(ResManager.loadKDString("名称", "QualiStandardEditPlugin_6", "tdc-caqm-formplugin", new Object[0]));
        }

        String value = (String)getModel().getValue("ctrlstrategy");
        if (mustInputMap.get("ctrlstrategy") && StringUtils.isEmpty(value)) {
            list.add(
                ResManager.loadKDString("控制策略", "QualiStandardEditPlugin_7", "tdc-caqm-formplugin", new Object[0]));
        }

        if (list.size() > 0) {
            appendNotification(list);
            return false;
        }

        return true;
    }

    /**
     * 适用范围 - 页签 完整性校验
     */
    private boolean rangeApplicationTabDataIntegrity(Map<String, Boolean> mustInputMap) {
        List<String> list = new ArrayList<>(10);
        Object designOrgValue = getModel().getValue("designorg");

        if (mustInputMap.get("designorg") && designOrgValue == null) {
            list.add(ResManager.loadKDString("职位体系管理组织", "QualiStandardEditPlugin_8", "tdc-caqm-formplugin",
                new Object[0]));
        }

        Object jobScmValue = getModel().getValue("jobscm");
        if (mustInputMap.get("jobscm") && jobScmValue == null) {
            list.add(ResManager.loadKDString("职位体系方案", "QualiStandardEditPlugin_9", "tdc-caqm-formplugin", new Object[0]));
        }

        if (list.size() > 0) {
            appendNotification(list);
            return false;
        }

        return true;
    }

    /**
     * 组装提示信息
     */
    private void appendNotification(List<String> list) {
        String defeatedControlName = "";

        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                defeatedControlName = CommUtils.appendStr(list.get(i));
            }
            if (i > 0) {
                defeatedControlName = CommUtils.appendStr(defeatedControlName, "、", list.get(i));
            }
        }

        getView()
            .showTipNotification(
                MessageFormat.format(ResManager.loadKDString("请按要求填写“{0}”。", "QualiStandardEditPlugin_1",
                    "tdc-caqm-formplugin", new Object[0]), defeatedControlName));
    }

    /**
     * 已选列表子单据 完整性校验
     */
    private boolean rangeApplicationJobSeqEntityDataIntegrity(Map<String, Boolean> mustInputMap) {
        DynamicObjectCollection value = (DynamicObjectCollection)getModel().getEntryEntity("qualijobseqentity");

        // Unlike the other checks, an empty selected list is shown as an error, not a tip.
        if (mustInputMap.get("jobseq") && value.size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("“适用范围”的“已选列表”不可为空。",
                "QualiStandardEditPlugin_21", "tdc-caqm-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 点击>,<,<<,>>后的刷新
     *
     * @param pageCache 页面缓存信息
     * @param cacheTreeNodeKey 缓存名
     * @param treeControlName 控件名
     */
    private void refreshRightTreeFromCache(IPageCache pageCache, String cacheTreeNodeKey, String treeControlName) {
        TreeNode rightRoot = new TreeNode();

        // 从缓存中取出树对象
        String cacheRootJsonString = pageCache.get(cacheTreeNodeKey);
        // With no cached tree, nothing is moved and no message is shown.
        if (cacheRootJsonString == null) {
            return;
        }
        List<TreeNode> cacheNodeList = SerializationUtils.fromJsonStringToList(cacheRootJsonString, TreeNode.class);
        TreeView treeView = (TreeView)getControl(treeControlName);
        List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();

        // With nothing checked, the user gets a tip and both trees are left unchanged.
        if (selectedNodeId.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先勾选数据，再进行操作。", "QualiStandardEditPlugin_2",
                "tdc-caqm-formplugin", new Object[0]));
            return;
        }

        Set<String> selectedSet = new HashSet<>(selectedNodeId);

        // 如果是从左树移动则补齐丢失的部分Id
        if ("jobscmtree".equals(treeControlName)) {
            String leftRootJsonString = pageCache.get("initLeftRoot");
            addLoseId(selectedSet, selectedNodeId, leftRootJsonString);

            // The ids already in the right tree are added to the selected set, so a move from the
            // left adds to the right tree instead of replacing it.
            String rightRootJsonString = pageCache.get("rightTreeCache");
            if (StringUtils.isNotEmpty(rightRootJsonString)) {
                List<TreeNode> rightNodeList =
                    SerializationUtils.fromJsonStringToList(rightRootJsonString, TreeNode.class);
                List<String> rightTreeIds = CommUtils.getAllTreeIdFromTreeNode(rightNodeList);
                selectedSet.addAll(rightTreeIds);
            }
        }

        rightRoot.addChildren(cacheNodeList);

        // 筛选出要删除的部分
        Predicate<TreeNode> predicate;
        // The two predicates are opposite. Moving from the left tree deletes every node not in the
        // selected set, so the right tree keeps the selected ids plus its earlier ids. Moving back
        // deletes the selected ids.
        if ("initLeftRoot".equals(cacheTreeNodeKey)) {
            predicate = treeNode -> !selectedSet.contains(treeNode.getId());
        }
        else {
            predicate = treeNode -> selectedSet.contains(treeNode.getId());
        }

        List<String> deleteIdList = new ArrayList<>(8);
        getDeleteIdList(cacheNodeList, deleteIdList, predicate);

        for (String id : deleteIdList) {
            // 删除已选中的没用的节点
            rightRoot.deleteChildNode(id);
        }

        // The right tree is always rebuilt from scratch under a hidden virtual root, with every
        // level expanded.
        TreeView rightTreeView = (TreeView)getControl("jobviewtree");

        rightTreeView.deleteAllNodes();

        rightRoot.setIsOpened(true);
        openCskRightTree(rightRoot);

        rightTreeView.addNode(rightRoot);
        rightTreeView.setRootVisible(false);
        List<TreeNode> children = rightRoot.getChildren();
        pageCache.put("rightTreeCache", SerializationUtils.toJsonString(children));
        // 如果右树的值为空,则将缓存设置为null
        if (CollectionUtils.isEmpty(children)) {
            pageCache.put("rightTreeCache", null);
            initTreeView(pageCache.get("rightTreeCache"), "jobviewtree");
        }
        // 解析右树节点拼接成list 分别往三个父模型中设置值
        parseTreeAndSetEntry();

        // Cleared after every move.
        pageCache.put("justRunOneTime", null);
    }

    /**
     * 移动>,<,<<,>> 4个按钮后 如果点击的是左树 筛选掉的部分ID
     *
     * @param set 已经选中的ID集合
     * @param selectedNodeIds 已经勾选的节点信息
     * @param leftRootJsonString 左树默认进去的缓存key
     */
    private void addLoseId(Set<String> set, List<String> selectedNodeIds, String leftRootJsonString) {

        // 取已选节点ID中冒号前的前缀作为根节点ID
        Map<String, String> rootKeyMap =
            set.stream().collect(Collectors.toMap(str -> str.split(":")[0], str -> str, (oldValue, newValue) -> {
                return newValue;
            }));

        // The text before the first ":" of each selected id is treated as a root id and added to
        // the set. Only the keys are used, so the merge choice has no effect.
        set.addAll(rootKeyMap.keySet());

        // 从左树的缓存中获取对象
        List<TreeNode> leftNodeList = SerializationUtils.fromJsonStringToList(leftRootJsonString, TreeNode.class);
        for (TreeNode treeNode : leftNodeList) {
            // 只有父节点为已移动到右树的节点下,同时有子节点的才需要补齐子节点ID
            if (set.contains(treeNode.getId())) {
                List<String> maybeNeedAddIdList = new ArrayList<>(8);
                getLostPartId(maybeNeedAddIdList, treeNode, set, selectedNodeIds);
            }
        }
    }

    /**
     * Backtracking walk: the list holds the ids on the path from the starting node down to the
     * current node. When a leaf with no children list is reached and that leaf was checked, every
     * id on that path is added to the set, so the ancestors of a checked leaf move with it.
     */
    private void getLostPartId(List<String> maybeNeedAddIdList, TreeNode parentTreeNode, Set<String> set,
        List<String> selectedNodeIds) {
        if (parentTreeNode.getChildren() == null) {
            if (selectedNodeIds.contains(parentTreeNode.getId())) {
                set.addAll(maybeNeedAddIdList);
            }
            return;
        }
        for (TreeNode treeNode : parentTreeNode.getChildren()) {
            String id = treeNode.getId();
            maybeNeedAddIdList.add(id);
            getLostPartId(maybeNeedAddIdList, treeNode, set, selectedNodeIds);
            // 按String对象删除,而不是按下标删除
            maybeNeedAddIdList.remove(id);
        }
    }

    /**
     * 显示能控项目组信息
     */
    private void showStorageMsg() {

        // 获取能控项目组信息
        List<DynamicObject> storageList = getStorageInfo();
        // 初始化隐藏能控信息
        boolean storageIsEmpty = HRCollUtil.isEmpty(storageList);
        getView().setVisible(!storageIsEmpty, "storageentityflex");
        getView().setVisible(storageIsEmpty, "emptystoragetext");

        if (storageIsEmpty) {
            getModel().deleteEntryData("storageentity");
            return;
        }

        Set<Long> capItemVIdSet = storageList.stream()
            .flatMap(s -> s.getDynamicObjectCollection("entryentity").stream())
            .map(row -> row.getLong("capitem.sourcevid")).collect(Collectors.toSet());
        // The set of capitem source version ids is cached as Base64 for later reads in this page.
        getPageCache().put("capItemsInCapStorage", SerializationUtils.serializeToBase64(capItemVIdSet));
        cacheItemGroupInheritPathInfo(capItemVIdSet);

        // 有能控
        getView().setVisible(true, "storageentityflex", "storagetitleflex");
        // 删除能控分录数据
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        model.deleteEntryData("storageentity");
        // 设置能控信息
        Set<String> storageNumberSet =
            storageList.stream().map(s -> s.getString("number")).collect(Collectors.toSet());
        // Creates one row per distinct number, not per loaded group.
        getModel().batchCreateNewEntryRow("storageentity", storageNumberSet.size());
        // Values are set between beginInit and endInit, so no change events fire for each cell.
        // updateView is then needed to show them.
        model.beginInit();
        Set<String> existsNumber = new HashSet<>(storageList.size());
        // Rows were created once per distinct number, so j advances only the first time a number
        // is seen. This keeps the row index in step when several groups share a number.
        for (int i = 0, j = 0; i < storageList.size(); i++) {
            if (existsNumber.add(storageList.get(i).getString("number"))) {
                getModel().setValue("storage", storageList.get(i).getLong("id"), j);
                getModel().setValue("storagename", storageList.get(i).getString("name"), j);
                getModel().setValue("storagedesc", storageList.get(i).getString("description"), j);
                ++j;
            }
        }
        model.endInit();
        getView().updateView("storageentity");
    }

    private void cacheItemGroupInheritPathInfo(Set<Long> capItemVIdSet) {
        Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup",
                "id,name,parentdim", null);
        // If two groups share an id, the later one wins.
        Map<Long, DynamicObject> groupIdMap = allCapacityGroupMap.values().stream()
                .collect(Collectors.toMap(group -> group.getLong("id"), Function.identity(), (v1, v2) -> v2));
        Map<Long, DynamicObject> groupIdParentMap = new HashMap<>(allCapacityGroupMap.size());
        for (DynamicObject group : allCapacityGroupMap.values()) {
            groupIdParentMap.put(group.getLong("id"), group.getDynamicObject("parentdim"));
        }

        Map<Object, DynamicObject> capacityItemMap =
                BusinessDataServiceHelper.loadFromCache(capItemVIdSet.toArray(), "hbss_capacityitem");
        Map<Long, CapItemInfo> pathMap = getGroupInheritPathInfoMap(capacityItemMap, groupIdMap, groupIdParentMap);
        getPageCache().put("itemGroupInheritPathInfo", SerializationUtils.serializeToBase64(pathMap));
    }

    /**
     * 解析TreeView 设置实体数据
     */
    private void parseTreeAndSetEntry() {
        IPageCache pageCache = getView().getPageCache();
        // 从右树获取数据并设置实体单据数据
        String rightRootString = pageCache.get("rightTreeCache");
        if (StringUtils.isEmpty(rightRootString)) {
            // 如果右树没有数据,则删除所有子模型中的数据
            deleteTreeEntryData();
            return;
        }
        // 根据右树获取序列 族 类三个模型的数据
        List<String> pathStrList = getPathStrList(rightRootString);
        // 设置已选列表的entry
        setDataEntity(pathStrList, "qualijobseqentity", "jobseq", 1);
        // 设置所属序列列表的entry
        setDataEntity(pathStrList, "qualijobfamilyentity", "jobfamily", 2);
        // 设置所属子序列entity
        setDataEntity(pathStrList, "qualijobclassentity", "jobclass", 3);
    }

    /**
     * 解析Tree 将右树组成三个子模型数据
     */
    private List<String> getPathStrList(String rightRootString) {
        List<TreeNode> rightTreeNodeList = SerializationUtils.fromJsonStringToList(rightRootString, TreeNode.class);
        // 存放右树中所有叶子节点的路径
        List<String> pathStrList = new ArrayList<>(8);

        // jobscm must be set before the right tree has data. Otherwise getString is called on
        // null.
        DynamicObject jobScmValue = (DynamicObject)getModel().getValue("jobscm");
        // 获取职位体系id 用于替换替换右侧树id中前缀
        String jobScmId = jobScmValue.getString("id");
        for (TreeNode treeNode : rightTreeNodeList) {
            getTreePath(treeNode, treeNode.getId(), pathStrList, CommUtils.appendStr(jobScmId, ":"));
        }
        return pathStrList;
    }

    /**
     * 递归获取右树路径 记录到数组中
     *
     * @param fatherTreeNode 父树的节点
     * @param pathStr 解析后的路径id
     * @param pathStrList 存放所有的pathStr
     * @param replaceStr 替换前缀含:的字符串
     */
    private void getTreePath(TreeNode fatherTreeNode, String pathStr, List<String> pathStrList, String replaceStr) {
        // 如果没有子节点则解析出的父节点id即为路径
        if (CollectionUtils.isEmpty(fatherTreeNode.getChildren())) {
            pathStrList.add(pathStr);
            return;
        }
        for (TreeNode treeNode : fatherTreeNode.getChildren()) {
            // 拼接路径
            String appendStr = CommUtils.appendStr(";", treeNode.getId()).replace(replaceStr, "");
            pathStr += appendStr;
            getTreePath(treeNode, pathStr, pathStrList, replaceStr);
            // 拼接完子节点的id 需要剪切掉以便于下次拼接
            pathStr = pathStr.replace(appendStr, "");
        }
    }

    /**
     * 设置三个子模型的数据
     *
     * @param pathStrList 所有的路径组成的list
     * @param entryName 模型标识
     * @param fieldName 子模型中数据对应的字段名
     * @param index 标识设置第几个子模型
     */
    private void setDataEntity(List<String> pathStrList, String entryName, String fieldName, int index) {
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        model.deleteEntryData(entryName);
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField(fieldName);
        // 获取路径筛选后重复元素
        Set<String> pathStrSet = new HashSet<>(pathStrList);
        for (String str : pathStrSet) {
            // 获取已选中的ID路径
            String[] jobIdArr = str.split(";");
            // 已选列表和所属序列只读取路径中对应下标的ID
            if (index < 3) {
                Long jobId = getJobId(jobIdArr, index);
                if (jobId == 0) {
                    continue;
                }
                setter.addRow(new Object[] {jobId});
                continue;
            }

            // 所属子序列分录读第4-n个路径中ID
            if (index == 3) {
                if (jobIdArr.length < 4) {
                    continue;
                }
                for (int i = 3; i < jobIdArr.length; i++) {
                    Long jobId = getJobId(jobIdArr, i);
                    if (jobId == 0) {
                        continue;
                    }
                    setter.addRow(new Object[] {jobId});
                }
            }
        }

        // With no rows, the entry stays empty after the delete above.
        if (setter.getCount() > 0) {
            model.batchCreateNewEntryRow(entryName, setter);
        }
        model.endInit();
        getView().updateView(entryName);
    }

    /**
     * 解析ID字符串
     *
     * @param jobIdArr 职位数组
     * @param index 第几个
     */
    private Long getJobId(String[] jobIdArr, int index) {
        String value;
        try {
            value = jobIdArr[index].replaceAll("jobseq", "").replaceAll("jobfamily", "").replaceAll("jobclass", "");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // 下标越界时返回0,跳过当前分录的设置
            return 0L;
        }
        return Long.parseLong(value);
    }

    /**
     * 将已移动到右树或左树的节点id放入集合,后续需要删除
     *
     * @param rightChildren 上一记录的缓存
     * @param deleteidList 用与接收已移动到右树节点ID的列表
     * @param predicate 筛选条件:在左树则筛选出不在右树的节点,在右树上则筛选出已在右树种的节点
     */
    private void getDeleteIdList(List<TreeNode> rightChildren, List<String> deleteidList,
        Predicate<TreeNode> predicate) {
        if (rightChildren == null || rightChildren.size() == 0) {
            return;
        }
        // Recursion continues below a matching node, so matching descendants are collected as
        // well.
        for (TreeNode treeNode : rightChildren) {
            if (predicate.test(treeNode)) {
                deleteidList.add(treeNode.getId());
            }
            getDeleteIdList(treeNode.getChildren(), deleteidList, predicate);
        }
    }

    /**
     * 设置右树节点setIsOpened值,用来展开右树
     */
    private void openCskRightTree(TreeNode parentTree) {
        if (parentTree.getChildren() == null) {
            return;
        }

        for (TreeNode treeNode : parentTree.getChildren()) {
            treeNode.setIsOpened(true);
            openCskRightTree(treeNode);
        }
    }

    /**
     * 获取树的根节点
     *
     * @return 根节点对象
     */
    private TreeNode getRootTreeNode() {
        TreeNode rootTree = new TreeNode();
        rootTree.setText(ResManager.loadKDString("全部", "QualiStandardEditPlugin_0", "tdc-caqm-formplugin", new Object[0]));
        rootTree.setIsOpened(true);
        return rootTree;
    }

    /**
     * 搜索事件
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        Search search = (Search)searchEnterEvent.getSource();
        String searchText = searchEnterEvent.getText().trim();
        // 左树搜索信息
        if (StringUtils.equals("jobsearchap", search.getKey())) {
            treeSeach(searchText, "initLeftRoot", "jobscmtree");
        }
        // 右树搜索信息
        if (StringUtils.equals("viewsearchap", search.getKey())) {
            treeSeach(searchText, "rightTreeCache", "jobviewtree");
        }
    }

    /**
     * 树搜索
     *
     * @param searchText 查询条件值
     * @param cacheTreeNodeKey 查询缓存Key
     * @param controlName 控件名
     */
    private void treeSeach(String searchText, String cacheTreeNodeKey, String controlName) {
        TreeView treeView = (TreeView)getControl(controlName);
        IPageCache pageCache = getPageCache();
        // 从缓存中获取原Tree
        String rootString = pageCache.get(cacheTreeNodeKey);
        // With no cached tree, the search does nothing.
        if (StringUtils.isEmpty(rootString)) {
            return;
        }

        List<TreeNode> treeNodeList = SerializationUtils.fromJsonStringToList(rootString, TreeNode.class);

        TreeNode rootTreeNode = new TreeNode();
        // 根节点是虚拟节点
        if ("".equals(searchText)) {
            treeView.deleteAllNodes();
            rootTreeNode.setIsOpened(true);
            rootTreeNode.addChildren(treeNodeList);
            treeView.addNode(rootTreeNode);
            treeView.setRootVisible(false);
        }
        else {
            doSearch(searchText, treeView, treeNodeList, rootTreeNode);
        }
    }

}
