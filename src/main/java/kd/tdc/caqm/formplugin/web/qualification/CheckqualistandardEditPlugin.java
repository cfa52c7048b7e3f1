/*
 * Fills a qualification-standard form from the chosen standard, then lists the capacity groups and
 * items stored for each job path. When qualistandard changes, propertyChanged copies the
 * standard's job scheme and its sequence, family and class rows into jobscm, jobseq, jobfamily and
 * jobclass, and into the ';'-joined seqid, familyid and classid texts. After an F7 pick of
 * qualistandard, a job-scheme tree is built from the job service's relation rows and cached as
 * JSON under initLeftRoot. That tree is then pruned to the selected sequences, families and
 * classes and cached under rightTreeCache. Finally entryentity is cleared, and each root-to-leaf
 * path of the pruned tree becomes capacity-storage queries whose results are written as rows. The
 * tree and entry steps read jobscm and the three multi-select values from the model, so they
 * depend on those being filled first.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HbjmJobApplicationService;
import kd.tdc.caqm.bussiness.application.external.HrtiService;
import kd.tdc.caqm.common.bo.CapacityGroupBo;
import kd.tdc.caqm.common.bo.CapacityItemBo;
import kd.tdc.caqm.common.bo.GradeScopeBo;
import kd.tdc.caqm.common.bo.QualiRankEntryDTO;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * Acts as the F7 listener of qualistandard; both service fields are fetched once per plugin
 * instance from ServiceFactory.
 */
public class CheckqualistandardEditPlugin extends AbstractFormPlugin implements AfterF7SelectListener {
    private final HrtiService hrtiService = ServiceFactory.getService(HrtiService.class);
    private final HbjmJobApplicationService hbjmJobApplicationService = ServiceFactory.getService(HbjmJobApplicationService.class);

    /**
     * Written into all eight entryentity columns after each path's rows, so blocks of different
     * paths stay apart.
     */
    private final static String splitStr = "--split--";
    /**
     * Fills the four group and item columns of the single row written for a path whose query
     * returned no capacity items.
     */
    private final static String noDataStr = "NO_DATA";

    @Override
    public void registerListener(EventObject e) {
        // Without this listener afterF7Select is never called for qualistandard; the key check
        // there still filters out other sources.
        super.registerListener(e);
        BasedataEdit qualistandard = this.getControl("qualistandard");
        qualistandard.addAfterF7SelectListener(this);
    }

    /**
     * qualistandard 变化时，按所选任职资格标准回填职务、序列、职族、职种
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if ("qualistandard".equals(name)) {
            DynamicObject qualistandard = (DynamicObject) this.getModel().getValue("qualistandard");
            // Clearing the standard returns here, so jobscm and the job fields keep the values of
            // the previous standard.
            if (qualistandard == null) {
                return;
            }
            DynamicObject jobscm = qualistandard.getDynamicObject("jobscm");
            // jobscm takes the scheme's id, or is cleared when the standard has no scheme.
            this.getModel().setValue("jobscm", jobscm == null ? null : jobscm.getLong("id"));

            List<Long> seqIds = new ArrayList<Long>();
            DynamicObjectCollection seqEntity = qualistandard.getDynamicObjectCollection("qualijobseqentity");
            for(DynamicObject seq : seqEntity){
                seqIds.add(seq.getLong("jobseq_id"));
            }
            // A non-empty list is set into the multi-select jobseq as an array, and the same ids
            // go into seqid as one text built by appendId.
            if(!CollectionUtils.isEmpty(seqIds)){
                this.getModel().setValue("jobseq", seqIds.toArray());
                this.getModel().setValue("seqid", appendId(seqIds));
            }else{
                // With no sequences, jobseq is cleared and seqid gets this text. The family and
                // class branches below do the same.
                this.getModel().setValue("jobseq", null);
                this.getModel().setValue("seqid", "jobseq not data");
            }



            // Same pattern as the sequences, reading jobfamily_id from the standard's family rows.
            List<Long> familyIds = new ArrayList<Long>();
            DynamicObjectCollection familyEntity = qualistandard.getDynamicObjectCollection("qualijobfamilyentity");
            for(DynamicObject family : familyEntity){
                familyIds.add(family.getLong("jobfamily_id"));
            }
            if(!CollectionUtils.isEmpty(familyIds)){
                this.getModel().setValue("jobfamily", familyIds.toArray());
                this.getModel().setValue("familyid", appendId(familyIds));
            }else{
                this.getModel().setValue("jobfamily", null);
                this.getModel().setValue("familyid", "jobfamily no data");
            }



            // Same pattern again, reading jobclass_id from the standard's class rows.
            List<Long> classIds = new ArrayList<Long>();
            DynamicObjectCollection classEntity = qualistandard.getDynamicObjectCollection("qualijobclassentity");
            for(DynamicObject cla : classEntity){
                classIds.add(cla.getLong("jobclass_id"));
            }
            if(!CollectionUtils.isEmpty(classIds)){
                this.getModel().setValue("jobclass", classIds.toArray());
                this.getModel().setValue("classid", appendId(classIds));
            }else{
                this.getModel().setValue("jobclass", null);
                this.getModel().setValue("classid", "jobclass no data");
            }

            // Refreshes the whole view once, after all the job fields have been set.
            this.getView().updateView();
        }
    }

    /**
     * 选择任职资格标准后，重建左右两侧树并重新填充能力分录
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        String key = null;
        Object source = afterF7SelectEvent.getSource();
        // Only a BasedataEdit source yields a key; any other source leaves key null, and nothing
        // happens.
        if (source instanceof BasedataEdit) {
            key = ((BasedataEdit) source).getKey();
        }
        if ("qualistandard".equals(key)) {
            IPageCache pageCache = this.getView().getPageCache();
            // The tree must be built and cached first, because the entry step reads rightTreeCache
            // to get its job paths.
            constructCskTree(pageCache);
            // 任职资格等级表格
            getAllQualiRankEntryDTO();
        }
    }

    /**
     * Builds the text by passing the running result, the next id and ';' to CommUtils.appendStr,
     * starting from an empty string; an empty list gives an empty string.
     */
    private String appendId(List<Long> ids){
        String resault = "";
        for(Long id : ids){
            resault = CommUtils.appendStr(resault, id.toString(), ";");
        }
        return resault;
    }

    /**
     * 构建任职资格标准变化之后左右两边树
     *
     * @param pageCache 页面缓存
     */
    private void constructCskTree(IPageCache pageCache) {
        DynamicObject jobScmValue = (DynamicObject) this.getModel().getValue("jobscm");
        // With no job scheme there is no tree, so no job path and no rows.
        if (jobScmValue == null) {
            // With the old right tree dropped, initCapacityGroupsData finds no cache and adds no
            // rows, so entryentity is left empty after its clear.
            pageCache.remove("rightTreeCache");
            return;
        }
        // The left tree is built from the single scheme id and cached before the right tree is
        // derived from that cache.
        constructCskLeftTree(Lists.newArrayList(jobScmValue.getLong("id")));
        // 构造右侧树
        constructCskRightTree(pageCache, jobScmValue);
    }

    /**
     * 构造左侧树形结构
     */
    private void constructCskLeftTree(List<Long> framejobIdList) {
        // 加载左侧树，并缓存左侧树
        TreeNode rootTree = new TreeNode();
        // Each service call takes the whole id list, while node ids use only its first element.
        DynamicObject[] seqArr = hbjmJobApplicationService.getScmAndSeqRelation(framejobIdList);
        List<DynamicObject> seqList = Lists.newArrayList(seqArr);
        // 构建职务和序列
        Map<String, TreeNode> seqTreeNodeMap = setScmAndSeqTreeNode(framejobIdList.get(0).toString(), seqList, rootTree);
        DynamicObject[] familyArr = hbjmJobApplicationService.getSeqAndFamilyRelation(framejobIdList);
        List<DynamicObject> faimlyList = Lists.newArrayList(familyArr);
        Map<String, TreeNode> familyTreeNodeMap = setSeqAndFamilyTreeNode(framejobIdList.get(0).toString(),faimlyList, seqTreeNodeMap);

        // 构建职族和职种
        DynamicObject[] classAndSubClassArr = hbjmJobApplicationService.getFamilyAndClassRelation(framejobIdList);
        List<DynamicObject> classAndSubClassList = Lists.newArrayList(classAndSubClassArr);
        // Passing jobscmtree makes first-level classes find their family through the relation
        // row's own jobfamily field.
        setFamilyAndClassTreeNode(framejobIdList.get(0).toString(), classAndSubClassList, familyTreeNodeMap, "jobscmtree");

        IPageCache pageCache = getPageCache();
        // Only the root's children are cached, so the cached list holds the scheme node, which is
        // added once a sequence row passes the checks.
        pageCache.put("initLeftRoot", SerializationUtils.toJsonString(rootTree.getChildren()));
    }

    /**
     * 将职务和序列关联数组转换为树形节点
     * 构建职务和序列的树结构
     * @param scmId 职务id
     * @param seqArr  职务和序列关联数组
     * @param rootTree 树的root节点
     */
    private Map<String, TreeNode> setScmAndSeqTreeNode(String scmId, List<DynamicObject> seqArr, TreeNode rootTree) {
        // Holds at most the one scheme node, keyed by scmId, so the map check below adds it to the
        // root only once.
        Map<String, TreeNode> scmTreeNodeMap = new HashMap<>(16);
        Map<String, TreeNode> seqTreeNodeMap = new HashMap<>(16);
        Map<String, List<TreeNode>> scmAndSeqNodeListMap = new HashMap<>(16);
        for (DynamicObject object : seqArr) {
            // A scheme id of "0" skips every row, so the root gets no children.
            if ("0".equals(scmId)) {
                continue;
            }
            // A node is built for every row, but only the first one reaches the root and the map.
            TreeNode scmTreeNode = new TreeNode(rootTree.getId(), scmId, ResManager.loadKDString("全部", "QualiStandardEditPlugin_0", "tdc-caqm-formplugin"));
            if (scmTreeNodeMap.get(scmId) == null) {
                rootTree.addChild(scmTreeNode);
                scmTreeNode.setIsOpened(true);
                scmTreeNodeMap.put(scmId, scmTreeNode);
            }
            // Sequence nodes take the scheme id as their parent id, which is the key
            // doTreeNodeRelation uses to hang them under the scheme node.
            parseDataToMap("jobseq", seqTreeNodeMap, scmAndSeqNodeListMap, object, scmId, scmId);
        }
        doTreeNodeRelation(scmTreeNodeMap, scmAndSeqNodeListMap);
        // Returned so the family step can find sequence nodes by their unique ids.
        return seqTreeNodeMap;
    }

    /**
     * 数据放进Map
     * @param controlName 维度名 jobseq,jobfamily,jobclass
     * @param treeNodeMap 构建树节点
     * @param relationNodeListMap 构建树节点的一对多结构
     * @param dynamicObject 基础数据
     * @param scmId 职务id
     * @param uniqueParentId 父节点唯一id
     */
    private void parseDataToMap(String controlName, Map<String, TreeNode> treeNodeMap, Map<String, List<TreeNode>> relationNodeListMap, DynamicObject dynamicObject, String scmId, String uniqueParentId) {
        String id = CommUtils.parseId(dynamicObject, controlName);
        // A row whose id for the given dimension is "0" adds no node.
        if ("0".equals(id)) {
            return;
        }

        // The unique id joins scheme id, ':', dimension name and id, so the same number in two
        // dimensions gives two nodes; getTreePath and getJobId later strip the scheme prefix and
        // the dimension name to get the number back.
        String uniqueTreeId = CommUtils.appendStr(scmId, ":", controlName, id);
        String name = CommUtils.parseName(dynamicObject, controlName);
        TreeNode treeNode = new TreeNode(uniqueParentId, uniqueTreeId, name);
        // The relation map is filled before the duplicate check, while putIfAbsent keeps the first
        // node seen for each unique id.
        CommUtils.setTreeNodeListMap(treeNode, relationNodeListMap);
        treeNodeMap.putIfAbsent(uniqueTreeId, treeNode);
    }

    /**
     * 给树添加子节点。
     */
    private void doTreeNodeRelation(Map<String, TreeNode> fatherTreeNodeMap, Map<String, List<TreeNode>> relationNodeListMap) {
        // Children are looked up by each father's unique id, so a list whose parent id has no
        // father in the map is never attached, and its nodes drop out of the tree.
        List<String> sortUniqueId = fatherTreeNodeMap.keySet().stream().sorted().collect(Collectors.toList());
        for (String id : sortUniqueId) {
            List<TreeNode> treeNodes = relationNodeListMap.get(id);
            if (treeNodes == null || treeNodes.size() == 0) {
                continue;
            }
            TreeNode fatherNode = fatherTreeNodeMap.get(id);
            fatherNode.addChildren(treeNodes);
            fatherNode.setIsOpened(true);
        }
    }

    /**
     * 将序列和职族关联数组转换为树形节点，构建序列和职族的树结构
     *
     * @param familyArr     职族
     * @param scmId         职务id
     * @param seqTreeNodeMap 序列节点
     */
    private Map<String, TreeNode> setSeqAndFamilyTreeNode(String scmId, List<DynamicObject> familyArr, Map<String, TreeNode> seqTreeNodeMap) {
        // 职族节点
        Map<String, TreeNode> familyTreeNodeMap = new HashMap<>(16);
        // 序列-职族关联，一对多，一个序列对应多个职族
        Map<String, List<TreeNode>> seqAndFamilyNodeListMap = new HashMap<>(16);
        for (DynamicObject object : familyArr) {
            if ("0".equals(scmId)) {
                continue;
            }
            String seqId = CommUtils.parseId(object, "jobseq");
            // Family rows without a sequence are skipped, since a family node can only hang under
            // a sequence.
            if ("0".equals(seqId)) {
                continue;
            }
            // Rebuilds the unique id the sequence node got in parseDataToMap, so it can serve as
            // the family's parent id.
            String seqUniqueId = CommUtils.appendStr(scmId, ":", "jobseq", seqId);
            // 将职族放进MAP
            parseDataToMap("jobfamily", familyTreeNodeMap, seqAndFamilyNodeListMap, object, scmId, seqUniqueId);
        }
        // Families are added to the sequence node objects already hanging under the scheme node,
        // which extends the tree rooted in constructCskLeftTree.
        doTreeNodeRelation(seqTreeNodeMap, seqAndFamilyNodeListMap);
        return familyTreeNodeMap;
    }

    /**
     * 将职种对象分级缓存，构建树形结构
     *
     * @param constructTree       当前构造的树类型，左侧职务树为 jobscmtree
     */
    private void setFamilyAndClassTreeNode(String scmId, List<DynamicObject> classAndSubClassArr, Map<String, TreeNode> familyTreeNodeMap, String constructTree) {
        /*
         * 首先将职种按级别设置进不同的Map
         **/
        Map<String, List<DynamicObject>> classAndSubClassMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : classAndSubClassArr) {
            // Relation rows without a class are skipped; the rest are grouped by the class's
            // jobclasslevel text.
            if (dynamicObject.get("jobclass") == null) {
                continue;
            }
            String jobclasslevel = ((DynamicObject) dynamicObject.get("jobclass")).getString("jobclasslevel");
            if (classAndSubClassMap.get(jobclasslevel) == null) {
                classAndSubClassMap.put(jobclasslevel, Lists.newArrayList(dynamicObject));
            } else {
                classAndSubClassMap.get(jobclasslevel).add(dynamicObject);
            }
        }

        //对jobclasslevel 排序
        List<String> sortJobclasslevelList = classAndSubClassMap.keySet().stream().sorted().collect(Collectors.toList());

        //构建新树,将数据放入
        Map<String, TreeNode> classTreeNodeMap = new HashMap<>(16);

        // 按级别从上到下挂接职种节点
        for (String jobclasslevel : sortJobclasslevelList) {
            // Levels are taken in string order. Level "1" classes hang under family nodes, and any
            // other level hangs under the class nodes of the level handled just before it, which
            // classTreeNodeMap holds.
            if ("1".equals(jobclasslevel)) {
                // 第一级职种挂到职族下
                Map<String, List<TreeNode>> familyAndClassNodeListMap = new HashMap<>(16);
                List<DynamicObject> classObjects = classAndSubClassMap.get(jobclasslevel);
                for (DynamicObject object : classObjects) {
                    if ("0".equals(scmId)) {
                        continue;
                    }
                    // 职族
                    String familyId;
                    if ("jobscmtree".equals(constructTree)) {
                        familyId = CommUtils.parseId(object, "jobfamily");
                    } else {
                        // On other trees the family is read through the class's own jobfamily
                        // reference.
                        familyId = object.getDynamicObject("jobclass").getDynamicObject("jobfamily").getString("id");
                    }
                    // 这里放进 classTreeNode
                    if ("0".equals(familyId)) {
                        continue;
                    }
                    String familyUniqueId = CommUtils.appendStr(scmId, ":", "jobfamily", familyId);
                    parseDataToMap("jobclass", classTreeNodeMap, familyAndClassNodeListMap, object, scmId, familyUniqueId);
                }
                // Attaches the first-level classes to the family nodes built in
                // setSeqAndFamilyTreeNode.
                doTreeNodeRelation(familyTreeNodeMap, familyAndClassNodeListMap);
            } else {
                // 下级职种挂到上一级职种下
                Map<String, TreeNode> sonClassTreeNodeMap = new HashMap<>(16);
                Map<String, List<TreeNode>> sonClassAndParentClassNodeListMap = new HashMap<>(16);
                List<DynamicObject> subClassObjects = classAndSubClassMap.get(jobclasslevel);
                for (DynamicObject object : subClassObjects) {
                    if ("0".equals(scmId)) {
                        continue;
                    }
                    // 获取父节点
                    DynamicObject parentClassObject = (DynamicObject) ((DynamicObject) object.get("jobclass")).get("parent");
                    String parentClassId = parentClassObject.getString("id");
                    // Sub-classes whose parent id is "0" are skipped.
                    if ("0".equals(parentClassId)) {
                        continue;
                    }
                    String parentClassUniqueId = CommUtils.appendStr(scmId, ":", "jobclass", parentClassId);
                    parseDataToMap("jobclass", sonClassTreeNodeMap, sonClassAndParentClassNodeListMap, object, scmId, parentClassUniqueId);
                }
                doTreeNodeRelation(classTreeNodeMap, sonClassAndParentClassNodeListMap);
                // This level's nodes become the fathers for the next level; e.g. with levels 1, 2
                // and 3, level 3 can only attach to level-2 nodes, so a class whose parent is not
                // in the previous level stays out of the tree.
                classTreeNodeMap = sonClassTreeNodeMap;
            }
        }
    }

    /**
     * <p>按当前选中的序列、职族、职种裁剪左侧树，得到右侧树并缓存</p>
     *
     * @param pageCache   页面缓存
     * @param jobScmValue 职务
     */
    private void constructCskRightTree(IPageCache pageCache, DynamicObject jobScmValue) {
        // 从缓存中取左侧树
        String leftRootJsonString = pageCache.get("initLeftRoot");
        // Without a cached left tree no right tree is written, so any earlier rightTreeCache value
        // stays.
        if (StringUtils.isEmpty(leftRootJsonString)) {
            return;
        }
        List<TreeNode> leftNodeList = SerializationUtils.fromJsonStringToList(leftRootJsonString, TreeNode.class);

        // 左侧节点的全部 treeId
        List<String> allTreeIdList = new ArrayList<>(16);
        // Collects the id of each root together with the ids of all its descendants, via
        // CommUtils.getChildIdFromTreeNode.
        for (TreeNode node : leftNodeList) {
            // 父节点添加到节点
            allTreeIdList.add(node.getId());
            // 孩子节点也得添加
            allTreeIdList.addAll(CommUtils.getChildIdFromTreeNode(node));
        }

        // 当前选中节点的treeId，不在其中的节点将被删除
        String jobScmId = jobScmValue.getString("id");
        // Selected ids are rebuilt in the same scheme:dimension form as the tree ids, so the two
        // can be compared directly.
        Set<String> containsTextIdSet = new HashSet<>(16);
        DynamicObjectCollection seqCollection = (DynamicObjectCollection) this.getModel().getValue("jobseq");
        for (DynamicObject dynamicObject : seqCollection) {
            // fbasedataid_id holds the id of each selected basedata value in the multi-select
            // field.
            containsTextIdSet.add(CommUtils.appendStr(jobScmId, ":", "jobseq", dynamicObject.getString("fbasedataid_id")));
        }

        DynamicObjectCollection familyCollection = (DynamicObjectCollection) this.getModel().getValue("jobfamily");
        for (DynamicObject dynamicObject : familyCollection) {
            containsTextIdSet.add(CommUtils.appendStr(jobScmId, ":", "jobfamily", dynamicObject.getString("fbasedataid_id")));
        }

        DynamicObjectCollection jobclassCollection = (DynamicObjectCollection) this.getModel().getValue("jobclass");
        for (DynamicObject dynamicObject : jobclassCollection) {
            containsTextIdSet.add(CommUtils.appendStr(jobScmId, ":", "jobclass", dynamicObject.getString("fbasedataid_id")));
        }

        // Only the first cached node is pruned and kept; constructCskLeftTree puts the scheme node
        // there.
        TreeNode rootTreeNode = leftNodeList.get(0);
        // 将不在containsTextIdSet里面的节点删除
        for (String id : allTreeIdList) {
            if (!containsTextIdSet.contains(id)) {
                // Each sequence, family or class node whose id is not among the selected values is
                // deleted from the scheme node's subtree.
                rootTreeNode.deleteChildNode(id);
            }
        }

        List<TreeNode> list = Lists.newArrayList(rootTreeNode);
        // 缓存右侧树
        pageCache.put("rightTreeCache", SerializationUtils.toJsonString(list));
    }

    /**
     * Clears entryentity before refilling, so the rows match the current right tree; the returned
     * DTO carries only the edit flag.
     */
    private QualiRankEntryDTO getAllQualiRankEntryDTO() {
        QualiRankEntryDTO qualiRankEntryDTO = setQualiRankEntryDtoEditAndScopes();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

        /**
         * 根据这里数据，在entry表中填充值
         */
        // 清空 CapacityGroupEntity
        model.deleteEntryData("entryentity");
        // 填充 CapacityGroupEntity
        initCapacityGroupsData(qualiRankEntryDTO);
        return qualiRankEntryDTO;
    }


    // 设置可编辑标记
    private QualiRankEntryDTO setQualiRankEntryDtoEditAndScopes() {
        QualiRankEntryDTO qualiRankEntryDTO = new QualiRankEntryDTO();
        // The edit flag comes from controlIsEditable, which returns false.
        qualiRankEntryDTO.setEdit(controlIsEditable());
        return qualiRankEntryDTO;
    }

    /**
     * 是否可编辑，当前固定为不可编辑
     */
    private boolean controlIsEditable() {
        return false;
    }

    /**
     * 获取任职资格等级范围,包含上下限和中间的值
     */
    private List<GradeScopeBo> getGradeScopeBos() {
        // Walks the rank scheme's rows in rankindex order and collects rows from the lowest chosen
        // rank through the highest, both included; e.g. ranks with index 1 to 5, lowest at 2 and
        // highest at 4, give ranks 2, 3 and 4.
        List<GradeScopeBo> lists = new ArrayList<>();
        // 上下限
        DynamicObject lowestValue = (DynamicObject) this.getModel().getValue("lowestrankcombo");
        DynamicObject highstValue = (DynamicObject) this.getModel().getValue("highstrankcombo");
        DynamicObject rankSchemeValue = (DynamicObject) this.getModel().getValue("rankscheme");
        // lowestrankcombo, highstrankcombo and rankscheme must all be set, since each is
        // dereferenced without a null check.
        DynamicObjectCollection qualiRankEntry = rankSchemeValue.getDynamicObjectCollection("qualirankentry");
        // 获取范围内所有的任职资格等级信息
        List<DynamicObject> sortedQualiRankEntry = qualiRankEntry.stream()
                .sorted(Comparator.comparing(obj -> obj.getInt("rankindex")))
                .collect(Collectors.toList());
        // 到达下限后才可以添加进去
        boolean addBoFlag = false;
        // If the highest rank comes before the lowest in this order, the loop stops before
        // collecting anything; if the highest never matches, collection runs to the last row.
        for (DynamicObject dynamicObject : sortedQualiRankEntry) {
            if (dynamicObject.getLong("id") == lowestValue.getLong("id")) {
                addBoFlag = true;
            }
            if (addBoFlag) {
                String id = dynamicObject.getString("id");
                String name = dynamicObject.getString("rankname");
                lists.add(new GradeScopeBo(id, name));
            }
            // 达到上限，及跳出
            if (dynamicObject.getLong("id") == highstValue.getLong("id")) {
                break;
            }
        }
        return lists;
    }

    /**
     * 初始化能力组数据 新增
     */
    private void initCapacityGroupsData(QualiRankEntryDTO qualiRankEntryDTO) {
        // 获取右侧树节点的路径，根据路径获取基础数据
        IPageCache pageCache = this.getView().getPageCache();
        // Reads the tree cached by constructCskRightTree; with no cache, no rows are added and
        // entryentity stays empty after the earlier clear.
        String rightRootString = pageCache.get("rightTreeCache");
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(rightRootString)){
            return;
        }
        List<String> pathStrList = getPathStrList(rightRootString);
        for (String strPath : pathStrList) {
            // Index 0 is the scheme, 1 the sequence, 2 the family, and 3 onward the classes from
            // the top level down to the leaf.
            String[] split = strPath.split(";");
            // A path of up to four segments gives one query; a shorter path, such as one ending at
            // a sequence, gets 0 for the missing ids through getJobId.
            if(split.length <=4){
                Map<String, Object> params = new HashMap<>();
                params.put("jobScmId", getJobId(split,0));
                params.put("jobSeqId", getJobId(split,1));
                params.put("jobFamilyId", getJobId(split,2));
                params.put("jobClassId", getJobId(split,3));
                List<DynamicObject> capcityStorages = hrtiService.queryCapacityStorage(params);

                //遍历所有的组
                List<CapacityGroupBo> groupBos =  parseGroupBoList(capcityStorages);
                setTable(getJobId(split,0), getJobId(split,1), getJobId(split,2),getJobId(split,3),groupBos);
            }else{
                // With nested classes, each class segment is queried with the same scheme,
                // sequence and family; e.g. six segments give three queries, for indexes 3, 4 and
                // 5, and a class shared by two leaves is queried and written once per path.
                for(int i = 0; i<split.length -3; i++){
                    Map<String, Object> params = new HashMap<>();
                    params.put("jobScmId", getJobId(split,0));
                    params.put("jobSeqId", getJobId(split,1));
                    params.put("jobFamilyId", getJobId(split,2));
                    params.put("jobClassId", getJobId(split,3+i));
                    List<DynamicObject> capcityStorages = hrtiService.queryCapacityStorage(params);

                    //遍历所有的组
                    List<CapacityGroupBo> groupBos =  parseGroupBoList(capcityStorages);
                    setTable(getJobId(split,0), getJobId(split,1), getJobId(split,2),getJobId(split,3+i),groupBos);
                }
            }
        }
    }

    /**
     * 添加表格数据到表中
     */
    private void setTable(Long p_scm,Long p_seq, Long p_family, Long p_class,List<CapacityGroupBo> groupBos){
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are created between beginInit and endInit, and the grid is refreshed only after
        // endInit.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("p_scm");
        setter.addField("p_seq");
        setter.addField("p_family");
        setter.addField("p_class");
        // 添加表格字段
        setter.addField("r_groupid");
        setter.addField("r_group");
        setter.addField("r_itemid");
        setter.addField("r_item");
        // 添加row值
        // 如果没有数据
        if(CollectionUtils.isEmpty(groupBos)){
            // An empty or missing result still writes one row, which keeps the path's ids visible
            // with NO_DATA in the group and item columns.
            setter.addRow(new Object[]{p_scm, p_seq, p_family, p_class, noDataStr, noDataStr, noDataStr, noDataStr});
        }else{
            // 有数据
            for(CapacityGroupBo groupBo : groupBos){
                // Writes one row per item of each group, repeating the four path ids.
                for (CapacityItemBo itembo : groupBo.getCapacityItems()){
                    setter.addRow(new Object[]{p_scm, p_seq, p_family, p_class, groupBo.getCapacityId(), groupBo.getCapacityName(), itembo.getItemId(), itembo.getItemName()});
                }
            }
        }
        // 添加分割行
        setter.addRow(new Object[]{splitStr, splitStr, splitStr, splitStr, splitStr, splitStr, splitStr, splitStr});
        // Rows are appended, never replaced; clearing happens once in getAllQualiRankEntryDTO,
        // before all paths are written.
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 解析基础数据到CapacityGroupBo
     */
    private List<CapacityGroupBo> parseGroupBoList(List<DynamicObject> allCapcityStorage) {
        List<CapacityGroupBo> groupBos = new ArrayList<>();
        CapacityGroupBo capacityGroupBo = null;
        for (DynamicObject capCityStorageObj : allCapcityStorage) {
            // 将一个group的值构造成一个实体
            DynamicObjectCollection itemEntryEntity = capCityStorageObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : itemEntryEntity) {
                // 一个组
                String groupId = entity.getDynamicObject("capitem").getString("group_id");
                // A new group object is made for every entry row and holds only that row's item,
                // so items of the same group are not merged into one object; setTable still writes
                // one row per item.
                capacityGroupBo = new CapacityGroupBo();
                capacityGroupBo.setCapacityId(groupId);
                // Group id, name and number all come from the capitem's group reference.
                capacityGroupBo.setCapacityName(entity.getDynamicObject("capitem").getDynamicObject("group").getString("name"));
                capacityGroupBo.setCapacityNumber(entity.getDynamicObject("capitem").getDynamicObject("group").getString("number"));
                // 一个能力项
                CapacityItemBo capacityItemBo = new CapacityItemBo();
                String itemId = entity.getDynamicObject("capitem").getString("id");
                String itemName = entity.getDynamicObject("capitem").getString("name");
                String itemNumber = entity.getDynamicObject("capitem").getString("number");
                capacityItemBo.setItemId(itemId);
                capacityItemBo.setItemName(itemName);
                capacityItemBo.setItemNumber(itemNumber);
                capacityGroupBo.setCapacityItems(capacityItemBo);
                groupBos.add(capacityGroupBo);
            }
        }
        return groupBos;
    }

    /**
     * 获取右侧树的树节点路径
     */
    private List<String> getPathStrList(String rightRootString) {
        List<TreeNode> rightTreeNodeList = SerializationUtils.fromJsonStringToList(rightRootString, TreeNode.class);
        List<String> pathStrList = new ArrayList<String>(8);
        DynamicObject jobScmValue = (DynamicObject) this.getModel().getValue("jobscm");
        String jobScmId = jobScmValue.getString("id");
        for (TreeNode treeNode : rightTreeNodeList) {
            // Each right-tree root starts a path with its own id, the scheme id, and the scheme id
            // plus ':' is stripped from every later segment.
            getTreePath(treeNode, treeNode.getId(), pathStrList, CommUtils.appendStr(jobScmId, ":"));
        }
        return pathStrList;
    }

    /**
     * 递归获取职务，序列，职族，职种的路径
     */
    private void getTreePath(TreeNode fatherTreeNode, String pathStr, List<String> pathStrList, String replaceStr) {
        // A node without children ends a path, so only full root-to-leaf paths are listed; a lone
        // root gives a path of just its id.
        if (CollectionUtils.isEmpty(fatherTreeNode.getChildren())) {
            pathStrList.add(pathStr);
            return;
        }
        for (TreeNode treeNode : fatherTreeNode.getChildren()) {
            //递归追加当前树节点ID，去掉职务前缀
            String appendStr = CommUtils.appendStr(";", treeNode.getId()).replace(replaceStr, "");
            pathStr = pathStr + appendStr;
            getTreePath(treeNode, pathStr, pathStrList, replaceStr);
            //移除计算过的子节点ID
            pathStr = pathStr.replace(appendStr, "");
        }
    }

    private Long getJobId(String[] jobIdArr, int index){
        String value;
        try{
            // Removes the dimension names from a segment and parses the rest as a Long, so
            // "jobfamily300" gives 300. An index past the end gives 0, and a remainder that is not
            // a number makes Long.parseLong throw NumberFormatException.
            value = jobIdArr[index].replaceAll("jobseq","").replaceAll("jobfamily","").replaceAll("jobclass","");
        }catch(ArrayIndexOutOfBoundsException e){
            value = "0";
        }
        return Long.parseLong(value);
    }
}
