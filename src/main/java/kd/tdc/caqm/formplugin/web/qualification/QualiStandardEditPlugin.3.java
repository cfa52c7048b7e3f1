package kd.tdc.caqm.formplugin.web.qualification;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 资质任职标准-编辑态的表单插件
 */
public class QualiStandardEditPlugin extends AbstractFormPlugin implements SearchEnterListener, TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {

    // ==================================处理树形列表==================================
    /**
     * 将子节点挂到对应父节点下
     */
    private void doTreeNodeRelation(Map<String, TreeNode> fatherTreeNodeMap,
                                    Map<String, List<TreeNode>> relationNodeListMap){
        // Parent ids come from the parent map's own key set, so the lookup below always finds a
        // node. Child lists keyed by an id that is not in that map are never attached. Keys on
        // both sides must be built by the same appendStr pattern.
        List<String> sortUniqueId = fatherTreeNodeMap.keySet().stream().sorted().collect(Collectors.toList());
        for (String id : sortUniqueId) {
            List<TreeNode> treeNodes = relationNodeListMap.get(id);
            if(treeNodes == null || treeNodes.size() == 0){
                continue;
            }else{
                TreeNode fatherNode = fatherTreeNodeMap.get(id);
                fatherNode.addChildren(treeNodes);
                fatherNode.setIsOpened(true);
            }
        }
    }

    /**
     * 设置 职位序列-职位族 树形节点
     */
    private Map<String,TreeNode> setSeqAndFamilyTreeNode(String scmId, List<DynamicObject> familyArr,
                                                         Map<String,TreeNode> seqTreeNodeMap){
        Map<String,TreeNode> familyTreeNodeMap = new HashMap<>(16);
        Map<String,List<TreeNode>> seqAndFamilyNodeListMap = new HashMap<>(16);
        for (DynamicObject object : familyArr) {
            // scmId does not change inside the loop, so with "0" every row is skipped. No family
            // nodes are built and the sequence nodes get no children.
            if("0".equals(scmId)){
                continue;
            }
            String seqId = CommUtils.parseId(object,"jobseq");
            // Rows without a job sequence cannot be attached and are dropped.
            if("0".equals(seqId)){
                continue;
            }
            // This key must match the format used for the sequence node map, or the families are
            // not attached.
            String seqUniqueId = CommUtils.appendStr(scmId,":","jobseq", seqId);
            parseDataToMap("jobfamily",familyTreeNodeMap,seqAndFamilyNodeListMap,object, scmId, seqUniqueId);
        }
        doTreeNodeRelation(seqTreeNodeMap,seqAndFamilyNodeListMap);
        return familyTreeNodeMap;
    }

    /**
     * Hangs job classes under families, then each deeper class level under its parent class, for
     * one scm node.
     */
    private void setFamilyAndClassTreeNode(String scmId, List<DynamicObject> classAndSubClassArr,
                                           Map<String,TreeNode> familyTreeNodeMap, String constructTree){
        Map<String, List<DynamicObject>> classAndSubClassMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : classAndSubClassArr) {
            // 职位类型为空的数据跳过，不报错
            if(dynamicObject.get("jobclass") == null){
                continue;
            }
            // Rows are grouped by level so each level can be attached once its parent level
            // exists.
            String jobclasslevel = ((DynamicObject) dynamicObject.get("jobclass")).getString("jobclasslevel");
            if(classAndSubClassMap.get(jobclasslevel) == null){
                classAndSubClassMap.put(jobclasslevel, Lists.newArrayList(dynamicObject));
            }else{
                classAndSubClassMap.get(jobclasslevel).add(dynamicObject);
            }
        }
        // Levels are sorted as strings so "1" is handled first and its classes hang under
        // families. Each later level looks up its parents in the map built by the level before it,
        // so levels must be consecutive. A gap, or a missing level "1", leaves those nodes with no
        // parent to attach to.
        List<String> sortJobclasslevelList = classAndSubClassMap.keySet().stream().sorted().collect(Collectors.toList());
        Map<String, TreeNode> classTreeNodeMap = new HashMap<>(16);
        for (String jobclasslevel : sortJobclasslevelList) {
            // jobclasslevel为1时，父级为职位族，否则为职位类型
            if("1".equals(jobclasslevel)){
                Map<String, List<TreeNode>> familyAndClassNodeListMap = new HashMap<>(16);
                List<DynamicObject> classObjects = classAndSubClassMap.get(jobclasslevel);
                for (DynamicObject object : classObjects) {
                    if("0".equals(scmId)){
                        continue;
                    }
                    String familyId;
                    // 职位条线树直接取职位族，否则从职位类型下取职位族
                    if("jobscmtree".equals(constructTree)){
                        familyId = CommUtils.parseId(object,"jobfamily");
                    }else{
                        familyId = object.getDynamicObject("jobclass").getDynamicObject("jobfamily").getString("id");
                    }
                    // Classes with no family are left out of the tree.
                    if("0".equals(familyId)){
                        continue;
                    }
                    String familyUniqueId = CommUtils.appendStr(scmId, ":","jobfamily", familyId);
                    parseDataToMap("jobclass",classTreeNodeMap,familyAndClassNodeListMap,object, scmId, familyUniqueId);
                }
                doTreeNodeRelation(familyTreeNodeMap,familyAndClassNodeListMap);
            }else{
                Map<String, TreeNode> sonClassTreeNodeMap = new HashMap<>(16);
                Map<String, List<TreeNode>> sonClassAndParentClassNodeListMap = new HashMap<>(16);
                List<DynamicObject> subClassObjects = classAndSubClassMap.get(jobclasslevel);
                for (DynamicObject object : subClassObjects) {
                    if("0".equals(scmId)){
                        continue;
                    }
                    DynamicObject parentClassObject = (DynamicObject) ((DynamicObject) object.get("jobclass")).get("parent");
                    String parentClassId = parentClassObject.getString("id");
                    // Sub-classes whose parent is "0" are skipped and stay out of the tree.
                    if("0".equals(parentClassId)){
                        continue;
                    }
                    String parentClassUniqueId = CommUtils.appendStr(scmId, ":","jobclass", parentClassId);
                    parseDataToMap("jobclass",sonClassTreeNodeMap,sonClassAndParentClassNodeListMap,object, scmId, parentClassUniqueId);
                }
                doTreeNodeRelation(classTreeNodeMap,sonClassAndParentClassNodeListMap);
                // 赋值，以便后续递归类型树
                classTreeNodeMap = sonClassTreeNodeMap;
            }
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String opKey = ((Button) source).getOperationKey();
        if("insertdata_his".equals(opKey)){

        }
        if("save".equals(opKey)||isConfireChangeBtn(opKey)){
            Tab tab = (Tab)this.getControl("quaranktab");
            // With the rank tab hidden, save goes ahead with no checks and without rebuilding the
            // entries.
            if(tab.isInvisible()){
                return;
            }
            // A true result from the change check cancels the click before any entries are built.
            if (dataChangeCheck(opKey)) {
                evt.setCancel(true);
                return;
            }
            IPageCache pageCache = this.getView().getPageCache();
            List<Long> selectedRootGroupIds = getRootGroups(true);//过滤掉未选择的数据
            if(selectedRootGroupIds.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请按要求填写“评估维度”。", "QualiStandardEditPlugin_10", "tdc-caqm-formplugin", new Object[]{}));
                evt.setCancel(true);
                return;
            }
            Set<Long> quaRankEntryIds = getSelectedQuaRankIds();
            List<Long> allGroupIds = getRootGroups(false);//不用过滤掉未选择的数据
            // All dimensions are stored, including unchosen ones, while only selected dimensions
            // are validated and turned into rows below.
            this.getModel().setValue("choosedgroup", allGroupIds.toArray());
            List<String> nullFields = new ArrayList<>();
            List<Map<String, Object>> rankEntryMapList = new ArrayList<>(quaRankEntryIds.size());
            List<Map<String, Object>> requireEntryMapList = new ArrayList<>(quaRankEntryIds.size());
            for (Long quaRankEntryId : quaRankEntryIds) {
                // Both page keys are suffixed with the rank entry id. Rank 1001 reads
                // "tabPageName-1001" and "rankConfigPage-1001".
                String tabPageName = pageCache.get("tabPageName-" + quaRankEntryId);
                String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
                IFormView tabPageView = this.getView().getView(pageId);
                if (tabPageView == null) {
                    // 页面未加载时跳过不做处理
                    continue;
                }
                IDataModel tabPageModel = tabPageView.getModel();
                DynamicObject configDataEntity = tabPageModel.getDataEntity();
                //1.校验有效性
                String islimitexdate = configDataEntity.getString("islimitexdate");
                // An islimitexdate of "1" means no limit: the expiry is stored as null and the
                // unit as a single space. Any other value keeps what the page holds.
                Integer expirydate = "1".equals(islimitexdate) ? null : (Integer) configDataEntity.get("expirydate");
                String expirydateunit = "1".equals(islimitexdate) ? " " : configDataEntity.getString("expirydateunit");
                //过滤条件
                FilterGrid filtergridap = tabPageView.getControl("filtergridap");
                // The filter is stored as its JSON form under rulecondition_tag.
                String conditionTag = SerializationUtils.toJsonString(filtergridap.getFilterGridState().getFilterCondition());
                // A blank flag is an error. For "0", both the number and the unit are required and
                // the number must be 0 to 99 inclusive, so 100 is rejected and 0 is accepted.
                // Other non-blank values pass unchecked.
                if (HRStringUtils.isBlank(islimitexdate)) {
                    nullFields.add(ResManager.loadKDString("{0}-任职资格有效期", "QualiStandardEditPlugin_11", "tdc-caqm-formplugin", new Object[]{tabPageName}));
                } else if (HRStringUtils.equals("0", islimitexdate)) {
                    if (expirydate == null || HRStringUtils.isBlank(expirydateunit)) {
                        nullFields.add(ResManager.loadKDString("{0}-任职资格有效期", "QualiStandardEditPlugin_11", "tdc-caqm-formplugin", new Object[]{tabPageName}));
                    } else {
                        if (expirydate != null) {
                            boolean outOfRange = expirydate.intValue() < 0 || expirydate.intValue() > 99;
                            if (outOfRange) {
                                nullFields.add(ResManager.loadKDString("{0}-任职资格有效期", "QualiStandardEditPlugin_11", "tdc-caqm-formplugin", new Object[]{tabPageName}));
                            }
                        }
                    }
                }
                DynamicObject assessform = configDataEntity.getDynamicObject("assessform");
                if (HRObjectUtils.isEmpty(assessform)) {
                    nullFields.add(ResManager.loadKDString("{0}-考核形式", "QualiStandardEditPlugin_13", "tdc-caqm-formplugin", new Object[]{tabPageName}));
                }
                String description = configDataEntity.getString("description");
                //2.组装任职要求数据
                Map<String, Object> requireMap = new HashMap<>(16);
                requireMap.put("qualirankinfoid", quaRankEntryId);
                requireMap.put("islimitexdate", islimitexdate);
                requireMap.put("expirydate", expirydate);
                requireMap.put("expirydateunit", expirydateunit);
                requireMap.put("assessform", assessform);
                requireMap.put("requiredes", description);
                requireMap.put("rulecondition_tag", conditionTag);
                //2.1校验任职资格简介扩展必填字段
                String rankFieldValue = (String) this.getPageCache().get("rankextendJson");
                Map<String, Object> rankExtendMap = QuaStandardFormService.getExtendValueFromDyObj(rankFieldValue, configDataEntity);
                List<String> rankCheckList = QuaStandardFormService.checkExtendMustInput(rankFieldValue, rankExtendMap);
                // The set is created per rank, so the same message raised by several dimensions or
                // rows of one rank is listed only once.
                Set<String> existsErrorMsg = new HashSet<>(8);
                if (HRCollUtil.isNotEmpty(rankCheckList)) {
                    for (String name : rankCheckList) {
                        String errorTips = ResManager.loadKDString("{0}-{1}", "QualiStandardEditPlugin_15", "tdc-caqm-formplugin", new Object[]{tabPageName, name});
                        if (existsErrorMsg.contains(errorTips)) {
                            continue;
                        }
                        existsErrorMsg.add(errorTips);
                        nullFields.add(errorTips);
                    }
                }
                // Extension values are put after the fixed keys, so an extension field sharing a
                // fixed key name replaces it.
                requireMap.putAll(rankExtendMap);
                requireEntryMapList.add(requireMap);
                //3、遍历已选维度
                for (Long rootGroupId : selectedRootGroupIds) {
                    // One popup page per rank and dimension pair. Rank 1001 with dimension 7 is
                    // cached as "quastdrankcapitem-1001-7".
                    String pageIdCacheKey = String.format("quastdrankcapitem-%s-%s", quaRankEntryId, rootGroupId);
                    IFormView rankGroupFlexView = this.getView().getView(pageCache.get(pageIdCacheKey));
                    if (rankGroupFlexView == null) {
                        // 此为未维护的维度弹窗，未加载不校验
                        continue;
                    }
                    DynamicObject rankGroupModel = rankGroupFlexView.getModel().getDataEntity(true);
                    DynamicObject rootGroup = rankGroupModel.getDynamicObject("capacitygroup");
                    String rootGroupName = rootGroup.getString("name");
                    String rootGroupType = rootGroup.getString("type");
                    boolean isSelfAssess = rankGroupModel.getBoolean("isselfassess");
                    boolean isExaminerAssess = rankGroupModel.getBoolean("isexaminerassess");
                    DynamicObjectCollection capItemRankItems = rankGroupModel.getDynamicObjectCollection("entryentity");
                    // An empty list is reported but processing continues, so this dimension simply
                    // adds no rank rows.
                    if (capItemRankItems.isEmpty()) {
                        nullFields.add(ResManager.loadKDString("{0}-{1}", "QualiStandardEditPlugin_15", "tdc-caqm-formplugin", new Object[]{tabPageName, rootGroupName}));
                    }
                    //获取所有能力素质项
                    Set<Long> capItemIdSet = capItemRankItems.stream().filter(entryRow -> entryRow.getDynamicObject("capacityitem") != null).map(entryRow -> HRDyObjectPropUtil.getId(entryRow.getDynamicObject("capacityitem"))).collect(Collectors.toSet());
                    Map<Object, DynamicObject> capacityItemMap = BusinessDataServiceHelper.loadFromCache(capItemIdSet.toArray(), "hbss_capacityitem");
                    // All capacity groups are reloaded for each dimension. idMap keeps the later
                    // entry when two share an id. A parentdim of null marks a top-level group.
                    Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup", "id,name,parentdim", null);
                    Map<Long, DynamicObject> idMap = allCapacityGroupMap.values().stream().collect(Collectors.toMap(group -> group.getLong("id"), Function.identity(), (v1, v2) -> v2));
                    Map<Long, DynamicObject> idParentMap = new HashMap<>(allCapacityGroupMap.size());
                    for (DynamicObject group : allCapacityGroupMap.values()) {
                        idParentMap.put(group.getLong("id"), group.getDynamicObject("parentdim"));
                    }
                    Map<Long, CapItemInfo> pathMap = getGroupInheritPathInfoMap(capacityItemMap, idMap, idParentMap);
                    // 维度和能力素质项扩展字段
                    String groupFieldValue = (String) this.getPageCache().get("groupExtendJson");
                    String itemFieldValue = (String) this.getPageCache().get("itemExtendJson");
                    // 校验一次维度扩展字段是否未填
                    Map<String, Object> groupExtendMap = QuaStandardFormService.getExtendValueFromDyObj(groupFieldValue, rankGroupModel);
                    List<String> groupCheckList = QuaStandardFormService.checkExtendMustInput(groupFieldValue, groupExtendMap);
                    if (HRCollUtil.isNotEmpty(groupCheckList)) {
                        for (String name : groupCheckList) {
                            String errorTips = ResManager.loadKDString("{0}-{1}-{2}", "QualiStandardEditPlugin_32", "tdc-caqm-formplugin", new Object[]{tabPageName, rootGroupName, name});
                            if (existsErrorMsg.contains(errorTips)) {
                                continue;
                            }
                            existsErrorMsg.add(errorTips);
                            nullFields.add(errorTips);
                        }
                    }
                    boolean itemIdIsNull = false;
                    boolean itemGradeIdIsNull = false;
                    for (DynamicObject capItemRankItem : capItemRankItems) {
                        long itemId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capacityitem"));
                        // These flags report each missing item or level once per dimension,
                        // however many rows lack it. An id of 0 counts as not filled.
                        if (!itemIdIsNull && itemId == 0L) {
                            itemIdIsNull = true;
                            nullFields.add(ResManager.loadKDString("{0}-{1}-能力素质项", "QualiStandardEditPlugin_16", "tdc-caqm-formplugin", new Object[]{tabPageName, rootGroupName}));
                        }
                        long itemGradeId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capaitementry"));
                        if (!itemGradeIdIsNull) {
                            // 维度类型为1时等级必录
                            if ("1".equals(rootGroupType) && itemGradeId == 0L) {
                                itemGradeIdIsNull = true;
                                nullFields.add(ResManager.loadKDString("{0}-{1}-等级设置", "QualiStandardEditPlugin_17", "tdc-caqm-formplugin", new Object[]{tabPageName, rootGroupName}));
                            }
                        }
                        // Items without a resolved inheritance path are stored with an empty
                        // string instead of null.
                        String groupinheritpath = pathMap.get(itemId) == null ? "" : pathMap.get(itemId).getGroupInheritPathId();
                        Map<String, Object> rankMap = new HashMap<>(16);
                        rankMap.put("itemid", itemId);
                        rankMap.put("itemgradeid", itemGradeId);
                        // gradeid holds the rank entry id, tying each item row to its rank.
                        rankMap.put("gradeid", quaRankEntryId);
                        rankMap.put("isselfassess", isSelfAssess);
                        rankMap.put("isexaminerassess", isExaminerAssess);
                        rankMap.put("rootgroup", rootGroupId);
                        rankMap.put("groupinheritpath", groupinheritpath);
                        // Dimension extension values are copied onto every item row. Item
                        // extension values are put afterwards, so an item field with the same key
                        // overrides the dimension one.
                        rankMap.putAll(groupExtendMap);
                        // 校验扩展字段是否为未填，收集未填数据
                        Map<String, Object> itemExtendMap = QuaStandardFormService.getExtendValueFromDyObj(itemFieldValue, capItemRankItem);
                        List<String> itemCheckList = QuaStandardFormService.checkExtendMustInput(itemFieldValue, itemExtendMap);
                        if (HRCollUtil.isNotEmpty(itemCheckList)) {
                            for (String name : itemCheckList) {
                                String errorTips = ResManager.loadKDString("{0}-{1}-{2}", "QualiStandardEditPlugin_32", "tdc-caqm-formplugin", new Object[]{tabPageName, rootGroupName, name});
                                if (existsErrorMsg.contains(errorTips)) {
                                    continue;
                                }
                                existsErrorMsg.add(errorTips);
                                nullFields.add(errorTips);
                            }
                        }
                        rankMap.putAll(itemExtendMap);
                        rankEntryMapList.add(rankMap);
                    }
                }
            }
            // Messages are joined with "、". For example, ["A-任职资格有效期", "A-考核形式"] becomes
            // "A-任职资格有效期、A-考核形式" inside a single tip.
            if (!nullFields.isEmpty()) {
                StringBuilder nullFieldsBuilder = new StringBuilder();
                for (int i = 0; i < nullFields.size(); i++) {
                    String nullField = nullFields.get(i);
                    if (i == 0) {
                        nullFieldsBuilder.append(nullField);
                        continue;
                    }
                    nullFieldsBuilder.append("、").append(nullField);
                }
                String emptyTips = ResManager.loadKDString("请按要求填写“{0}”。", "QualiStandardEditPlugin_18", "tdc-caqm-formplugin", new Object[]{nullFieldsBuilder.toString()});
                getView().showTipNotification(emptyTips);
                evt.setCancel(true);
                return;
            }
            // Rows are rebuilt only after every check has passed, because any message returns
            // before this point and leaves the existing entries untouched. Both entries are
            // cleared and refilled from loaded pages only, so a rank whose page was never opened
            // gets no rows here.
            getModel().deleteEntryData("qualicaprankentry");
            // The returned indexes line up with the list, so map i is written to row
            // rankEntryIndex[i]. finalI exists because the lambda needs an effectively final copy
            // of i.
            int[] rankEntryIndex = getModel().batchCreateNewEntryRow("qualicaprankentry", rankEntryMapList.size());
            for (int i = 0; i < rankEntryIndex.length; i++) {
                Map<String, Object> rankEntryMap = rankEntryMapList.get(i);
                int finalI = i;
                rankEntryMap.forEach((key, value) -> {
                    getModel().setValue(key, value, rankEntryIndex[finalI]);
                });
            }
            this.getView().updateView("qualicaprankentry");
            getModel().deleteEntryData("qualirequireentity");
            int[] requireEntryIndex = getModel().batchCreateNewEntryRow("qualirequireentity", requireEntryMapList.size());
            for (int i = 0; i < requireEntryIndex.length; i++) {
                Map<String, Object> requireEntryMap = requireEntryMapList.get(i);
                int finalI = i;
                requireEntryMap.forEach((key, value) -> {
                    getModel().setValue(key, value, requireEntryIndex[finalI]);
                });
            }
            this.getView().updateView("qualirequireentity");
        }
    }


}
