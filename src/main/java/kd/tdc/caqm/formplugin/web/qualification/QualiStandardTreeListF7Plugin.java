/*
 * Builds the selection tree for a qualification-standard tree list and turns the clicked node into
 * list filters. The tree has an "all" root, then business-domain (jobscm) nodes, and under each of
 * these the job sequences, families, classes and sub-classes that HbjmJobApplicationService
 * returns. queryDataAndInitTree picks the jobscm ids, and constructCskLeftTree builds the levels
 * from the top down, with each level returning a map from unique node id to node for the next
 * level to attach to. The finished root is stored in the page cache under "treeview", and
 * buildTreeListFilter restores it from there before adding its filters. Toggling isshowdisabled
 * rebuilds the tree and clicks the root again.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HbjmJobApplicationService;
import kd.tdc.caqm.common.utils.CommUtils;

public class QualiStandardTreeListF7Plugin extends StandardTreeListPlugin {
    /**
     * The service is obtained once per plugin instance and supplies the domain-to-sequence,
     * sequence-to-family and family-to-class relation rows for the tree levels.
     */
    private final HbjmJobApplicationService hbjmJobApplicationService = (HbjmJobApplicationService) ServiceFactory.getService(HbjmJobApplicationService.class);

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        // false means the first build applies the enable filter, matching isshowdisabled being
        // unset when the tree is first shown.
        this.queryDataAndInitTree(false);
    }

    /**
     * queryDisableFlag true keeps disabled standards; false adds enable = '1'. The flag only
     * matters when no jobscm custom parameter narrows the tree, because that branch skips the
     * standard query entirely.
     */
    private void queryDataAndInitTree(boolean queryDisableFlag) {
        List<Long> framejobIdList = new ArrayList<>();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long jobscm = (Long) customParams.get("jobscm");
        // 无jobscm参数或jobscm为0时，查询全部；否则只按该jobscm构建树；
        if (jobscm == null || jobscm == 0L) {
            List<QFilter> allFilters = new ArrayList<>(4);
            if ("caqm_qualistandardf7".equals(getView().getEntityId())) {
                allFilters.add(new QFilter("iscurrentversion", "=", "1"));
            }
            if (!queryDisableFlag) {
                // 查询启用的，则添加enable为1的过滤条件；
                allFilters.add(new QFilter("enable", "=", '1'));
            }

            // Only jobscm is loaded, because the tree needs just the distinct business domains
            // that have at least one matching standard.
            DynamicObject[] qualistandardDynamicObjects = BusinessDataServiceHelper.load("caqm_qualistandard", "jobscm", allFilters.toArray(new QFilter[0]));
            // When nothing matches, the tree and cache entry are reset to an empty root.
            if (qualistandardDynamicObjects.length == 0) {
                this.constructCskLeftTree(framejobIdList);
                return;
            }
            // Standards without a jobscm are dropped and duplicates removed, so for example three
            // standards under domain 5 and one under domain 7 give [5, 7].
            framejobIdList = Arrays.stream(qualistandardDynamicObjects)
                    .filter(d -> d.getDynamicObject("jobscm") != null)
                    .map(d -> d.getDynamicObject("jobscm").getLong("id"))
                    .distinct()
                    .collect(Collectors.toList());
        } else {
            // A caller-supplied jobscm is used as is, with no check that any enabled or current
            // standard exists for it.
            framejobIdList.add(jobscm);
        }
        this.constructCskLeftTree(framejobIdList);
    }

    /**
     * Each call replaces the tree model root, the tree view's nodes and the cached copy, so a
     * rebuild leaves no nodes from an earlier build.
     */
    private void constructCskLeftTree(List<Long> framejobIdList) {

        // 设置根节点
        TreeNode rootTree = new TreeNode("", "8609760E-EF83-4775-A9FF-CCDEC7C0B689", ResManager.loadKDString("全部", "QualiStandardEditPlugin_0",
                "tdc-caqm-formplugin", new Object[0]));
        // The root id is the fixed value that buildNodeClickFilter recognises as "no node filter".
        rootTree.setIsOpened(true);
        getTreeModel().setRoot(rootTree);

        // 设置业务领域节点及其下的职序节点
        Map<String, TreeNode> seqTreeNodeMap = this.setScmAndSeqTreeNode(framejobIdList, rootTree);
        // 设置职序下的职族节点
        Map<String, TreeNode> familyTreeNodeMap = this.setSeqAndFamilyTreeNode(framejobIdList, seqTreeNodeMap);
        // 设置职族下的职类及子职类节点
        this.setFamilyAndClassTreeNode(framejobIdList, familyTreeNodeMap);

        TreeView treeView = this.getControl("treeview");
        // Nodes are cleared before the root is added so the view does not keep the tree from a
        // previous build next to the new one.
        treeView.deleteAllNodes();
        treeView.setRootVisible(true);
        treeView.addNode(rootTree);
        IPageCache pageCache = this.getPageCache();

        // buildTreeListFilter reads this serialized copy back, so the cache key must match the one
        // read there.
        pageCache.put("treeview", SerializationUtils.serializeToBase64(rootTree));
    }

    /**
     * Domain nodes use the bare scmId as their id and go straight under the root, while sequence
     * nodes are keyed to that same scmId. This lets doTreeNodeRelation match them to the domain
     * map.
     */
    private Map<String, TreeNode> setScmAndSeqTreeNode(List<Long> framejobIdList, TreeNode rootTree) {
        DynamicObject[] sepArr = hbjmJobApplicationService.getScmAndSeqRelation(framejobIdList);
        Map<String, TreeNode> scmTreeNodeMap = new HashMap<>(16);
        Map<String, TreeNode> seqTreeNodeMap = new HashMap<>(16);
        Map<String, List<TreeNode>> scmAndSeqNodeListMap = new HashMap<>(16);

        for (DynamicObject object : sepArr) {
            // 添加或获取业务领域节点
            String scmId = CommUtils.parseId(object, "jobscm");
            // A parsed id of "0" marks a row without a domain; such rows create no nodes at all.
            if ("0".equals(scmId)) {
                continue;
            }
            String scmName = CommUtils.parseName(object, "jobscm");
            TreeNode scmTreeNode = new TreeNode(rootTree.getId(), scmId, scmName);
            // A TreeNode is built for every row, but only the first one seen for each scmId is
            // attached and kept, so a domain with several sequences appears once.
            if (scmTreeNodeMap.get(scmId) == null) {
                rootTree.addChild(scmTreeNode);
                scmTreeNode.setIsOpened(true);
                scmTreeNodeMap.put(scmId, scmTreeNode);
            }
            //创建本层节点并放入map中
            /**方法 解释总结：
             *      1.本方法作用：添加节点，并加入 了 节点Map
             *                   以及 前一级节点（fatherNode） 和 本级节点 的联系，放入了 节点联系Map中
             *      2.参数解释：
             *                  controlName 字段名
             *                  treeNodeMap 本级节点Map
             *                  relationNodeListMap 节点联系Map
             *                  dynamicObject 表单对象
             *                  scmId 业务领域ID
             *                  uniqueParentId 存放唯一主节点ID
             */
            this.parseDataToMap("jobseq", seqTreeNodeMap, scmAndSeqNodeListMap, object, scmId, scmId);
        }

        //将所有节点与Map中对应的业务领域节点联系在一起
        /**
         * 方法 解释总结：
         *      本方法作用在于将本层节点与前一层节点联系在一起，即建立连接
         */
        this.doTreeNodeRelation(scmTreeNodeMap, scmAndSeqNodeListMap);

        return seqTreeNodeMap;
    }

    /**
     * Family nodes are keyed to the parent sequence id built the same way parseDataToMap built the
     * sequence node id (scmId, ":", "jobseq", seqId). If that construction changes in one place,
     * families stop attaching.
     */
    private Map<String, TreeNode> setSeqAndFamilyTreeNode(List<Long> framejobIdList, Map<String, TreeNode> seqTreeNodeMap) {
        Map<String, TreeNode> familyTreeNodeMap = new HashMap<>(16);
        Map<String, List<TreeNode>> seqAndFamilyNodeListMap = new HashMap<>(16);
        DynamicObject[] familyArr = hbjmJobApplicationService.getSeqAndFamilyRelation(framejobIdList);

        for (DynamicObject object : familyArr) {
            String scmId = CommUtils.parseId(object, "jobscm");
            if ("0".equals(scmId)) {
                continue;
            }

            String seqId = CommUtils.parseId(object, "jobseq");
            if ("0".equals(seqId)) {
                continue;
            }
            // Including scmId in the key keeps one sequence shared by two domains as two separate
            // nodes.
            String seqUniqueId = CommUtils.appendStr(scmId, ":", "jobseq", seqId);
            this.parseDataToMap("jobfamily", familyTreeNodeMap, seqAndFamilyNodeListMap, object, scmId, seqUniqueId);
        }
        this.doTreeNodeRelation(seqTreeNodeMap, seqAndFamilyNodeListMap);

        return familyTreeNodeMap;
    }

    /**
     * Classes are grouped by jobclasslevel and processed in sorted key order. classTreeNodeMap
     * always holds the nodes of the level processed just before, so each level can only attach to
     * its immediate predecessor.
     */
    private void setFamilyAndClassTreeNode(List<Long> framejobIdList, Map<String, TreeNode> familyTreeNodeMap) {
        DynamicObject[] classAndSubClassArr = hbjmJobApplicationService.getFamilyAndClassRelation(framejobIdList);
        Map<String, List<DynamicObject>> classAndSubClassMap = new HashMap<>(16);
        //遍历数据，放进classAndSubClassMap中
        for (DynamicObject dynamicObject : classAndSubClassArr) {
            if (dynamicObject.get("jobclass") != null) {
                // Rows whose jobclass is null are skipped because they carry no level.
                String jobclasslevel = ((DynamicObject) (dynamicObject.get("jobclass"))).getString("jobclasslevel");
                if (classAndSubClassMap.get(jobclasslevel) == null) {
                    classAndSubClassMap.put(jobclasslevel, Lists.newArrayList(dynamicObject));
                } else {
                    classAndSubClassMap.get(jobclasslevel).add(dynamicObject);
                }
            }
        }
        //按键排序，循环处理
        List<String> sortJobclasslevelList = classAndSubClassMap.keySet().stream().sorted().collect(Collectors.toList());
        Map<String, TreeNode> classTreeNodeMap = new HashMap<>(16);
        for (String jobclasslevel : sortJobclasslevelList) {
            // Level "1" classes hang under family nodes, keyed to the family unique id; every
            // other level hangs under its parent class.
            if ("1".equals(jobclasslevel)) {
                Map<String, List<TreeNode>> familyAndClassNodeListMap = new HashMap<>(16);
                List<DynamicObject> classObjects = classAndSubClassMap.get(jobclasslevel);
                for (DynamicObject object : classObjects) {
                    String scmId = CommUtils.parseId(object, "jobscm");
                    if ("0".equals(scmId)) {
                        continue;
                    }
                    String familyId = CommUtils.parseId(object, "jobfamily");
                    if ("0".equals(familyId)) {
                        continue;
                    }
                    // familyUniqueId must equal the id that setSeqAndFamilyTreeNode gave the
                    // family node, so the family map lookup succeeds.
                    String familyUniqueId = CommUtils.appendStr(scmId, ":", "jobfamily", familyId);
                    this.parseDataToMap("jobclass", classTreeNodeMap, familyAndClassNodeListMap, object, scmId, familyUniqueId);
                }
                this.doTreeNodeRelation(familyTreeNodeMap, familyAndClassNodeListMap);
            } else {
                // Fresh maps per level keep the nodes and relations of one level apart from the
                // next.
                Map<String, TreeNode> sonClassTreeNodeMap = new HashMap<>(16);
                Map<String, List<TreeNode>> sonClassAndParentClassNodeListMap = new HashMap<>(16);
                List<DynamicObject> subClassObjects = classAndSubClassMap.get(jobclasslevel);
                for (DynamicObject object : subClassObjects) {
                    String scmId = CommUtils.parseId(object, "jobscm");
                    if ("0".equals(scmId)) {
                        continue;
                    }
                    // The parent class comes from the jobclass reference's own "parent" field, not
                    // from a column of the relation row.
                    DynamicObject parentClassObject = (DynamicObject) ((DynamicObject) object.get("jobclass")).get("parent");
                    String parentClassId = parentClassObject.getString("id");
                    if ("0".equals(parentClassId)) {
                        continue;
                    }

                    String parentClassUniqueId = CommUtils.appendStr(scmId, ":", "jobclass", parentClassId);

                    this.parseDataToMap("jobclass", sonClassTreeNodeMap, sonClassAndParentClassNodeListMap, object, scmId, parentClassUniqueId);
                }

                // For example, with levels "1", "2" and "3", level 2 attaches under level 1 nodes
                // here. The map is then swapped so that level 3 attaches under level 2. A
                // sub-class whose parent is not in the previous level's map is never attached.
                this.doTreeNodeRelation(classTreeNodeMap, sonClassAndParentClassNodeListMap);
                classTreeNodeMap = sonClassTreeNodeMap;
            }
        }
    }

    /**
     * Builds one child node whose parent id is uniqueParentId and registers it in
     * relationNodeListMap for doTreeNodeRelation. It also records the node in treeNodeMap for the
     * next level to attach to.
     */
    private void parseDataToMap(String controlName, Map<String, TreeNode> treeNodeMap,
                                Map<String, List<TreeNode>> relationNodeListMap, DynamicObject dynamicObject, String scmId, String uniqueParentId) {

        String id = CommUtils.parseId(dynamicObject, controlName);
        // A "0" id means the row has no value for this level, so no node is created.
        if ("0".equals(id)) {
            return;
        }
        // The node id combines the domain, the field name and the record id. getQualiStandardId
        // later splits it back by removing the field name and splitting on ":".
        String uniqueTreeId = CommUtils.appendStr(scmId, ":", controlName, id);
        String name = CommUtils.parseName(dynamicObject, controlName);

        TreeNode treeNode = new TreeNode(uniqueParentId, uniqueTreeId, name);
        CommUtils.setTreeNodeListMap(treeNode, relationNodeListMap);
        // putIfAbsent keeps the first node for a repeated unique id, so the next level attaches to
        // that first instance.
        treeNodeMap.putIfAbsent(uniqueTreeId, treeNode);
    }

    /**
     * @param fatherTreeNodeMap  [上一级节点唯一id,上一级节点TreeNode]
     * @param relationNodeListMap [上一级节点唯一id,其下的本级节点list]
     */
    private void doTreeNodeRelation(Map<String, TreeNode> fatherTreeNodeMap, Map<String, List<TreeNode>> relationNodeListMap) {
        // Parent ids are walked in sorted order, which fixes the order children are added across
        // parents. Parents with no children are skipped, and child lists whose key has no parent
        // in fatherTreeNodeMap are never attached.
        List<String> sortUniqueId = fatherTreeNodeMap.keySet().stream().sorted().collect(Collectors.toList());
        for (String id : sortUniqueId) {
            List<TreeNode> treeNodes = relationNodeListMap.get(id);
            if (treeNodes == null || treeNodes.size() == 0) {
                continue;
            }
            TreeNode fatherNode = fatherTreeNodeMap.get(id);
            fatherNode.addChildren(treeNodes);
        }
    }

    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only the isshowdisabled toggle rebuilds the tree; other property changes fall through
        // untouched.
        if ("isshowdisabled".equalsIgnoreCase(name)) {
            boolean isshowdisabled = (boolean) getModel().getValue("isshowdisabled");
            this.queryDataAndInitTree(isshowdisabled);

            TreeNode root = this.getTreeModel().getRoot();
            TreeView treeView = this.getControl("treeview");
            // Clicking the root after the rebuild refreshes the list, whose filter then has no
            // node condition but does reflect the new enable setting.
            treeView.treeNodeClick(root.getParentid(), root.getId());
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        boolean isshowdisabled = (boolean) getModel().getValue("isshowdisabled");
        IPageCache pageCache = this.getPageCache();
        // Without a cached tree nothing was built yet, so no filter is added at all.
        String treeStr = pageCache.get("treeview");
        if (StringUtils.isEmpty(treeStr)) {
            return;
        }
        // The tree is restored into the view from the cache on each filter request, before the
        // node filter is computed.
        TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(treeStr);
        TreeView treeView = this.getControl("treeview");
        treeView.deleteAllNodes();
        treeView.setRootVisible(true);
        treeView.addNode(root);

        // A null or empty result, as for the root node, adds no node condition and leaves the list
        // unfiltered by domain.
        List<QFilter> filters = this.buildNodeClickFilter(buildTreeListFilterEvent);
        if (filters != null && filters.size() > 0) {
            for (QFilter filter : filters) {
                buildTreeListFilterEvent.addQFilter(filter);
            }
        }

        // 增加启用/停用标志的过滤
        if (!isshowdisabled) {
            // 启用/停用
            QFilter enableFilter = new QFilter("enable", "=", '1');
            buildTreeListFilterEvent.addQFilter(enableFilter);
        }
        // The current-version filter applies only to the F7 entity, mirroring the same condition
        // used when the tree was queried.
        if ("caqm_qualistandardf7".equals(this.getView().getEntityId())) {
            QFilter hisVersionFilter = new QFilter("iscurrentversion", "=", "1");
            buildTreeListFilterEvent.addQFilter(hisVersionFilter);
        }
    }

    protected List<QFilter> buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        String focusNodeId = buildTreeListFilterEvent.getNodeId().toString();
        List<QFilter> nodeClickFilter = null;
        // The root's fixed id and an empty id give null, meaning no node filter.
        if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId) && !HRStringUtils.isEmpty(focusNodeId) && HRStringUtils.isNotEmpty(focusNodeId)) {
            nodeClickFilter = getFilterList(focusNodeId);
        }
        return nodeClickFilter;
    }

    /**
     * 构建过滤条件
     *
     * @param focusNodeId 树节点的id
     * @return 过滤条件列表
     */
    private List<QFilter> getFilterList(String focusNodeId) {
        List<QFilter> list = new ArrayList<>();

        List<String> ids = new ArrayList<>();
        List<Long> filterIds = null;
        //判断树节点点击的是哪一个字段
        if (focusNodeId.contains("jobseq")) {
            // The contains checks run in a fixed order, so a node id is matched against "jobseq"
            // first, then "jobfamily", then "jobclass".
            filterIds = getQualiStandardId(focusNodeId, "jobseq", CommUtils.appendStr("caqm_", "qualijobseqentity"), ids);

        } else if (focusNodeId.contains("jobfamily")) {
            filterIds = getQualiStandardId(focusNodeId, "jobfamily", CommUtils.appendStr("caqm_", "qualijobfamilyentity"), ids);
        } else if (focusNodeId.contains("jobclass")) {
            filterIds = getQualiStandardId(focusNodeId, "jobclass", CommUtils.appendStr("caqm_", "qualijobclassentity"), ids);
        } else {  //只点击了业务领域
            // Domain nodes carry the bare scmId, so the whole node id is the domain id and no id
            // list is added.
            ids.add(focusNodeId);
        }
        // ids always holds the domain id first, whether it comes from a bare domain node or from
        // the split in getQualiStandardId.
        list.add(new QFilter("jobscm", "=", Long.parseLong(ids.get(0))));
        if (filterIds != null) {
            // Below the domain level, the list is further limited to the standards that reference
            // the clicked sequence, family or class.
            list.add(new QFilter("id", "in", filterIds));
        }
        return list;
    }

    /**
     * ids is filled in place so that getFilterList can read the domain id from ids.get(0) after
     * the call.
     */
    private List<Long> getQualiStandardId(String focusNodeId, String fieldName, String tableName, List<String> ids) {
        // For a node id "123:jobfamily456", removing the field name gives "123:456", and splitting
        // on ":" gives ["123", "456"].
        ids.addAll(Arrays.asList(focusNodeId.replace(fieldName, "").split(":")));
        // Continuing the example, relation rows of caqm_qualijobfamilyentity with jobfamily = 456
        // are loaded, and only their baseid is needed.
        DynamicObject[] load = BusinessDataServiceHelper.load(tableName, "baseid", new QFilter[]{new QFilter(fieldName, "=", Long.parseLong(ids.get(1)))});

        // baseid values are de-duplicated, so a standard linked to the same family twice appears
        // once in the id filter.
        return Arrays.stream(load).map(dynamicObject -> dynamicObject.getLong("baseid")).distinct().collect(Collectors.toList());
    }
}
