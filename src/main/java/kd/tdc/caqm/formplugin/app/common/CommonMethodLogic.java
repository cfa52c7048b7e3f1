/*
 * Static helpers shared by the mobile qualification forms. createFlexPanelControlAndCacheData
 * reads a bill's certification standard and level, builds the grouped capacity items through
 * getCapacityInfo, and turns them into a flex panel layout. It also stores those groups
 * Base64-serialized in the show parameter's custom params. getGroupBoList and showCapacityTables
 * later read that groupBoList param, so the builder has to run while custom control metas load,
 * before data binding. setVisible and getVisibleBo share one serialized VisibleBo in the page
 * cache under visibleBoKey, and the three control factories give onGetControl a runtime control
 * with the plugin as its click listener.
 */
package kd.tdc.caqm.formplugin.app.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Vector;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HbssApplicationService;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.domain.DomainServiceFactory;
import kd.tdc.caqm.bussiness.domain.examine.service.ExamineDomainService;
import kd.tdc.caqm.common.bo.CapacityGroupBo;
import kd.tdc.caqm.common.bo.CapacityItemBo;
import kd.tdc.caqm.common.bo.ItemGradeBo;
import kd.tdc.caqm.common.bo.VisibleBo;
import kd.tdc.caqm.common.bo.edit.ExamineEditAutoFlexBo;
import kd.tdc.caqm.common.bo.edit.SelfEditAutoFlexBo;
import kd.tdc.caqm.common.bo.view.SelfViewAutoFlexBo;

/**
 * @description: 移动端认证方法实现
 */
public class CommonMethodLogic {

    /**
     * Service handles are fetched once, when the class loads, and shared by every caller of these
     * static methods.
     */
    private final static QualificationApplicationService QUALSTAND_SERVICE = ServiceFactory.getService(QualificationApplicationService.class);
    private final static HbssApplicationService HBSS_SERVICE = ServiceFactory.getService(HbssApplicationService.class);

    private final static EmpSelfApplicationService EMPSELF_SERVICE = ServiceFactory.getService(EmpSelfApplicationService.class);
    private final static ExamineDomainService EXAMINE_SERVICE = DomainServiceFactory.getService(ExamineDomainService.class);


    /**
     *
     * @param actionKey 不同业务的模块名称
     * @param flexId 自动填充容器ID
     * @param billShowParameter 参数
     * @param billId 主键
     * @return 自定义控件元数据
     */
    public static Map<String ,Object> createFlexPanelControlAndCacheData(String actionKey,String flexId,BillShowParameter billShowParameter, Long billId){
        // This map is returned empty, with no id or items, when no panel matches actionKey and
        // flexId.
        Map<String ,Object> mapEntry = new HashMap<>();

        // 自动查询开始
        DynamicObject dynamicObject = new DynamicObject();
        // 获取认证项、认证等级
        switch (actionKey) {
            case "self":
                dynamicObject = EMPSELF_SERVICE.queryById("cerstand.id,cerlevel.id",billId);
                break;
            case "examine":
                dynamicObject = EXAMINE_SERVICE.queryOne("cerstand.id,cerlevel.id",billId);
                break;
            default:break;
        }
        Long standId = dynamicObject.getLong("cerstand_id");
        Long levelId = dynamicObject.getLong("cerlevel_id");
        // 获取能力项信息
        Map<String, CapacityGroupBo> groupBoMap = getCapacityInfo(standId, levelId);

        // Stays null for an actionKey other than self/examine or a flexId other than
        // autoeditflex/autoviewflex, which ends the method early.
        FlexPanelAp flexPanelAp = null;
        // 获取容器信息
        switch (actionKey) {
            case "self":
                flexPanelAp = getSelfFlexPanelAp(flexId,groupBoMap);
                break;
            case "examine":
                flexPanelAp = getExamineFlexPanelAp(flexId,groupBoMap);
                break;
            default:break;
        }

        if(flexPanelAp == null){
            return mapEntry;
        }

        // 生成container并创建控件注册到billShowParameter中
        mapEntry.put("id",flexId);
        // The id and items pair is the control meta entry that the caller adds to its custom
        // control metas; only the items of the generated panel are kept.
        mapEntry.put("items",flexPanelAp.createControl().get("items"));

        // Caching the groups on the show parameter lets later events and child forms rebuild them
        // without querying again; the map keeps the group order produced by getCapacityInfo.
        billShowParameter.setCustomParam("groupBoMap", SerializationUtils.serializeToBase64(groupBoMap));
        // 自动填充控件需要List类型的
        List<CapacityGroupBo> capacityGroupBoList = groupBoMap.values().stream().collect(Collectors.toList());
        // groupBoList is the key that getGroupBoList reads and that showCapacityTables forwards to
        // the table form.
        billShowParameter.setCustomParam("groupBoList", SerializationUtils.serializeToBase64(capacityGroupBoList));
        return mapEntry;
    }

    /**
     * 获取 自动填充 视图
     * @param flexId 自动填充容器ID
     * @param groupBoMap 能力项组Bo
     * @return 视图ap
     */
    private static FlexPanelAp getSelfFlexPanelAp(String flexId,Map<String, CapacityGroupBo> groupBoMap) {
        // flexId is matched ignoring case, so "AutoEditFlex" also selects the edit layout; any
        // other id yields null.
        FlexPanelAp flexPanelAp = null;
        if ("autoeditflex".equalsIgnoreCase(flexId)) {
            flexPanelAp = new SelfEditAutoFlexBo(groupBoMap.values()).getCapacityAutoflexPanelAp();
        } else if ("autoviewflex".equalsIgnoreCase(flexId)) {
            flexPanelAp = new SelfViewAutoFlexBo(groupBoMap.values()).getCapacityAutoflexPanelAp();
        }
        return flexPanelAp;
    }

    /**
     * 获取 自动填充 视图
     * @param flexId 自动填充容器ID
     * @param groupBoMap 能力项组Bo
     * @return 视图ap
     */
    private static FlexPanelAp getExamineFlexPanelAp(String flexId,Map<String, CapacityGroupBo> groupBoMap) {
        // Uses the same selection as the self variant, but the edit layout comes from
        // ExamineEditAutoFlexBo while the view layout reuses SelfViewAutoFlexBo.
        FlexPanelAp flexPanelAp = null;
        if ("autoeditflex".equalsIgnoreCase(flexId)) {
            flexPanelAp = new ExamineEditAutoFlexBo(groupBoMap.values()).getCapacityAutoflexPanelAp();
        } else if ("autoviewflex".equalsIgnoreCase(flexId)) {
            flexPanelAp = new SelfViewAutoFlexBo(groupBoMap.values()).getCapacityAutoflexPanelAp();
        }
        return flexPanelAp;
    }

    /**
     * 获取主键Id
     * @param pkId pkId
     * @return id
     */
    public static Long getSelfBillId(Object pkId){
        // A null key stands for a new, unsaved bill, and callers treat it as nothing to load.
        if(pkId == null){
            return null;
        }
        // Keys that are not Long are parsed from their text, e.g. the string "1024" becomes 1024L;
        // text that is not a decimal long makes Long.parseLong throw NumberFormatException.
        return pkId instanceof Long ? (Long) pkId : Long.parseLong(pkId.toString());
    }

    /**
     * 根据认证项、级别 —> 认证的能力项、能力项组、能力项等级
     * @param standId 认证项Id
     * @param levelId 认证等级Id
     * @return 能力项组
     */
    public static Map<String,CapacityGroupBo> getCapacityInfo(Long standId,Long levelId){

        // LinkedHashMap keeps the groups in the order their first item appears in the query
        // result, and the panels are laid out in that order.
        Map<String,CapacityGroupBo> groupBoMap = new LinkedHashMap<>(8);

        // queryItemIds获取能力项id
        Map<String, Set<Long>> map = QUALSTAND_SERVICE.queryItemIds(standId,levelId);
        // An empty map comes back whenever the standard and level map to no ids, or when no item
        // records are found.
        if(map == null){
            return groupBoMap;
        }
        // map holds two id sets: itemIds chooses which capacity items to load, and itemGradeIds
        // chooses which grades of each item belong to this level.
        DynamicObject[] dynamicObjects = HBSS_SERVICE.queryItemMsg(map.get("itemIds"));
        if(dynamicObjects == null || dynamicObjects.length == 0){
            return groupBoMap;
        }

        // These holders are reassigned on every loop pass and carry no state between items.
        CapacityGroupBo capacityGroupBo = null;
        CapacityItemBo capacityItemBo = null;
        ItemGradeBo itemGradeBo = null;

        Set<String> itemGradeIds = new HashSet<>(4);
        // Grade row ids are read below with getString, so the Long ids are converted to strings
        // for contains, e.g. {101L, 205L} becomes {"101", "205"}; with no grade ids the set stays
        // empty and items get no grades.
        if(!CollectionUtils.isEmpty(map.get("itemGradeIds"))){
            // 把队列的id转成文本类型
            itemGradeIds = map.get("itemGradeIds").stream().map(en -> en.toString()).collect(Collectors.toSet());
        }

        // 获取能力项信息
        for (DynamicObject itemObj : dynamicObjects) {
            // group_id is the group's key and group.name its display name; items that share a
            // group are appended to one CapacityGroupBo.
            String groupId = itemObj.getString("group_id");
            String groupName = itemObj.getDynamicObject("group").getString("name");

            // 按能力项组分组
            if(!groupBoMap.containsKey(groupId)){
                // Example: items A (group 1), B (group 2) and C (group 1) produce group 1 holding
                // A and C, followed by group 2 holding B.
                capacityGroupBo = new CapacityGroupBo(groupId,groupName);
            } else {
                capacityGroupBo = groupBoMap.get(groupId);
            }

            String itemId = itemObj.getString("id");
            String itemName = itemObj.getString("name");
            capacityItemBo = new CapacityItemBo(itemId,itemName);

            // leftentryentity lists every grade of the item, and only rows whose id is in
            // itemGradeIds are attached; e.g. grades 101, 102 and 103 with itemGradeIds
            // {"101","103"} give the item two grades.
            DynamicObjectCollection rankCollection = itemObj.getDynamicObjectCollection("leftentryentity");

            // 获得认证的能力项Id对应的认证等级(等级id,等级名称,能力要求)
            if(!CollectionUtils.isEmpty(rankCollection)){
                // 能力项等级， 层级结构，对应有多个等级
                for (DynamicObject rankObj : rankCollection) {

                    String id = rankObj.getString("id");
                    if(itemGradeIds.contains(id)){
                        String rankName = rankObj.getString("grouprankname");
                        String rankDesc = rankObj.getString("groupsubdefinition");
                        itemGradeBo = new ItemGradeBo(id,rankName,rankDesc);
                        // 一个能力项对应的等级会有多个
                        capacityItemBo.setItemGrades(itemGradeBo);
                    }
                }
            }
            // 能力项组内多个能力项
            capacityGroupBo.setCapacityItems(capacityItemBo);
            // The item is added even when none of its grades matched; putting an existing key
            // again keeps its original position in the LinkedHashMap.
            groupBoMap.put(groupId,capacityGroupBo);
        }
        return groupBoMap;
    }


    /**
     * 从缓存中获取组Bo
     * @param view 界面
     * @return List<CapacityGroupBo> list
     */
    public static List<CapacityGroupBo> getGroupBoList(IFormView view){

        // Reads the Base64 string that createFlexPanelControlAndCacheData stored under groupBoList
        // and deserializes it back into the group list.
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        //记录获取到的能力项信息
        String groupBoMapStr = (String) customParams.get("groupBoList");
        List<CapacityGroupBo> capacityGroupBoList = (List<CapacityGroupBo>) SerializationUtils.deSerializeFromBase64(groupBoMapStr);
        return capacityGroupBoList;
    }

    /**
     * 获取认证等级
     * @param dataModel 模型，内含有认证等级
     * @return 等级名称
     */
    public static String getCerLevel(IDataModel dataModel){

        // Gives the level name, or an empty string when the model holds no level.
        DynamicObject cerlevel = (DynamicObject) dataModel.getValue("cerlevel");
        if(cerlevel == null){
            return "";
        }
        return cerlevel.getString("name");
    }

    /**
     * 显示认证等级对应的能力项表格
     * @param dataModel 模型，含有认证项、认证等级信息
     * @param view 界面
     */
    public static void showCapacityTables(IDataModel dataModel,IFormView view){

        // Opens caqm_qualistandard_mob modally with the standard and level names, and forwards the
        // cached groupBoList string unchanged so the child form can deserialize the same groups.
        DynamicObject cerstand = (DynamicObject) dataModel.getValue("cerstand");
        // 获取认证项目
        String standName = cerstand.getString("name");

        // 获取等级项目
        String levelName = getCerLevel(dataModel);

        FormShowParameter showParameter = new FormShowParameter();
        // 表格编号标识
        showParameter.setFormId("caqm_qualistandard_mob");
        // 为新界面准备参数
        Map<String, Object> customParams = showParameter.getCustomParams();
        customParams.put("standName", standName);
        customParams.put("levelName", levelName);

        // 缓存数据
        Map<String, Object> currentViewcustomParams = view.getFormShowParameter().getCustomParams();
        // 将 groupbo数据转发下 发去新界面
        if(currentViewcustomParams.get("groupBoList") != null){
            customParams.put("groupBoList", currentViewcustomParams.get("groupBoList"));
        }

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }


    /**
     * 动态设置控件可见性，并将可见性信息存入页面缓存
     * @param view
     * @param visible 是否可见
     * @param keys 控件
     */
    public static void setVisible(IFormView view,Boolean visible, String... keys) {
        // Read-modify-write of the cached VisibleBo: the stored sets are extended with keys and
        // written back, so visibility changes made through this method accumulate in the page
        // cache.
        VisibleBo visibleBo = getVisibleBo(view);

        // 设控件可见性
        view.setVisible(visible, keys);

        // visible is unboxed here, so a null Boolean cannot be passed.
        if(visible){
            visibleBo.setIsVisibleSet(keys);
        }else{
            visibleBo.setNotVisibleSet(keys);
        }

        view.getPageCache().put("visibleBoKey", SerializationUtils.serializeToBase64(visibleBo));
    }

    /**
     * 获取控件可见性SET
     * @param view
     * @return visibleBo
     */
    public static VisibleBo getVisibleBo(IFormView view){
        VisibleBo visibleBo;

        IPageCache pageCache = view.getPageCache();
        String visibleBoStr  = pageCache.get("visibleBoKey");
        // When setVisible has not yet run for this page, a fresh empty VisibleBo is returned, and
        // it is only stored once setVisible writes it.
        if(visibleBoStr == null){
            return new VisibleBo();
        }

        visibleBo = (VisibleBo) SerializationUtils.deSerializeFromBase64(visibleBoStr);
        return visibleBo;
    }



    /**
     * vector控件
     * @param abstractFormPlugin
     * @param args
     * @param key
     */
    public static void vectorControl(AbstractFormPlugin abstractFormPlugin, OnGetControlArgs args, String key){
        // Builds the runtime Vector for an item whose key is known only at run time; id and key
        // both equal key, and the plugin becomes its click listener so its click handler receives
        // the events.
        Vector vector = new Vector();
        vector.setId(key);
        vector.setKey(key);
        vector.setView(abstractFormPlugin.getView());
        vector.addClickListener(abstractFormPlugin);
        args.setControl(vector);
    }

    /**
     * button控件
     * @param abstractFormPlugin
     * @param args
     * @param key
     */
    public static void labelControl(AbstractFormPlugin abstractFormPlugin, OnGetControlArgs args, String key){
        // Same pattern, building a Button for key.
        Button button = new Button();
        button.setId(key);
        button.setKey(key);
        button.setView(abstractFormPlugin.getView());
        button.addClickListener(abstractFormPlugin);
        args.setControl(button);
    }

    /**
     * container控件
     * @param abstractFormPlugin
     * @param args
     * @param key
     */
    public static void flexControl(AbstractFormPlugin abstractFormPlugin, OnGetControlArgs args, String key){
        // Same pattern with a Container, whose clicks also reach the plugin.
        Container container = new Container();
        container.setId(key);
        container.setKey(key);
        container.setView(abstractFormPlugin.getView());
        container.addClickListener(abstractFormPlugin);
        args.setControl(container);
    }
}
