/*
 * Builds the self-assessment and examiner-assessment cards of a certification form and handles the
 * form's view operations. Before binding on caqm_cerexamine, initData finds the assess form for
 * the chosen standard and level. It then writes JSON into the page cache: the group lists
 * (dataSelf, dataExamine), the per-item card maps (itemCacheSelf, itemCacheExamine) and the first
 * group and item. Later operations read those entries. showEntryView turns a group list plus its
 * card map into a flex panel with one embedded form per root group, and viewitemdetail parses the
 * cached currItemId. Other operations open the standard's rank detail or the related apply bill in
 * view mode.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HbssApplicationService;
import kd.tdc.caqm.bussiness.application.service.AssessFormApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.domain.DomainServiceFactory;
import kd.tdc.caqm.bussiness.domain.examine.service.ExamineDomainService;
import kd.tdc.caqm.bussiness.domain.examine.service.ResolutionDomainService;
import kd.tdc.caqm.bussiness.domain.qualification.QualiStandardDomainService;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.common.enums.assessform.AssessFormDecimalScaleEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;

import org.apache.commons.collections.MapUtils;

public class CerCommonPlugin extends HRDataBaseEdit {

    /**
     * Instance-level form service, used to open forms: the item detail form and the apply bills.
     */
    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);

    private static final String PERM_VIEW = "47150e89000000ac";

    /**
     * Domain services used only by viewstddetail, to check that the examine or resolution record
     * being viewed exists in storage.
     */
    private static final ExamineDomainService EXAMINE_SERVICE = DomainServiceFactory.getService(ExamineDomainService.class);
    private static final ResolutionDomainService RESO_SERVICE = DomainServiceFactory.getService(ResolutionDomainService.class);

    private final QualificationApplicationService qualificationApplicationService = ServiceFactory.getService(QualificationApplicationService.class);

    private static final Log logger = LogFactory.getLog(CerCommonPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for clicks on the advcontoolbarap toolbar; no itemClick handler is
        // defined in this class.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String entityId = getView().getEntityId();
        // Card data is prepared only for the caqm_cerexamine entity; other forms using this plugin
        // get no page-cache entries from here. The cerlevel reference must be set, since its id is
        // read directly.
        if (HRStringUtils.equals("caqm_cerexamine", entityId)) {
            long cerlevelId = getModel().getDataEntity(true).getDynamicObject("cerlevel").getLong("id");
            initData(cerlevelId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(operateKey, "viewstddetail")) {//认证查看标准详情
            // Both references must be chosen before the standard detail can be shown; an empty
            // string in either field stops here with a tip.
            if (StringUtils.isEmpty(getModel().getDataEntity().getString("cerstand")) || StringUtils.isEmpty(getModel().getDataEntity().getString("cerlevel"))) {
                getView().showTipNotification(ResManager.loadKDString("请先选择认证标准和等级。", "CerCommonPlugin_0", "tdc-caqm-formplugin", new Object[0]));
                return;
            }
            String formId = getView().getFormShowParameter().getFormId();
            // On examine and resolution forms the record is reloaded by its id, so a record not
            // found in storage (for example one never saved) silently opens nothing.
            if (HRStringUtils.equals("caqm_cerexamine", formId) || HRStringUtils.equals("caqm_cerresolution", formId)) {
                Long id = getModel().getDataEntity().getLong("id");
                DynamicObject dynamicObject = HRStringUtils.equals("caqm_cerexamine", formId)
                        ? EXAMINE_SERVICE.queryOne(id) : RESO_SERVICE.queryOne("id", id);
                if (dynamicObject == null) {
                    return;
                }
            }
            // The ids are read through the reference paths cerstand.id and cerlevel.id and passed
            // to the qualification service, which builds the rank configuration view.
            Long standId = getModel().getDataEntity().getLong("cerstand.id");
            Long levelId = getModel().getDataEntity().getLong("cerlevel.id");
            qualificationApplicationService.showQuaStdRankConfigView(standId, levelId, this.getView(), null);
        }
        if(HRStringUtils.equals(operateKey,"changeselfinfo")){
            // The self-assessment section's visibility follows the service's answer for this apply
            // id, so the section is hidden whenever the service returns false.
            Long applyId = (Long) getModel().getDataEntity().getLong("cerapply.id");
            Boolean showSelfFlex = CerApplyFormService.showSelfAssEntity(applyId, false, this, "selfviewflex");
            getView().setVisible(showSelfFlex, new String[]{"selfviewflex"});
        }
        if(HRStringUtils.equals(operateKey,"changeexamine")){
            // The panel is rebuilt from the page-cache entries dataExamine and itemCacheExamine.
            // updateControlMetadata then replaces the examdetailviewflex control so the new group
            // containers take effect.
            FlexPanelAp examFlex = showEntryView("examdetailviewflex", "caqm_examineview", "Examine");
            getView().updateControlMetadata(examFlex.getKey(),examFlex.createControl());
        }
        if(HRStringUtils.equals("viewitemdetail",operateKey)){
            // currItemId is set by initExamineAss to the first item of the first group. If it was
            // never cached, parseLong fails on the null value.
            FORM_SERVICE.showItemDetail(Long.parseLong(getPageCache().get("currItemId")), getView());
        }
        if(HRStringUtils.equals("viewcerinfo",operateKey) || HRStringUtils.equals("viewempinfo",operateKey)){
            // The parameter map stays empty; the bill is identified only by the primary key set on
            // billShowParameter.
            Map<String, Object> paramMap = new HashMap<>(4);
            BillShowParameter billShowParameter=new BillShowParameter();
            DynamicObject parentDataEntity = getModel().getDataEntity();
            DynamicObject cerApplyDyn = parentDataEntity.getDynamicObject("cerapply");
            // Without a linked apply record no primary key is set, and the bill form opens with no
            // record chosen.
            if(null != cerApplyDyn) {
                billShowParameter.setPkId(cerApplyDyn.getPkValue());
            }

            // viewcerinfo opens the certification apply bill and viewempinfo opens the employee
            // apply bill; both use the same cerapply key, in view mode, in a new main tab.
            String formId = HRStringUtils.equals("viewcerinfo", operateKey) ? "caqm_cerapplybill" : "caqm_empapplybill";
            FORM_SERVICE.commShowForm(formId, paramMap, this, OperationStatus.VIEW, ShowType.MainNewTabPage, null, null,billShowParameter);

        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Builds a column flex panel for one card section. preFix picks the cache pair: "Self" reads
     * dataSelf and itemCacheSelf, and "Examine" reads dataExamine and itemCacheExamine. The caller
     * must push the returned panel to the view.
     */
    private FlexPanelAp showEntryView(String targetFlex, String targetPage,String preFix) {
        String itemCache = getPageCache().get("itemCache"+preFix);
        String data = getPageCache().get("data"+preFix);

        FlexPanelAp allItemsPanel = new HRFlexPanelAp.Builder(targetFlex)
                .setName(ResManager.loadKDString("员工自评", "CerExaminePlugin_4", "tdc-caqm-formplugin", new Object[0]))
                .build();
        allItemsPanel.setDirection("column"); //布局方向
        allItemsPanel.setAlignItems("stretch"); //项目在交叉轴上如何对齐
        allItemsPanel.setJustifyContent("flex-start"); //项目在主轴上的对齐方式
        allItemsPanel.setWrap(false); //如果一条轴线排不下，如何换行
        // Only the self-assessment panel is shifted left by a negative margin; other targets keep
        // the default style.
        if(HRStringUtils.equals(targetFlex,"selfviewflex")){
            Style style=new Style();
            Margin margin = new Margin();
            margin.setLeft("-30px");
            style.setMargin(margin);
            allItemsPanel.setStyle(style);
        }

        // With no cached group list the panel is returned with no children, which clears the
        // section when it is applied.
        if (HRStringUtils.isEmpty(data)) {


            return allItemsPanel;
        }
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) SerializationUtils
                .fromJsonString(data, List.class);

        // Each root group adds a child panel plus an embedded form to allItemsPanel, in the cached
        // list order.
        dataList.forEach(groupInfo ->
                formatSingleSelfAss(allItemsPanel, groupInfo, itemCache, targetPage));
        return allItemsPanel;


    }

    /**
     * Adds one container panel keyed by the group's topGroupId. It then opens targetPage inside
     * that container, passing the group JSON and the whole card map as custom parameters. The
     * embedded form inherits this view's status.
     */
    private void formatSingleSelfAss(FlexPanelAp allItemsPanel, Map<String, Object> groupInfo, String itemCache, String targetPage) {
        // Without a card map no container is added at all, so every group is skipped and the outer
        // panel stays empty.
        if (HRStringUtils.isEmpty(itemCache)) {
            return;
        }
        String topGroupId = MapUtils.getString(groupInfo, "topGroupId");
        FlexPanelAp itemPanel = new HRFlexPanelAp.Builder(topGroupId)
                .setName(topGroupId)
                .build();
        itemPanel.setWrap(false); //如果一条轴线排不下，如何换行
        allItemsPanel.getItems().add(itemPanel);
        FormShowParameter itemShowParameter = new FormShowParameter();
        itemShowParameter.setFormId(targetPage);
        itemShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The target key must equal the key of the child panel built above, so the embedded form
        // lands in its group's container.
        itemShowParameter.getOpenStyle().setTargetKey(topGroupId);
        itemShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        itemShowParameter.setCustomParam("groupInfo", SerializationUtils.toJsonString(groupInfo));
        itemShowParameter.setCustomParam("itemCache", itemCache);
        this.getView().showForm(itemShowParameter);

    }

    /**
     * Finds the assess form and fills the page cache for both card sections. The self section is
     * built only while dataSelf is absent, while the examine section is rebuilt on every call.
     */
    private void initData(long cerlevelId) {
        //1.获取认证标准
        long cerStdId = (long) getModel().getDataEntity().getLong("cerstand.id");
        DynamicObject cerStd = new QualiStandardDomainService().loadById(cerStdId);
        DynamicObjectCollection stdRankEntry = cerStd.getDynamicObjectCollection("qualicaprankentry");
        DynamicObjectCollection quaEntry = cerStd.getDynamicObjectCollection("qualirequireentity");

        // The first requirement row whose level id matches cerlevelId supplies the assess form. If
        // none matches, 0 is cached as assessFormId and the lookup below is expected to find
        // nothing.
        Long assessFormId = quaEntry.stream().filter(row -> row.getLong("qualirankinfoid") == cerlevelId)
                .findFirst().map(row -> row.getLong("assessform.id"))
                .orElse(0L);
        getPageCache().put("assessFormId", String.valueOf(assessFormId));
        DynamicObject assessForm = AssessFormApplicationService.getInstance().queryOneById("", assessFormId);
        // Without an assess form there is no review type, so no card data is built.
        if (assessForm == null) {
            return;
        }
        if (HRStringUtils.isEmpty(getPageCache().get("dataSelf"))) {
            initSelfAss(cerlevelId, stdRankEntry, assessForm);
        }
        initExamineAss(cerlevelId, stdRankEntry, assessForm);
    }

    /**
     * Builds dataSelf, a list of root groups, each with the ability items marked for
     * self-assessment at this level. It then caches the self card map under itemCacheSelf. Returns
     * early when the self-assessment entry has no rows.
     */
    private void initSelfAss(long cerlevelId, DynamicObjectCollection stdRankEntry, DynamicObject assessForm) {
        //自评填写
        DynamicObjectCollection selfCollection = getModel().getEntryEntity("selfassentry");
        if(CollectionUtils.isEmpty(selfCollection)){
            return;
        }
        // Keyed by the ability item's id; if two rows share an item, the later row wins.
        Map<String, DynamicObject> itemMap = selfCollection.stream().collect(Collectors
                .toMap(row -> row.getString("abilityitem.id"), row -> row, (oldValue, newValue) -> newValue));

        // The groupingBy map gives each root group's rows but not a stable group order. The
        // distinct list below keeps the order in which groups first appear in the standard, and
        // the output follows that list.
        Map<DynamicObject, List<DynamicObject>> rootGroupMap = stdRankEntry.stream()
                .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess"))
                .collect(Collectors.groupingBy(row -> row.getDynamicObject("rootgroup")));
        List<DynamicObject> rootGroupList = stdRankEntry.stream()
                .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess"))
                .map(row -> row.getDynamicObject("rootgroup")).distinct().collect(Collectors.toList());

        String reviewType = assessForm.getString("reviewtype");
        // The review type is cached for later readers of the page cache; formatSelfTextShow reads
        // it again from the assess form itself.
        getPageCache().put("reviewType", reviewType);
        AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();

        List<Map<String, Object>> dataList = rootGroupList.stream().map(rootGroup -> {
            Map<String, Object> rootGroupInfoMap = new HashMap<>(16);
            rootGroupInfoMap.put("topGroupName", rootGroup.getString("name"));
            rootGroupInfoMap.put("topGroupNumber", rootGroup.getString("number"));
            rootGroupInfoMap.put("topGroupId", rootGroup.getString("id"));
            List<DynamicObject> items = rootGroupMap.get(rootGroup).stream().distinct().collect(Collectors.toList());
            List<Map<String, Object>> itemInfos = items.stream().map(item -> {
                Map<String, Object> itemInfo = new HashMap<>(16);
                String itemId = item.getString("itemid");
                // A standard item with no matching self-assessment row still produces a card. Its
                // name and number are a single space and its id is the string "0L", so group item
                // counts match the standard.
                if(itemMap.get(itemId)==null){
                    itemInfo.put("itemName", " ");
                    itemInfo.put("itemNumber", " ");
                    itemInfo.put("itemId", "0L");

                }else {
                    DynamicObject itemDyn = itemMap.get(itemId).getDynamicObject("abilityitem");
                    itemInfo.put("itemName", itemDyn.getString("name"));
                    itemInfo.put("itemNumber", itemDyn.getString("number"));
                    itemInfo.put("itemId", itemDyn.getString("id"));

                }
                return itemInfo;
            }).collect(Collectors.toList());
            rootGroupInfoMap.put("capItems", itemInfos);
            return rootGroupInfoMap;
        }).collect(Collectors.toList());
        // The key dataSelf matches the "data" + "Self" key that showEntryView reads.
        getView().getPageCache().put("dataSelf", SerializationUtils.toJsonString(dataList));


        //初始化卡片信息
        initCapItemDetailCache(itemMap, stdRankEntry, cerlevelId, assessForm, "Self", "abilityitem", "empgoallevel");


    }

    /**
     * Builds dataExamine for items marked for examiner assessment at this level and caches their
     * cards under itemCacheExamine. It then records the first group and item as the current
     * selection. Returns early when the exam entry has no rows.
     */
    private void initExamineAss(long cerlevelId, DynamicObjectCollection stdRankEntry, DynamicObject assessForm) {
        //考评填写
        DynamicObjectCollection examCollection = getModel().getEntryEntity("examentry");
        if(CollectionUtils.isEmpty(examCollection)){
            return;
        }
        Map<DynamicObject, List<DynamicObject>> rootGroupMap = stdRankEntry.stream()
                .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isexaminerassess"))
                .collect(Collectors.groupingBy(row -> row.getDynamicObject("rootgroup")));
        List<DynamicObject> rootGroupList = stdRankEntry.stream()
                .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isexaminerassess"))
                .map(row -> row.getDynamicObject("rootgroup")).distinct().collect(Collectors.toList());

        Map<String, DynamicObject> itemMap = examCollection.stream().collect(Collectors
                .toMap(row -> row.getString("examabilityitem.id"), row -> row, (oldValue, newValue) -> newValue));


        String reviewType = assessForm.getString("reviewtype");

        AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();

        List<Map<String, Object>> dataList = rootGroupList.stream().map(rootGroup -> {
            Map<String, Object> rootGroupInfoMap = new HashMap<>(16);
            rootGroupInfoMap.put("topGroupName", rootGroup.getString("name"));
            rootGroupInfoMap.put("topGroupNumber", rootGroup.getString("number"));
            rootGroupInfoMap.put("topGroupId", rootGroup.getString("id"));
            // Unlike the self section, the group's type is also passed to the embedded examine
            // form.
            rootGroupInfoMap.put("topGroupType", rootGroup.getString("type"));

            List<DynamicObject> items = rootGroupMap.get(rootGroup).stream().distinct().collect(Collectors.toList());
            // Items without a matching exam row are dropped rather than padded, so a group can end
            // up with an empty capItems list.
            List<Map<String, Object>> itemInfos = items.stream().filter(item -> itemMap.get(item.getString("itemid")) != null).map(item -> {
                Map<String, Object> itemInfo = new HashMap<>(16);
                String itemId = item.getString("itemid");
                DynamicObject itemDyn = itemMap.get(itemId).getDynamicObject("examabilityitem");
                itemInfo.put("itemName", itemDyn.getString("name"));
                itemInfo.put("itemNumber", itemDyn.getString("number"));
                itemInfo.put("itemId", itemDyn.getString("id"));

                return itemInfo;
            }).collect(Collectors.toList());
            rootGroupInfoMap.put("capItems", itemInfos);
            return rootGroupInfoMap;
        }).collect(Collectors.toList());
        getView().getPageCache().put("dataExamine", SerializationUtils.toJsonString(dataList));

        //初始化卡片信息
        initCapItemDetailCache(itemMap, stdRankEntry, cerlevelId, assessForm, "Examine", "examabilityitem", "goallevel");
        //取组的第一个，根据组取项再取第一个
        if(HRCollUtil.isEmpty(dataList)){
            logger.info("dataList is empty");
            return;
        }
        String firstRootGroupId = (String) dataList.get(0).get("topGroupId");
        getView().getPageCache().put("currRootGroupId", firstRootGroupId);
        if(HRCollUtil.isEmpty((List<Map<String, Object>>)dataList.get(0).get("capItems"))){
            logger.info("capItems is empty");
            return;
        }
        String firstItemId = (String) ((List<Map<String, Object>>) dataList.get(0).get("capItems")).get(0).get("itemId");
        getView().getPageCache().put("currItemId", firstItemId);

    }

    /**
     * 初始化能力项卡片缓存信息
     * @param itemField  Self需要用abilityitem带出父组
     */
    private void initCapItemDetailCache(Map<String, DynamicObject> itemMap, DynamicObjectCollection stdRankEntry, long cerlevelId, DynamicObject assessForm, String preKey, String itemField, String levelField) {
        String reviewType = assessForm.getString("reviewtype");
        // selfField is the self-entry column holding the score for this review type. The same
        // column name is used whichever entry built itemMap.
        String selfField = AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();
        //收集组链上的所有组id
        Set<Long> groupIdSet = new HashSet<>();
        // Collects every group id found on any path, so all group names can be fetched in one
        // query. The map is keyed by itemid with no merge function, so itemid must be unique among
        // this level's rows or toMap throws IllegalStateException.
        Map<String, DynamicObject> rootGroupMap = stdRankEntry.stream()
                .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId)
                .peek(row -> {
                    String groupChain = row.getString("groupinheritpath");
                    if (HRStringUtils.isNotEmpty(groupChain)) {
                        // A path is a dash-separated chain of group ids; empty segments, such as
                        // one produced by a leading dash, are skipped.
                        String[] groupIdArr = groupChain.split("-");
                        for (String groupId : groupIdArr) {
                            if (HRStringUtils.isNotEmpty(groupId)) {
                                groupIdSet.add(Long.valueOf(groupId));
                            }
                        }
                    }
                }).collect(Collectors.toMap(row -> row.getString("itemid"), row -> row));

        DynamicObject[] groupInfo = new HbssApplicationService().queryGroupMsg(groupIdSet);
        // Group names are keyed by the id's string form so that path segments can be looked up
        // without converting them.
        Map<String, String> groupIdNameMap = Arrays.stream(groupInfo).collect(Collectors.toMap(row -> row.getString("id"), row -> row.getString("name")));

        DynamicObjectCollection examEntry = getModel().getEntryEntity("examentry");
        // Like the self map below, when two exam rows share an ability item the last row is kept.
        Map<String, DynamicObject> examItemMap = examEntry.stream().collect(Collectors
                .toMap(row -> row.getString("examabilityitem.id"), row -> row, (oldValue, newValue) -> newValue));


        DynamicObjectCollection selfCollection = getModel().getEntryEntity("selfassentry");
        // Self rows are looked up by item id for every card, including examine cards, so each card
        // can show the self score next to the exam result.
        Map<String, DynamicObject> selfItemMap = selfCollection.stream().collect(Collectors
                .toMap(row -> row.getString("abilityitem.id"), row -> row, (oldValue, newValue) -> newValue));
        Map<String, Map<String, Object>> itemsMap = itemMap.entrySet().stream().collect(Collectors.toMap(entry -> String.valueOf(entry.getKey()), entry -> {
            DynamicObject selfEntrySingle = entry.getValue();
            DynamicObject item = selfEntrySingle.getDynamicObject(itemField);
            String itemId = item.getString("id");
            Map<String, Object> itemDetailMap = new HashMap<>(16);
            itemDetailMap.put("itemName", item.getString("name"));
            itemDetailMap.put("itemNumber", item.getString("number"));
            itemDetailMap.put("itemId", item.getString("id"));
            itemDetailMap.put("itemdefinition", item.getString("definition"));

            //能力定义
            DynamicObject applyLevelDyn = entry.getValue().getDynamicObject(levelField);
            if (applyLevelDyn != null) {
                itemDetailMap.put("applyLevel", applyLevelDyn.getString("rankname"));
                itemDetailMap.put("applylevelId", applyLevelDyn.getString("id"));
                itemDetailMap.put("defination", applyLevelDyn.getString("groupsubdefinition"));//子定义
            }

            //组信息，拼接完整组路径名称
            DynamicObject qualCap = rootGroupMap.get(itemId);
            if (qualCap != null) {
                List<String> groupChainNameList = new ArrayList<>();
                String groupChain = qualCap.getString("groupinheritpath");
                if (HRStringUtils.isNotEmpty(groupChain)) {
                    String[] groupIdArr = groupChain.split("-");
                    for (String groupId : groupIdArr) {
                        if (HRStringUtils.isNotEmpty(groupId)) {
                            // Segment names are joined in path order; for a path 11-22-33 whose
                            // groups are named A, B and C, longgroupname becomes A/B/C.
                            groupChainNameList.add(groupIdNameMap.get(groupId));
                        }
                    }
                }
                String longGroupName = String.join("/", groupChainNameList);
                itemDetailMap.put("longgroupname", longGroupName);
            }
            //自评分数信息
            DynamicObject selfItem = selfItemMap.get(itemId);
            if (selfItem != null) {
                // An empty score leaves both value and valueText off the card, while the summary
                // and attachments are still filled in.
                String value = selfItem.getString(selfField);
                if (HRStringUtils.isNotEmpty(value)) {
                    itemDetailMap.put("value", value);
                    formatSelfTextShow(itemDetailMap, assessForm, value, "valueText");
                }
                String selfSummary = selfItem.getString("selfsummary");
                itemDetailMap.put("selfsum", selfSummary);
                // The attachment count is stored as a string next to the list of attachment
                // base-data ids.
                String fileNum = selfItem.getDynamicObjectCollection("attachmentfield").size() + "";
                itemDetailMap.put("fileNum", fileNum);
                List<String> attachIds = selfItem.getDynamicObjectCollection("attachmentfield").stream().map(row-> row.getString("fbasedataid_id")).collect(
                        Collectors.toList());
                itemDetailMap.put("attachIds", attachIds);

            }

            //考评人填写信息
            DynamicObject examEntryRow = examItemMap.get(itemId);
            if (examEntryRow != null) {
                // The examiner's option is formatted by the same review-type rules as the self
                // score.
                String examRes = examEntryRow.getString("option");
                if (HRStringUtils.isNotEmpty(examRes)) {
                    itemDetailMap.put("examValue", examRes);
                    formatSelfTextShow(itemDetailMap, assessForm, examRes, "examValueText");
                }
            }


            return itemDetailMap;
        }));
        getPageCache().put("itemCache" + preKey, SerializationUtils.toJsonString(itemsMap));
    }

    /**
     * Turns a stored score into display text and writes it into itemDetailMap under
     * valueTextField. Any review type other than 20, 10 or 30 stores an empty string.
     */
    private void formatSelfTextShow(Map<String, Object> itemDetailMap, DynamicObject assessForm, String value, String valueTextField) {
        DynamicObjectCollection formTagCollection = assessForm.getDynamicObjectCollection("entryentity");
        String reviewType = assessForm.getString("reviewtype");
        String valueText = "";
        switch (reviewType) {
            case "20":
                // The enum's name for the form's decimal setting must parse as an integer scale.
                // Rounding is FLOOR, so with scale 2 a value of 3.789 shows as 3.78, and with
                // scale 0 a value of 4.9 shows as 4.
                String decimal = AssessFormDecimalScaleEnum.getNameByValue(assessForm.getString("decimal"));
                valueText = new BigDecimal(value).setScale(Integer.parseInt(decimal), RoundingMode.FLOOR)
                        .toString();
                break;
            case "10":
                // The score is a 1-based row number into the form's tag entries; a value of 2
                // shows the second row's scoretag. This case has no range check.
                valueText =formTagCollection.get(Integer.parseInt(value) - 1).getString("scoretag");
               break;
            case  "30":
                //评级制，星级加标签文本
                int index = Integer.parseInt(value) - 1;
                // A value of 3 with at least three tag rows shows three stars followed by the
                // third row's scoretag. A value outside 1 to the row count leaves the text empty.
                if(index < formTagCollection.size() && index >= 0){
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < Integer.parseInt(value); i++) {
                        stringBuilder.append("★");
                    }
                    String s = stringBuilder.toString();
                    valueText = s + formTagCollection.get(index).getString("scoretag");
                }
                break;
                default:
                    break;
        }

        itemDetailMap.put(valueTextField, valueText);
    }

}
