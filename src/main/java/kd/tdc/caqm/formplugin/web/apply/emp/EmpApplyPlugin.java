package kd.tdc.caqm.formplugin.web.apply.emp;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.external.HbssApplicationService;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.TalentService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.AssessFormApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamResultEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.ApplyTypeEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;
import kd.tdc.caqm.bussiness.domain.qualification.QualiStandardDomainService;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.enums.assessform.AssessFormDecimalScaleEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;

import org.apache.commons.collections.MapUtils;

/**
 * @description 员工资格认证申报插件
 */
public class EmpApplyPlugin extends HRDataBaseEdit implements HyperLinkClickListener, UploadListener {

    private static final Log logger = LogFactory.getLog(EmpApplyPlugin.class);

    /**
     * Each service is looked up from ServiceFactory once, when the plugin instance is created, and
     * is then reused by every handler of that instance.
     */
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);

    private final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);

    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);

    private final TalentService TALENT_SERVICE = ServiceFactory.getService(TalentService.class);

    private final ActvGenerateExtService ACTV_EXTSERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    private final ExamineApplicationService EXAMINE_SERVICE = ServiceFactory.getService(ExamineApplicationService.class);

    private final ResoApplicationService RESO_SERVICE = ServiceFactory.getService(ResoApplicationService.class);

    private final ArrangeApplicationService ARRANGE_SERVICE = ServiceFactory.getService(ArrangeApplicationService.class);

    /**
     * 认证材料附件相关字段
     */
    private static final String[] ATTACH_FIELD = {
            "cermaterial", "templatename", "templateurl", "materialid",
            "ismustupload", "attachname", "attachurl", "materialdesc"
    };


    /**
     * Source field on examine records; showExamineInfo copies its value into the examinfoentry
     * column named by EXAMINERESULT_LAB, alongside the opinion under EXAMINEOPINION.
     */
    private static String EXAMINERESULT = "examineresult";

    private static String EXAMINERESULT_LAB = "examineresultlab";

    private static String EXAMINEOPINION = "examineopinion";

    /**
     * Panel shown while the standard or the level is unset and hidden once both are chosen;
     * showDefaultPic and propertyChanged toggle it together with limitexdate.
     */
    private static String DEFAULTPICPANEL = "defaultpic";

    /**
     * 自我评定实体
     */
    private static String ENTRY_SELF = "selfassentry";

    /**
     * Hyperlink clicks on entryentity rows download material templates, and upload events keep
     * attachments per ability item. The grid listener is added only if the grid exists, but
     * attachmentpanelap is dereferenced directly, so the form must contain that panel.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //监听超链接事件
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        AttachmentPanel attachmentPanel = getControl("attachmentpanelap");
        //上传监听
        attachmentPanel.addUploadListener(this);

    }

    /**
     * Runs before the view binds, so the person fields set by constructPersonInfo and the audit
     * panel visibility are already in place when the form first renders.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 自动填充当前用户信息
        constructPersonInfo();
        // 审核中面板显示
        showAuditPanel();
    }

    /**
     * 初始化左侧tab及cache
     */
    private void initData(long cerlevelId) {
        // Rows of the self-assessment entry, which loadAbilityData filled from the same level
        // filter used below, so each self-assessable item of the level is expected to have a
        // matching row.
        DynamicObjectCollection selfCollection = this.getModel().getEntryEntity(ENTRY_SELF);

        CustomControl customControl = getControl("customcontrolap");

        // With no self rows, the current-item keys are dropped and "data" becomes "[]". This way
        // resetCustomData, itemFinished and the submit check all deserialize an empty list rather
        // than items left over from an earlier level.
        if (CollectionUtils.isEmpty(selfCollection)) {
            getView().setVisible(Boolean.FALSE, "selfassedit", "customcontrolap", "selfassesspanel");
            // 只要当前能力项数据为空，每次状态改变都应该清空缓存
            getView().getPageCache().remove("currItemId");
            getView().getPageCache().remove("currRootGroupId");
            getView().getPageCache().put("data", SerializationUtils.toJsonString(Collections.emptyList()));
            return;
        } else {
            getView().setVisible(Boolean.TRUE, "selfassedit", "customcontrolap", "selfassesspanel");
        }

        // 自评行按能力项id索引
        Map<String, DynamicObject> itemMap = selfCollection.stream().collect(Collectors.toMap(row -> row.getString("abilityitem.id"), row -> row, (oldValue, newValue) -> newValue));

        // itemMap, built just above, keeps the later row when two self rows share an ability item
        // id. The standard is then reloaded in full through the domain service to reach its rank
        // and requirement entries.
        long cerStdId = getModel().getDataEntity().getLong("cerstand.id");
        // 当前证书标准
        String.join(",", "", "", "");
        DynamicObject cerStd = new QualiStandardDomainService().loadById(cerStdId);

        // 获取当前等级的能力项信息，根据 rootGroup 分组排序展示到左侧列表
        DynamicObjectCollection stdRankEntry = cerStd.getDynamicObjectCollection("qualicaprankentry");

        // 过滤并分组
        Map<DynamicObject, List<DynamicObject>> rootGroupMap = stdRankEntry.stream()
                // 过滤等级
                .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess"))
                .collect(Collectors.groupingBy(row -> row.getDynamicObject("rootgroup")));

        // 过滤rootGroup
        List<DynamicObject> rootGroupList = stdRankEntry.stream()
                // 过滤等级
                .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess"))
                .map(row -> row.getDynamicObject("rootgroup"))
                .distinct()
                .collect(Collectors.toList());

        // 当前等级的认证标准设置信息
        DynamicObjectCollection quaEntry = cerStd.getDynamicObjectCollection("qualirequireentity");

        // 当前等级关联的测评表ID，用于确认水平（评分/星级/分数）
        Long assessFormId = quaEntry.stream()
                .filter(row -> row.getLong("qualirankinfoid") == cerlevelId)
                .findFirst()
                .map(row -> row.getLong("assessform.id"))
                .orElse(0L);

        // 存储测评表ID，用于调用弹窗
        getPageCache().put("assessFormId", String.valueOf(assessFormId));

        // 测评表实体
        DynamicObject assessForm = AssessFormApplicationService.getInstance()
                .queryOneById("", assessFormId);

        // 测评表类型
        String reviewType = assessForm.getString("reviewtype");
        // 存储测评表类型，用于确认渲染
        getPageCache().put("reviewType", reviewType);

        // Only score-type forms get a range. It is cached as "low-high", e.g. rangelow 0 and
        // rangehigh 10 give "0-10", and setFinishedDefault later splits it on "-". A negative low
        // such as -1 gives "-1-10", whose first split part is empty, so setFinishedDefault then
        // returns without marking anything.
        if (HRStringUtils.equals(reviewType, AssessFormTypeEnum.SCORE.getReviewType())) {
            // 范围最小数字
            BigDecimal low = assessForm.getBigDecimal("rangelow");
            // 范围最大数字
            BigDecimal high = assessForm.getBigDecimal("rangehigh");
            getPageCache().put("scoreRange", low.toString() + "-" + high.toString());
        }

        // 自评字段
        String selfField = AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();

        // Wrapper handed to the custom control: the list of group maps sits under the single key
        // "data".
        Map<String, Object> map = new HashMap<>(16);

        // One map per distinct root group, in the order the groups first appear among the filtered
        // rank rows. Each map carries the group's name, number, id and its capItems list.
        List<Map<String, Object>> dataList = rootGroupList.stream().map(rootGroup -> {
            Map<String, Object> rootGroupInfoMap = new HashMap<>(16);
            rootGroupInfoMap.put("topGroupName", rootGroup.getString("name"));
            rootGroupInfoMap.put("topGroupNumber", rootGroup.getString("number"));
            rootGroupInfoMap.put("topGroupId", rootGroup.getString("id"));

            // 分组下能力项列表
            List<DynamicObject> items = rootGroupMap.get(rootGroup)
                    .stream()
                    .distinct()
                    .collect(Collectors.toList());

            List<Map<String, Object>> itemInfos = items.stream().map(item -> {
                Map<String, Object> itemInfo = new HashMap<>(16);

                // Rank rows are joined to self rows through itemid. A rank row with no matching
                // self row would make itemMap.get return null, which is why the self entry must be
                // filled from the same level filter first.
                String itemId = item.getString("itemid");
                // 当前能力项
                DynamicObject itemDyn = itemMap.get(itemId).getDynamicObject("abilityitem");
                itemInfo.put("itemName", itemDyn.getString("name"));
                itemInfo.put("itemNumber", itemDyn.getString("number"));

                itemInfo.put("itemId", itemDyn.getString("id"));

                String value = itemMap.get(itemId).getString(selfField);
                // The stored finished flag feeds the left-hand check marks and the submit
                // completeness check in beforeDoOperation.
                itemInfo.put("finished", itemMap.get(itemId).getBoolean("finished"));

                return itemInfo;
            }).collect(Collectors.toList());

            rootGroupInfoMap.put("capItems", itemInfos);
            return rootGroupInfoMap;
        }).collect(Collectors.toList());

        map.put("data", dataList);
        // The list is cached even when empty, so later readers get a JSON list, while the control
        // is redrawn only when there is at least one group.
        getView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));
        // 存储缓存数据
        if (!CollectionUtils.isEmpty(dataList)) {
            customControl.setData(map);
        }

        // 初始化水平能力素质项的详情缓存信息
        initCapItemDetailCache(itemMap, stdRankEntry, cerlevelId, assessForm);

        // When no group matched, no current item is chosen here and the method ends after the
        // detail cache has been built.
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // The first item of the first group is selected. groupingBy only creates a group from at
        // least one rank row, so capItems[0] exists whenever dataList is non-empty.
        String firstItemId = (String) ((Map<String, Object>) ((List<Map<String, Object>>) dataList.get(0).get("capItems")).get(0)).get("itemId");
        String firstRootGroupId = (String) dataList.get(0).get("topGroupId");

        // 刚打开页面展示第一个素质项的详情
        getView().getPageCache().put("currItemId", firstItemId);

        // 当前全局的根节点Id缓存
        getView().getPageCache().put("currRootGroupId", firstRootGroupId);


    }

    /**
     * @param value 自评结果值
     * @description 根据测评表类型展示对应的弹窗
     */
    private void showSelfAssessFlex(String value) {
        // Embeds caqm_assessformpreview in the selfassessflex container, passing the cached form
        // id and the raw self value. Nothing is shown until initData has stored assessFormId.
        String assessFormId = getPageCache().get("assessFormId");

        if (HRStringUtils.isEmpty(assessFormId)) {
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("caqm_assessformpreview");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("selfassessflex");

        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("assessFormId", assessFormId);
        customParam.put("value", value);

        formShowParameter.setCustomParam("params", customParam);
        getView().showForm(formShowParameter);
    }

    /**
     * @param itemMap         自评实体能力项数据
     * @param stdRankEntry    证书标准当前等级的能力项数据
     * @param cerlevelId      证书等级id
     * @param assessForm      关联的测评表
     * @description 初始化素质能力项详情的cache
     */
    private void initCapItemDetailCache(Map<String, DynamicObject> itemMap, DynamicObjectCollection stdRankEntry, long cerlevelId,
                                        DynamicObject assessForm) {

        // 测评表类型
        String reviewType = assessForm.getString("reviewtype");
        // Entry column that holds the raw self value for this review type, as given by
        // AssessFormTypeEnum; it is read for each item further down.
        String selfField = AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();

        // groupId
        Set<Long> groupIdSet = new HashSet<>();
        // Keyed by itemid for every rank row of the level, including rows not marked for
        // self-assessment. The peek collects every id on each groupinheritpath, e.g. "11-22-33"
        // adds 11, 22 and 33, and empty segments are skipped. toMap throws IllegalStateException
        // if one level lists the same itemid twice.
        Map<String, DynamicObject> rootGroupMap = stdRankEntry.stream()
                // 过滤等级
                .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId)
                .peek(row -> {
                    String groupChain = row.getString("groupinheritpath");
                    if (HRStringUtils.isNotEmpty(groupChain)) {
                        String[] groupIdArr = groupChain.split("-");
                        for (String groupId : groupIdArr) {
                            if (HRStringUtils.isNotEmpty(groupId)) {
                                groupIdSet.add(Long.parseLong(groupId));
                            }
                        }
                    }
                }).collect(Collectors.toMap(row -> row.getString("itemid"), row -> row));

        // 查询组织结构
        DynamicObject[] groupInfo = new HbssApplicationService().queryGroupMsg(groupIdSet);
        // Group names are looked up by id string, so path segments can be matched directly against
        // this map; duplicate ids in the query result would make toMap throw.
        Map<String, String> groupIdNameMap = Arrays.stream(groupInfo).collect(Collectors.toMap(
                row -> row.getString("id"), row -> row.getString("name")));

        // 初始化能力素质项的详情cache
        Map<String, Map<String, Object>> itemsMap = itemMap.entrySet().stream().collect(Collectors
                .toMap(entry -> String.valueOf(entry.getKey()),
                        entry -> {
                            // The map key is the self row's abilityitem.id, which is also the id
                            // read here, so the cache is keyed by ability item id.
                            DynamicObject item = entry.getValue().getDynamicObject("abilityitem");
                            String itemId = item.getString("id");
                            Map<String, Object> itemDetailMap = new HashMap<>(16);
                            itemDetailMap.put("itemname", item.getString("name"));
                            itemDetailMap.put("itemdefinition", item.getString("definition"));

                            // 申报的水平
                            DynamicObject applyLevelDyn = entry.getValue().getDynamicObject("goallevel");

                            // Without a goal level no applylevel key is written, and
                            // showCapItemDetailFromCache then hides both level labels for that
                            // item.
                            if (applyLevelDyn != null) {
                                itemDetailMap.put("applylevel", applyLevelDyn.getString("rankname"));
                                itemDetailMap.put("applylevelId", applyLevelDyn.getString("id"));
                            }

                            // 组织结构
                            DynamicObject qualCap = rootGroupMap.get(itemId);
                            // Group names are joined in path order with "/", e.g. a path "11-22"
                            // whose groups are named A and B gives "A/B".
                            List<String> groupChainNameList = new ArrayList<>();
                            String groupChain = qualCap.getString("groupinheritpath");
                            if (HRStringUtils.isNotEmpty(groupChain)) {
                                String[] groupIdArr = groupChain.split("-");
                                for (String groupId : groupIdArr) {
                                    if (HRStringUtils.isNotEmpty(groupId)) {
                                        groupChainNameList.add(groupIdNameMap.get(groupId));
                                    }
                                }
                            }
                            String longGroupName = String.join("/", groupChainNameList);
                            itemDetailMap.put("longgroupname", longGroupName);

                            // 回显自评结果
                            String value = itemMap.get(itemId).getString(selfField);
                            // value and valueText are cached only for items that already hold a
                            // self value, so an unassessed item opens the preview with a null
                            // value.
                            if (HRStringUtils.isNotEmpty(value)) {
                                itemDetailMap.put("value", value);

                                formatSelfTextShow(itemDetailMap, assessForm, value);
                            }

                            // Cached so the summary field can be restored when switching items and
                            // edited in place through propertyChanged before being saved.
                            String selfSummary = itemMap.get(itemId).getString("selfsummary");
                            itemDetailMap.put("selfsum", selfSummary);

                            // 回显自评附件
                            List<String> attachIds = entry.getValue().getDynamicObjectCollection("attachmentfield")
                                    .stream()
                                    .map(row -> row.getString("fbasedataid_id"))
                                    .collect(Collectors.toList());
                            // Only attachment base-data ids are cached. The panel itself is
                            // refilled from the entry row by showAttachByItem.
                            itemDetailMap.put("attachIds", attachIds);

                            return itemDetailMap;
                        }));

        // This JSON map from item id to detail map is what showCapItemDetailFromCache,
        // propertyChanged and formatSelfAssessDataEntity read and update.
        getPageCache().put("itemCache", SerializationUtils.toJsonString(itemsMap));
    }

    /**
     * @param itemDetailMap
     * @param assessForm    测评表
     * @param value         自评的原始值
     * @description 根据测评表的具体类型调整展示出来的自评内容
     */
    private void formatSelfTextShow(Map<String, Object> itemDetailMap,
                                    DynamicObject assessForm,
                                    String value) {
        // 测评表标签实体
        DynamicObjectCollection formTagCollection = assessForm.getDynamicObjectCollection("entryentity");

        // 测评表类型
        String reviewType = assessForm.getString("reviewtype");

        // 展示的内容
        String valueText = "";

        switch (reviewType) {
            // 标签形式的
            case "10":
                // Tag forms store a 1-based position in the form's entryentity, e.g. value "2"
                // shows the second row's scoretag. A non-numeric value throws
                // NumberFormatException.
                valueText = formTagCollection.get(Integer.parseInt(value) - 1).getString("scoretag");
                break;
            // 数字形式的
            case "20":
                // 没有评分
                if ("10".equals(getModel().getDataEntity().getString("actvstatus"))) {
                    valueText = "";
                } else {
                    // The enum name for the form's decimal setting is parsed as a digit count, and
                    // the score is cut down with FLOOR, e.g. value "7.869" at scale 2 shows
                    // "7.86".
                    String decimal = AssessFormDecimalScaleEnum.getNameByValue(assessForm.getString("decimal"));
                    valueText = new BigDecimal(value).setScale(Integer.parseInt(decimal), RoundingMode.FLOOR).toString();
                }
                break;
            // 星级
            case "30":
                // Zero stars leaves valueText empty. Otherwise value "3" gives "★★★" followed by
                // the third tag row's scoretag.
                if (HRStringUtils.equals(value, "0")) {
                    break;
                }
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < Integer.parseInt(value); i++) {
                    stringBuilder.append("★");
                }
                String s = stringBuilder.toString();
                s += formTagCollection.get(Integer.parseInt(value) - 1).getString("scoretag");
                valueText = s;
                break;
        }
        // Written for every type; a review type outside the three cases leaves it "".
        itemDetailMap.put("valueText", valueText);
    }

    /**
     * 右侧能力素质项详情
     *
     * @param itemId
     */
    private void showCapItemDetailFromCache(String itemId) {
        // Ignores an empty id, which is what a level with no self-assessable items leaves in
        // currItemId.
        if (HRStringUtils.isEmpty(itemId)) {
            return;
        }

        // 刷新左侧列表的完成状态
        resetCustomData();

        // 取缓存
        String itemCache = getPageCache().get("itemCache");
        // Depends on initData having stored itemCache; the detail map for the id then drives every
        // label, the summary, the preview and the attachments below.
        Map<String, Map<String, Object>> itemMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(itemCache, Map.class);
        Map<String, Object> itemCacheSingle = itemMap.get(String.valueOf(itemId));

        // 能力项名称
        Label itemNameLabel = getView().getControl("itemname");
        itemNameLabel.setText(MapUtils.getString(itemCacheSingle, "itemname"));

        // 组织架构路径
        Label longGroupNameLabel = getView().getControl("longgroupname");
        longGroupNameLabel.setText(MapUtils.getString(itemCacheSingle, "longgroupname"));

        // 申报水平
        String applyLevel = MapUtils.getString(itemCacheSingle, "applylevel");

        if (HRStringUtils.isEmpty(applyLevel)) {
            getView().setVisible(Boolean.FALSE, "applylevellabel", "applylevel");
        } else {
            getView().setVisible(Boolean.TRUE, "applylevellabel", "applylevel");
            Label applyLevelLabel = getView().getControl("applylevel");
            applyLevelLabel.setText(MapUtils.getString(itemCacheSingle, "applylevel"));
        }

        // 定义
        Label itemDefinitionLabel = getView().getControl("itemdefinition");
        itemDefinitionLabel.setText(MapUtils.getString(itemCacheSingle, "itemdefinition"));

        // 自评小结
        CommUtils.setValueNoChangedEvent(getView(), "selfsum", itemCacheSingle.get("selfsum"));

        // 自评结果
        showSelfAssessFlex(MapUtils.getString(itemCacheSingle, "value"));

        // 面板附件回显
        showAttachByItem(itemId);
    }

    /**
     * @description 重置外层左侧的对号打勾等
     */
    private void resetCustomData() {
        // 缓存
        String reviewType = getPageCache().get("reviewType");
        // All three values come from the page cache that initData and changeMenu maintain; "data"
        // must hold a JSON list for the cast below.
        String currItemId = getView().getPageCache().get("currItemId");
        String currRootGroupId = getView().getPageCache().get("currRootGroupId");
        // 取
        String data = getView().getPageCache().get("data");
        List<Map<String, Object>> dataList = (List<Map<String, Object>>)
                         SerializationUtils.fromJsonString(data, List.class);


        // 分数型测评表下限不大于0时默认勾选当前项
        setFinishedDefault(reviewType, dataList, currRootGroupId, currItemId);

        CustomControl customControl = getControl("customcontrolap");
                Map<String, Object> map = new HashMap<>(16);
                map.put("data", dataList);
                customControl.setData(map);
    }

    /**
     * For score forms whose lower bound is at most 0, opening an item counts as finishing it. For
     * example, with range "0-10" the current item is ticked, and formatSelfAssessDataEntity later
     * stores 0 if no score was entered.
     */
    private void setFinishedDefault(String reviewType, List<Map<String, Object>> dataList, String currRootGroupId, String currItemId) {
        if (!HRStringUtils.equals(reviewType, AssessFormTypeEnum.SCORE.getReviewType())) {
            return;
        }

        String scoreRange = getPageCache().get("scoreRange");
        if (HRStringUtils.isEmpty(scoreRange)) {
            return;
        }
        String lowStr = scoreRange.split("-")[0];

        if (HRStringUtils.isEmpty(lowStr)) {
            return;
        }
        BigDecimal low = new BigDecimal(lowStr);
        if (low.compareTo(new BigDecimal(0)) <= 0) {
            // findFirst().get() requires currRootGroupId to name a group in the cached data;
            // otherwise NoSuchElementException is thrown.
            dataList.stream().filter(row -> HRStringUtils.equals(row.get("topGroupId"), currRootGroupId))
                    .map(row -> (List<Map<String, Object>>) row.get("capItems"))
                    .findFirst().get()
                    .stream().filter(row -> HRStringUtils.equals(row.get("itemId"), currItemId))
                    .forEach(row -> {
                        row.put("finished", Boolean.TRUE);
                    });

            // The updated flags are written back to the cache so that itemFinished and the submit
            // check see them.
            getView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));
        }
    }

    /**
     * @param itemId 当前切换的素质能力项
     * @description 展示当前素质数据之前采集的附件
     */
    private void showAttachByItem(String itemId) {
        // 自评实体
        DynamicObjectCollection selfEntity = this.getModel().getEntryEntity(ENTRY_SELF);

        // 当前要展示的自评行
        DynamicObject selfRow = selfEntity.stream()
                .filter(row -> HRStringUtils.equals(row.getString("abilityitem.id"), itemId))
                .findAny()
                .orElse(null);

        // No row for the item leaves the attachment panel as it is.
        if (selfRow == null) {
            return;
        }

        // 自评附件库中的面板
        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");

        // Loads the row's attachment field into attachmentpanelap, keyed by the bill id, so the
        // shared panel shows only the selected item's files.
        AttachmentUtils.fieldEntryToPanel(this, attachmentfield, this.getModel().getDataEntity().getString("id"), "attachmentpanelap");
    }

    /**
     * Order matters: process panels are hidden first, and dynamicShowPanel then reopens those that
     * appear in the activity chain; the data-changed flag is cleared after these programmatic
     * values are set.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String cerStatus = this.getModel().getDataEntity().getString("cerstatus");
        // In-progress, done and terminated certifications use containerCollapse's default for the
        // two attachment containers; any other status passes false.
        if (CommUtils.anyMatchStr(cerStatus, new String[]{CerStatusEnum.CER_IN.getNumber(), CerStatusEnum.CER_DONE.getNumber(), CerStatusEnum.CER_TERMINATE.getNumber()})) {
            AttachmentUtils.containerCollapse(this, "attachmentpanel", "cermaterialpanel");
        } else {
            AttachmentUtils.containerCollapse(this, "attachmentpanel", "cermaterialpanel", false);
        }
        //隐藏默认内容
        getView().setVisible(Boolean.FALSE, "pictureplnel");
        // 展示表头
        showHeadInfo();
        getView().setVisible(Boolean.FALSE, "selfassesspanel", "qualexam", "examineinfopanel", "resopanel");
        // 修改实体-根据动作链调整展示的面板
        dynamicShowPanel();

        // 修改保存之后值直接变化的属性，以免出现弹窗的问题
        getModel().setDataChanged(false);

        // 初始化默认显示
        showDefaultPic();
        // The self panel opens when status, standard and level are all set. The exception is a
        // bill with isempcer "1" whose activity chain lacks caqm_empselfassess.
        if (!HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("cerstatus")) && !(HRObjectUtils.isEmpty(this.getModel().getDataEntity().getString("cerstand"))) && !(HRObjectUtils.isEmpty(this.getModel().getDataEntity().getString("cerlevel")))) {
            String actvChain = this.getModel().getDataEntity().getString("actvchain");
            String isEmp = this.getModel().getDataEntity().getString("isempcer");
            if ("1".equals(isEmp) && !actvChain.contains("caqm_empselfassess")){
                return;
            }
            getView().setVisible(Boolean.TRUE, "selfassesspanel");
            // 展示员工自评
        }

        // Draft bills (status "A") refill the attachment panel for the item chosen by
        // loadAbilityData in afterLoadData.
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // 暂存状态下回显当前素质项附件
        if (HRStringUtils.equals(billStatus, "A")) {
            // 当前素质项Id
            String itemId = getPageCache().get("currItemId");

            // 面板附件回显
            showAttachByItem(itemId);
        }

        // 自评实体为空就直接隐藏选项卡
        DynamicObjectCollection selfCollection = this.getModel().getEntryEntity(ENTRY_SELF);

        // An empty self entry overrides the visibility set above and hides the tab.
        if (selfCollection.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, "selfassesspanel");
        }

    }


    private void showDefaultPic() {
        // Both standard and level are needed before the default picture gives way to limitexdate.
        if (this.getModel().getDataEntity(true).getDynamicObject("cerstand") != null && this.getModel().getDataEntity(true).getDynamicObject("cerlevel") != null) {
            this.getView().setVisible(Boolean.FALSE, DEFAULTPICPANEL);
            this.getView().setVisible(Boolean.TRUE, "limitexdate");
        } else {
            //展示默认内容
            this.getView().setVisible(Boolean.TRUE, DEFAULTPICPANEL);
            this.getView().setVisible(Boolean.FALSE, "limitexdate");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();
        // Changing the standard or the level discards every self row and rebuilds the entry and
        // caches through loadAbilityData, so earlier self values are lost.
        if (HRStringUtils.equals(changeName, "cerstand") || HRStringUtils.equals(changeName, "cerlevel")) {
            if (this.getModel().getDataEntity(true).getDynamicObject("cerstand") != null && this.getModel().getDataEntity(true).getDynamicObject("cerlevel") != null) {
                getView().setVisible(Boolean.TRUE, "selfassesspanel", "limitexdate");
                this.getView().setVisible(Boolean.FALSE, DEFAULTPICPANEL);
                // 自评详情实体置空
                this.getModel().getEntryEntity(ENTRY_SELF).clear();
                // 重新加载
                loadAbilityData();
            } else {
                this.getView().setVisible(Boolean.TRUE, DEFAULTPICPANEL);
                this.getView().setVisible(Boolean.FALSE, "selfassesspanel", "limitexdate");
            }
        } else if (HRStringUtils.equals(changeName, "selfsum")) {
            // 当前切换的展示的能力项的小结
            String currItemId = getPageCache().get("currItemId");
            String itemCache = getPageCache().get("itemCache");
            Map<String, Map<String, Object>> itemMap = (Map<String, Map<String, Object>>)
                    SerializationUtils.fromJsonString(itemCache, Map.class);

            // The typed summary is copied into the current item's cache entry so it survives
            // switching items and reaches selfsummary on save; this needs currItemId to be present
            // in itemCache.
            itemMap.get(currItemId).put("selfsum", this.getModel().getValue("selfsum"));

            getPageCache().put("itemCache", SerializationUtils.toJsonString(itemMap));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate button = (FormOperate) source;
            String operateKey = button.getOperateKey();
            if (HRStringUtils.equals(operateKey, "viewchart")) { //流程图按钮
                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), this.getModel().getDataEntity().getLong("id"));
            }
            // 保存
            if (HRStringUtils.equals(operateKey, "save")) {
                // A failed talent-file check has already cancelled the operation, so no fields are
                // touched.
                if (verifyCert(args)) {
                    return;
                }
                // Saving marks the certification as not yet submitted, then writes the plan flag
                // and the cached self values into the entity before the save runs.
                this.getModel().getDataEntity().set("cerstatus", CerStatusEnum.SUBMIT_NO.getNumber());
                // 设置是否计划内值
                setPlan();
                // 自评详情数据回填至单据实体标准字段中
                formatSelfAssessDataEntity();
            }
            // 提交
            if (HRStringUtils.equals(operateKey, "submit")) {
                if (verifyCert(args)) {
                    return;
                }

                // A missing "data" cache counts as an empty list, which passes the completeness
                // check.
                String dataStr = getPageCache().get("data");
                List<Map<String, Object>> dataList = HRStringUtils.isEmpty(dataStr) ? new ArrayList<>() :
                        (List<Map<String, Object>>) SerializationUtils.fromJsonString(dataStr, List.class);

                boolean completed = true;

                // The outer check stops after the group that held the first unfinished item. For
                // example, groups [{done, open}, {open}] fail on the second item of the first
                // group.
                for (Map<String, Object> groupInfo : dataList) {
                    List<Map<String, Object>> itemInfos = (List<Map<String, Object>>) groupInfo.get("capItems");
                    if(!completed){
                        break;
                    }
                    for (Map<String, Object> itemDetail : itemInfos) {
                        if (!MapUtils.getBoolean(itemDetail, "finished")) {
                            completed = false;
                            break;
                        }
                    }
                }

                if (!completed) {
                    this.getView().showTipNotification(ResManager.loadKDString("请完成所有能力素质项的评估。", "EmpApplyPlugin_0", "tdc-caqm-formplugin", new Object[0]));

                    args.setCancel(true);
                    return;
                }

                // 如果申报数据没有流程绑定进行相应的提示
                if (!WorkflowServiceHelper.existProcDefByEntityNumber("caqm_empapplybill") ||
                        CollectionUtils.isEmpty(WorkflowServiceHelper.getEnabledProcesses(this.getModel().getDataEntity(), "submit"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("未能匹配到已有的认证工作流，请联系您的HR。", "EmpApplyPlugin_1", "tdc-caqm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Unlike save, submit does not reset cerstatus here; it only sets the plan flag
                // and writes back the self values.
                setPlan();
                // 自评详情数据回填至单据实体中的自评标准字段中
                formatSelfAssessDataEntity();
            }
        }
    }

    private void submitValidate() {

    }


    /**
     * 移除附件
     */
    private void clearAttachmentPanel() {
        AttachmentUtils.clearPanel(this, "attachmentpanelap");
    }

    /**
     * 确认不同身份员工人才档案是否检验通过
     *
     * @param args
     * @return
     */
    private boolean verifyCert(BeforeDoOperationEventArgs args) {
        // The person's talent file is checked for caqm_empapplybill. Any STATE other than
        // "NORMAL", including none, cancels with a message, and the method returns true so the
        // caller stops.
        long personId = this.getModel().getDataEntity().getLong("person.id");
        Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId("2ZK3NJ2OQYKX",
                "caqm_empapplybill",
                Lists.newArrayList(personId));
        String state = (String) certRstMap.get("STATE");
        if (!"NORMAL".equals(state)) {
            String message = ResManager.loadKDString("您的人才档案异常，无法执行该操作，请联系系统管理员。", "EmpApplyPlugin_2", "tdc-caqm-formplugin", new Object[0]);
            this.getView().showErrorNotification(message);
            args.setCancelMessage(message);
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * 根据是否关联认证计划设置计划内标识
     */
    private void setPlan() {
        // A linked plan sets isplan to the char '1', no plan sets '0'.
        if (!HRObjectUtils.isEmpty(this.getModel().getDataEntity(true).getDynamicObject("cerplan"))) {
            this.getModel().getDataEntity().set("isplan", '1');
        } else {
            this.getModel().getDataEntity().set("isplan", '0');
        }
    }

    /**
     * 格式化自评实体
     */
    private void formatSelfAssessDataEntity() {
        // 取缓存
        String itemCache = getPageCache().get("itemCache");
        // Without itemCache, e.g. when no level was ever chosen, the entry rows are left
        // untouched.
        if (HRStringUtils.isEmpty(itemCache)) {
            return;
        }

        // Present whenever itemCache is, since initData stores both; the form is reloaded to learn
        // its review type.
        String assessFormId = getPageCache().get("assessFormId");

        // 测评表
        DynamicObject assessForm = AssessFormApplicationService.getInstance()
                .queryOneById("", Long.parseLong(assessFormId));

        Map<String, Map<String, Object>> itemMap = (Map<String, Map<String, Object>>)
                SerializationUtils.fromJsonString(itemCache, Map.class);

        // 赋值自评实体
        DynamicObjectCollection selfAssessCollection = this.getModel().getEntryEntity("selfassentry");

        // 对应素质能力项是否都已确认
        Map<String, Boolean> itemFinishedMap = itemFinished();

        // 遍历全部的自评实体
        selfAssessCollection.forEach(row -> {

            // 行对应的水平项
            DynamicObject item = row.getDynamicObject("abilityitem");
            // Each row is matched to its cache entry by ability item id; the finished flag comes
            // from the "data" tree, not from itemCache.
            String itemId = item.getString("id");

            // 该素质项所对应的自评详情
            Map<String, Object> itemDetailSingle = itemMap.get(itemId);

            // 根据测评表的类型格式化自评内容
            setSelfAssessResValue(row, itemDetailSingle, assessForm);

            // 当前素质项是否已确认
            row.set("finished", itemFinishedMap.get(itemId));
        });
    }

    /**
     * 获取全部素质项的完成确认情况
     * @return key 素质项 的id，value 是否完成评估
     */
    private  Map<String, Boolean> itemFinished() {
        // Flattens every group's capItems into a map from item id to finished flag. An item id
        // appearing in two groups would make toMap throw.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) SerializationUtils
                .fromJsonString(getPageCache().get("data"), List.class);

        return dataList.stream()
                .map(row -> (List<Map<String, Object>>)row.get("capItems"))
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(row -> (String) row.get("itemId"), row -> (Boolean) row.get("finished")));
    }

    /**
     * 设置自评值
     * @param selfRow           自评行
     * @param itemDetailSingle  对应的自评项
     * @param assessForm        对应的测评表
     */
    private void setSelfAssessResValue(DynamicObject selfRow, Map<String, Object> itemDetailSingle, DynamicObject assessForm) {

        // 根据测评表类型动态调整展示内容
        String assessFormType = assessForm.getString("reviewtype");

        // 具体的赋值内容
        String value = (String) itemDetailSingle.get("value");

        // The summary is taken from the cache, where propertyChanged keeps it current, rather than
        // from the visible field.
        selfRow.set("selfsummary", itemDetailSingle.get("selfsum"));

        // The raw cached value is stored, not the display text. Tag goes to selfassres, score is
        // parsed into selfassresvalue (0, as the score field shows, for an item finished without
        // a value), and star goes to ranknum.
        switch (assessFormType) {
            case "10":
                selfRow.set("selfassres", value);
                break;
            case "20":
                selfRow.set("selfassresvalue", value == null ? BigDecimal.ZERO : new BigDecimal(value));
                break;
            case "30":
                selfRow.set("ranknum", value);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //在启动申报之后需要将活动单状态更改为已考核
        if (operateKey.equals("submit") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            if (getModel().getDataEntity().getLong("instanceid") != 0){
                ACTV_EXTSERVICE.consentActv(getModel().getDataEntity().getLong("instanceid"));
            }
            this.getView().invokeOperation("refresh");
        }

        // After updateself, the left tree is redrawn from the cached "data" and the current item's
        // attachments are reloaded.
        if (HRStringUtils.equals(operateKey, "updateself")) {
            // 自评节点结束，刷新自评能力项的展示
            CustomControl customControl = getControl("customcontrolap");

            List<Map<String, Object>> dataList = (List<Map<String, Object>>)
                    SerializationUtils.fromJsonString(getPageCache().get("data"), List.class);

            if (!CollectionUtils.isEmpty(dataList)) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("data", dataList);
                customControl.setData(map);
            }

            // 当前素质项Id
            String itemId = getPageCache().get("currItemId");

            // 面板附件回显
            showAttachByItem(itemId);
        }

        // 保存或提交之后刷新下面板附件回显到附件基础资料库
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "submit")) {
            // 当前素质项Id
            String currentItemId = getPageCache().get("currItemId");

            // 面板附件回显到附件基础资料库
            showAttachByItem(currentItemId);

            // Drops the "save" key from the page cache after either operation.
            getPageCache().remove("save");
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The clicked row's template path becomes a full attachment URL, to which the bill form id
        // and app id are appended for the download.
        String attachurl = entryEntity.get(hyperLinkClickEvent.getRowIndex()).getString("templateurl");
        if (!HRObjectUtils.isEmpty(attachurl)) {
            //下载模板附件
            String urlText = UrlService.getAttachmentFullUrl(attachurl);
            this.getView().download(urlText + "&fId=" + "caqm_empapplybill" + "&appId=caqm");
        }
    }

    /**
     * 员工认证申报起草时，默认查出此人的信息
     */
    private void constructPersonInfo() {
        IDataModel model = this.getModel();

        // An existing bill already has a person, so the lookup runs only for new bills.
        if (!StringUtils.isEmpty(model.getDataEntity().getString("person"))) return;

        // Resolves the current user's person data; without it, or without a talent file, the form
        // stays empty.
        Map<String, Object> personMap = HRPI_SERVICE.getPersonInfoByUserId(RequestContext.get().getCurrUserId());

        // 自助员工必须有员工档案,否则不继续进行
        if (CollectionUtils.isEmpty(personMap)) return;

        // 员工人才档案
        DynamicObject[] talentFiles = TALENT_SERVICE.getTalentByEmpId((Long) personMap.get("employee"));

        if (HRArrayUtils.isEmpty(talentFiles)) {
            logger.info("===========EmpApplyPlugin===" + " no talent===");
            return;
        }

        // 取当前自助员工的档案在职记录
        DynamicObject talentFile = talentFiles[0];
        DynamicObject employee = talentFile.getDynamicObject("employee");

        model.setValue("employee", employee);
        model.setValue("record", talentFile);
        model.setValue("org", talentFile.get("org.id"));
        // An empty person is stored as 0L.
        model.setValue("person", HRObjectUtils.isEmpty(talentFile.get("person")) ? 0L : talentFile.get("person"));
        long personId = talentFile.getLong("person.id");

        // 主任职的人员组织关系id
        String depEmpId = HRPI_SERVICE.getPrimaryEmposorgrels(personId);

        // The supervisor comes from the first direct superior of the primary person–organization
        // relation. This assumes the returned map holds that relation id when it is non-empty.
        if (!HRStringUtils.isEmpty(depEmpId)) {
            long depEmpLongId = Long.parseLong(depEmpId);
            Map<Long, List<Map<String, Object>>> directSuperiorList = HRPI_SERVICE.getDirectSuperiorByDepempId(depEmpLongId);
            if (directSuperiorList.size() > 0) {
                model.setValue("supervisor", directSuperiorList.get(depEmpLongId).get(0).get("id"));

            }
        }

        // Position, job, admin organization and company are copied from the job relation; service
        // age and education are filled only when that relation exists.
        DynamicObject empJobRel = HRPI_SERVICE.getEmpJobRelByEmpProsel("company, adminorg, position, job", talentFile.getLong("empposrel.id"));
        if (!HRObjectUtils.isEmpty(empJobRel)) {
            model.setValue("positionhis", empJobRel.getLong("position.id"));
            model.setValue("jobhis", empJobRel.getLong("job.id"));
            model.setValue("adminorghis", empJobRel.getLong("adminorg.id"));
            model.setValue("companyhis", empJobRel.getLong("company.id"));
            model.setValue("companyage", HRPI_SERVICE.getCompanyServiceAge(employee.getLong("id")));
            // 学历
            DynamicObject eduDy = HRPI_SERVICE.getEducation(talentFile.getLong("person.id"));
            model.setValue("education", HRObjectUtils.isEmpty(eduDy) ? 0L : eduDy.getLong("id"));
        }
        // Marks these default values as unchanged so they alone do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置表头显示
     */
    private void showHeadInfo() {
        // 流程流转中或结束后
        if (!HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("cerstatus")) &&
                !(CerStatusEnum.SUBMIT_NO.getNumber().equals(this.getModel().getDataEntity().getString("cerstatus")))) {
            // Any status other than empty or not-submitted means the bill has entered the flow.
            // The header and the save/submit buttons are hidden, the form and self entry are
            // disabled, and read-only cards are shown instead.
            getView().setVisible(Boolean.FALSE, "editheadbillinfo", "bar_save", "bar_submit");
            getView().setVisible(Boolean.TRUE, "headflexview");

            // 已提交后禁止编辑
            getView().setEnable(Boolean.FALSE, "advconchildpanelap", ENTRY_SELF);

            //赋值页面卡片信息.这里只读的视图中数据
            FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_applyhead", "caqm_empapplybill", "billinfopanel");
            FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", "personinfocardedit");

            return;
        }
        logger.info("person.id:{}", this.getModel().getDataEntity().getLong("person.id"));
        // A new bill with no person shows the picture panel instead of the title and content
        // panels.
        if (this.getModel().getDataEntity().getLong("person.id") == 0) {
            //初次打开 保存则显示图片，个人信息不显示
            getView().setVisible(Boolean.TRUE, "pictureplnel");
            getView().setVisible(Boolean.FALSE, "titlepanelflex", "contentpanelflex");

            return;
        }
        // A draft with a person shows the editable person card.
        getView().setVisible(Boolean.FALSE, "headflexview");
        getView().setVisible(Boolean.TRUE, "personinfocardedit");

        FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", "personinfocardedit");
    }

    /**
     * 申报信息
     *
     * @param applyId
     */
    private void showExamineInfo(long applyId) {
        // Lists only examine records that are done or terminated; the examinfoentry visibility
        // follows whether the arrangement uses judge evaluation.
        DynamicObject[] examineArrays = EXAMINE_SERVICE.queryOriginalArrayForApply("id,examinestatus,examineresult,examineopinion,option", applyId);
        List<Map<String, Object>> mapList = new ArrayList<>(16);
        //是否考评
        Boolean judgesEval = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);

        this.getView().setVisible(judgesEval, "examinfoentry");
        Arrays.stream(examineArrays).filter(exam -> ExamineStatusEnum.EXAMINE_DONE.getNumber().equals(exam.getString("examinestatus")) || ExamineStatusEnum.EXAMINE_TERMINATE.getNumber().equals(exam.getString("examinestatus"))).forEach(dynamicObject -> {
            Map<String, Object> map = new HashMap<>(8);
            map.put(EXAMINERESULT_LAB, dynamicObject.get(EXAMINERESULT));
            map.put(EXAMINEOPINION, dynamicObject.get(EXAMINEOPINION));
            mapList.add(map);
        });

        CommonUtils.setDataForEntry(this.getView(), "examinfoentry", new String[]{EXAMINERESULT_LAB, EXAMINEOPINION}, mapList);

        //设置颜色
        DynamicObjectCollection examentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("examinfoentry");

        if (HRCollUtil.isNotEmpty(examentry)) {
            // Rows whose result equals AppealExamResultEnum.PASS are coloured #1ba854.
            CerApplyFormService.changeEntryEntityColor(this, examentry, "examinfoentry", AppealExamResultEnum.PASS.getNumber(), EXAMINERESULT_LAB, "#1ba854");
        }
    }

    /**
     * 处理情况
     *
     * @param applyId
     */
    private void showResolution(long applyId) {
        // Only the first resolution record is considered.
        DynamicObject[] resyDy = RESO_SERVICE.queryDatasByBillNo("id,resoresult,handler,resostatus,opinion,billstatus", applyId);
        getView().setVisible(Boolean.FALSE, "examflexpass", "examflexfail");
        // The panel stays hidden when there is no record, no result, status RESOLUTION_NO, or bill
        // status "A".
        if (ArrayUtils.isEmpty(resyDy) || HRStringUtils.isEmpty(resyDy[0].getString("resoresult")) || ResolutionStatusEnum.RESOLUTION_NO.getNumber().equals(resyDy[0].get("resostatus")) || "A".equals(resyDy[0].getString("billstatus"))) {
            getView().setVisible(Boolean.FALSE, "examineinfopanel");//处理情况
            return;
        }
        getView().setVisible(Boolean.TRUE, "examineinfopanel");

        // For done or stopped resolutions, result "10" fills the pass panel and "20" the fail
        // panel with the opinion; the handler is set in both cases.
        if (ResolutionStatusEnum.RESOLUTION_DONE.getNumber().equals(resyDy[0].get("resostatus")) || ResolutionStatusEnum.RESOLUTION_STOP.getNumber().equals(resyDy[0].get("resostatus"))) {
            this.getView().setVisible(Boolean.TRUE, "resopanel");
            String resoresult = resyDy[0].getString("resoresult");
            String opinion = resyDy[0].getString("opinion");
            if (HRStringUtils.equals(resoresult, "10")) {
                this.getView().setVisible(Boolean.TRUE, "examflexpass");
                this.getModel().setValue("examopinionpass", opinion);
            } else if (HRStringUtils.equals(resoresult, "20")) {
                this.getView().setVisible(Boolean.TRUE, "examflexfail");
                this.getModel().setValue("examopinionfail", opinion);
            }
            this.getModel().setValue("handler", resyDy[0].get("handler"));

        }
        // Marks the three fields as unchanged after being filled.
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"examopinionpass", "examopinionfail", "handler"});
    }

    /**
     * 资质审核
     */
    private void showQualExam() {
        // The qualification panel opens only for done or terminated qualification status.
        if (ExamineStatusEnum.EXAMINE_DONE.getNumber().equals(this.getModel().getDataEntity().getString("qualstatus")) || ExamineStatusEnum.EXAMINE_TERMINATE.getNumber().equals(this.getModel().getDataEntity().getString("qualstatus"))) {
            this.getView().setVisible(Boolean.TRUE, "qualexam");
        }
    }

    /**
     * 根据动作链展示审核面板
     */
    private void dynamicShowPanel() {
        String actvChain = this.getModel().getDataEntity().getString("actvchain");
        long applyId = this.getModel().getDataEntity().getLong("id");
        if (HRStringUtils.isEmpty(actvChain)) return;
        // Steps are split on "->", e.g. "caqm_qualexamine->caqm_examschedule" opens the
        // qualification panel and then the examine and resolution panels.
        String[] actvArr = actvChain.split("->");
        Arrays.stream(actvArr).forEach(actvStr -> {
            switch (actvStr) {
                case "caqm_qualexamine" ://资质审核
                    showQualExam();
                    break;
                case "caqm_examschedule" :
                    showExamineInfo(applyId);
                    showResolution(applyId);
                    break;
            }
        });
    }

    /**
     * 加载能力信息
     */
    private void loadAbilityData() {
        // 自评实体
        DynamicObjectCollection selfEntry = this.getModel().getEntryEntity(ENTRY_SELF);

        // 取证级别关联的能力项
        long cerlevelId = this.getModel().getDataEntity(true).getDynamicObject("cerlevel").getLong("id");

        // 自评实体为空的情况下更新新的能力项
        if (CollectionUtils.isEmpty(selfEntry)) {
            // Rows are created only when the entry is empty. Each self-assessable rank row of the
            // level contributes its item and its item grade as the goal level. The caches are
            // rebuilt in either case.
            List<Map<String, Object>> list = new ArrayList<>(16);
            // 标准等级的能力项
            DynamicObjectCollection dynamicObjects = getModel().getDataEntity(true).getDynamicObjectCollection("cerstand.qualicaprankentry");

            List<DynamicObject> qualCapList = dynamicObjects.stream()
                    .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess"))
                    .collect(Collectors.toList());

            if (!CollectionUtils.isEmpty(qualCapList)) {
                for (DynamicObject qualCap : qualCapList) {
                    Map<String, Object> map = new HashMap<>();
                    // 素质能力项
                    map.put("abilityitem", qualCap.get("itemid"));
                    // 素质能力项所要求最低取证级别，带入申报时的目标水平
                    map.put("goallevel", qualCap.get("itemgradeid"));
                    list.add(map);
                }
                // After the entry is filled, initData rebuilds the caches and picks the first
                // item, which is then displayed.
                CommonUtils.setDataForEntry(this.getView(), ENTRY_SELF, new String[]{"abilityitem", "goallevel"}, list);
            }
        }

        // 初始化相关的详情展示数据缓存
        initData(cerlevelId);


        // 当前切所展示的能力项
        String currItemId = getPageCache().get("currItemId");

        // 切换素质项页面展示
        showCapItemDetailFromCache(currItemId);


    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // A formPkId custom parameter, when present, sets the primary key the bill opens with.
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    private void showAuditPanel() {
        DynamicObject dataEntity = getModel().getDataEntity();
        String actvChain = dataEntity.getString("actvchain");
        // The audit panel shows only when caqm_cerauditflowbill is an exact step of the
        // "->"-separated chain.
        String[] splitChain = actvChain.split("->");
        List<String> chainList = Arrays.asList(splitChain);
        if (chainList.contains("caqm_cerauditflowbill")) {
            this.getView().setVisible(Boolean.TRUE, "auditpanel");
        } else {
            this.getView().setVisible(Boolean.FALSE, "auditpanel");
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        // 操作的控件key
        String key = e.getKey();

        // 事件的名称
        String eventName = e.getEventName();

        // 参数
        String args = e.getEventArgs();

        // changeMenu is the only event name handled; its arguments are JSON carrying itemId and
        // topGroupId.
        switch (eventName) {
            case "changeMenu":
                // 需要处理可能的上一个上传的附件, 再切换
                changeMenu(args);
                break;
        }
    }

    private void changeMenu(String args) {
        // Uids of uploads still pending on this page are mapped to the item selected before the
        // switch. afterUpload then attaches them to that item even though currItemId has moved on.
        String cacheKey = "UploadingAtt" + this.getView().getPageId();
        IPageCache cache = this.getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get(cacheKey);
        if (HRStringUtils.isNotEmpty(uploadingAttJson)) {
            List<String> uids = (List<String>)SerializationUtils.fromJsonString(uploadingAttJson, List.class);

            // 上一个
            String currItemId = getPageCache().get("currItemId");

            // 上传的附件映射上“上一个”已选中素质
            String itemAttach = getPageCache().get("itemAttach");

            Map<String, String> itemAttachMap;
            if (HRStringUtils.isEmpty(itemAttach)) {
                itemAttachMap = new HashMap<>(16);
            } else {
                itemAttachMap = (Map<String, String>)SerializationUtils.fromJsonString(itemAttach, Map.class);
            }
            uids.forEach(uid -> {
                itemAttachMap.put(uid, currItemId);
            });

            getPageCache().put("itemAttach", SerializationUtils.toJsonString(itemAttachMap));
        }

        // 切换至当前选中
        Map<String, Object> argMap = (Map<String, Object>) SerializationUtils.fromJsonString(args, Map.class);
        String itemId = MapUtils.getString(argMap, "itemId");
        String groupId = MapUtils.getString(argMap, "topGroupId");

        // The new selection is stored before redrawing, so resetCustomData and later attachment
        // events use it.
        getView().getPageCache().put("currItemId", itemId);
        getView().getPageCache().put("currRootGroupId", groupId);

        showCapItemDetailFromCache(itemId);
    }

    private void showSelfEntryView() {
        // The read-only self-assessment view is shown only when the form service reports rows to
        // display.
        Boolean showSelfFlex = CerApplyFormService.showSelfAssEntity(this.getModel().getDataEntity().getLong("id"), false, this, "selfassview");

        getView().setVisible(showSelfFlex, "selfassview");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // 暂存状态加载能力项，其它状态展示申报信息
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // Drafts with a level rebuild the self-assessment; submitted bills show the application
        // labels and the read-only view instead.
        if (HRStringUtils.equals(billStatus, "A")) {
            if (this.getModel().getDataEntity().getLong("cerlevel.id") != 0){
                loadAbilityData();
            }
        } else {
            initApplyInfo();

            showSelfEntryView();
        }

        // 提交人信息
        String submitterName = this.getModel().getDataEntity().getString("submiter.name");
        String submitterNumber = this.getModel().getDataEntity().getString("submiter.number");
        // Submitter and terminator labels read "name number".
        CommUtils.setValueNoChangedEvent(this.getView(), "submitter", submitterName + " " + submitterNumber);

        // 处理人信息
        String handlerName = this.getModel().getDataEntity().getString("terminater.name");
        String handlerNumber = this.getModel().getDataEntity().getString("terminater.number");
        CommUtils.setValueNoChangedEvent(this.getView(), "terminatelabel", handlerName + " " + handlerNumber);

        // 终止结束时间信息
        String cerStatus = this.getModel().getDataEntity().getString("cerstatus");

        // The end date is the modify time for finished certifications and the terminate time for
        // terminated ones.
        if (HRStringUtils.equals(cerStatus, CerStatusEnum.CER_DONE.getNumber())) {
            CommUtils.setValueNoChangedEvent(this.getView(), "enddate", this.getModel().getValue("modifytime"));
        } else if (HRStringUtils.equals(cerStatus, CerStatusEnum.CER_TERMINATE.getNumber())) {
            CommUtils.setValueNoChangedEvent(this.getView(), "enddate", this.getModel().getValue("terminatetime"));
        }



    }

    /**
     * 展示申报信息标签
     *
     */
    private void initApplyInfo() {

        // 申报类型
        String applyType = this.getModel().getDataEntity().getString("applytype");
        Label labelapplytype = this.getControl("labelapplytype");
        labelapplytype.setText(ApplyTypeEnum.getEnumNameByVal(applyType));

        // Non-plan applications hide both plan labels; otherwise the plan name is shown.
        if (HRStringUtils.equals(applyType, ApplyTypeEnum.NOT_PLAN_APPLY.getNumber())) {
            this.getView().setVisible(Boolean.FALSE, "labeltitlecerplan", "labelcerplan");
        } else {
            // 计划名称
            Label labelcerplan = this.getControl("labelcerplan");
            labelcerplan.setText(this.getModel().getDataEntity().getString("cerplan.name"));
        }

        // 证书标准
        Label labelcerstand = this.getControl("labelcerstand");
        labelcerstand.setText(this.getModel().getDataEntity().getString("cerstand.name"));

        // 申报级别
        Label labelcerlevel = this.getControl("labelcerlevel");
        labelcerlevel.setText(this.getModel().getDataEntity().getString("cerlevel.name"));
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        Object[] urlArr = evt.getUrls();

        // The first uploaded file's uid selects the target item, through the itemAttach map or
        // else the current item, and all files of the event go to that row.
        String uid = MapUtils.getString((Map<String, Object>) urlArr[0], "uid");
        // uid映射的能力项
        String itemId = getAttachItemId(uid);

        // 自评实体
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");

        // 附件所属素质项对应的自评行
        DynamicObject selfRow = entryEntity.stream()
                .filter(row -> HRStringUtils.equals(row.getString("abilityitem.id"), itemId))
                .findFirst()
                .orElse(null);

        if (selfRow == null) {
            return;
        }

        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");

        String pkId = this.getModel().getDataEntity().getString("id");
        // The row's existing attachments are turned into panel data, the new uploads are appended,
        // and the combined list is converted back to attachment base data that replaces the row's
        // field.
        List<Map<String, Object>> attachmentData = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield, this.getView().getEntityId(), pkId);

        for (Object url : urlArr) {
            Map<String, Object> urls = (Map<String, Object>) url;
            attachmentData.add(urls);
        }

        List<DynamicObject> attachIds = AttachmentUtils.panelDataToFieldEntry(this, "caqm_empapplybill", "attachmentfield", attachmentData);

        attachmentfield.clear();
        attachIds.forEach(attachId -> {
            attachmentfield.addNew().set("fbasedataid", attachId);
        });

        this.getModel().updateEntryCache(entryEntity);
    }


    /**
     * @param uid
     * @return
     * @description 获取 uid 映射的素质项的值
     */
    private String getAttachItemId(String uid) {
        // 上传或删除的附件映射上“上一个”已选中素质
        String itemAttach = getPageCache().get("itemAttach");
        // Falls back to the current item when the uid was never mapped by changeMenu.
        String itemId = "";
        if (HRStringUtils.isNotEmpty(itemAttach)) {
            Map<String, String> itemAttachMap = (Map<String, String>) SerializationUtils.fromJsonString(itemAttach, Map.class);
            itemId = itemAttachMap.get(uid);
        }

        // 没有映射就是当前素质
        return HRStringUtils.isEmpty(itemId) ? getPageCache().get("currItemId") : itemId;
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        // Removal targets the current item's row and drops the entry whose uid matches the removed
        // file, then reloads the panel from the updated row.
        this.getView().updateView("attachmentpanel");

        // 当前选中的素质项Id
        String itemId = getPageCache().get("currItemId");

        // 自评实体
        DynamicObjectCollection  entryEntity = this.getModel().getEntryEntity("selfassentry");

        // 当前选中素质项对应的自评行
        DynamicObject selfRow = entryEntity.stream()
                .filter(row -> HRStringUtils.equals(row.getString("abilityitem.id"), itemId))
                .findFirst()
                .orElse(null);

        if (selfRow == null) {
            return;
        }

        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");

        String pkId = this.getModel().getDataEntity().getString("id");
        List<Map<String, Object>> attachmentData = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield, this.getView().getEntityId(), pkId);

        Map<String, Object> map = (Map<String, Object>) evt.getUrls()[0];
        String uid = (String) map.get("uid");

        attachmentData.removeIf(row -> HRStringUtils.equals(MapUtils.getString(row, "uid"), uid));
        List<DynamicObject> attachIds = AttachmentUtils.panelDataToFieldEntry(this, "caqm_empapplybill", "attachmentfield", attachmentData);

        attachmentfield.clear();
        attachIds.forEach(attachId -> {
            attachmentfield.addNew().set("fbasedataid", attachId);
        });

        this.getModel().updateEntryCache(entryEntity);

        // 回显该自评行对应面板的数据
        showAttachByItem(itemId);
    }

    /**
     * @description 附件选项卡的附件回写到实体中
     */
    private void panelAttach2Field() {
        // Copies every file now in the panel into the current item's row, replacing the row's
        // previous attachments.
        List<DynamicObject> attachIds = AttachmentUtils.panelDataToFieldEntry(this, "caqm_empapplybill", "attachmentpanelap", "attachmentfield");

        // 当前素质项Id
        String itemId = getPageCache().get("currItemId");

        // 自评实体
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");

        entryEntity.stream()
                .filter(row -> HRStringUtils.equals(row.getString("abilityitem.id"), itemId))
                .forEach(row -> {
                    DynamicObjectCollection attachCollection = row.getDynamicObjectCollection("attachmentfield");
                    attachCollection.clear();
                    attachIds.forEach(attach -> {
                        DynamicObject dyn = attachCollection.addNew();
                        dyn.set("fbasedataid", attach);
                    });

                    this.getModel().updateEntryCache(attachCollection);
                });
    }

    @Override
    public void remove(UploadEvent evt) {
        UploadListener.super.remove(evt);


    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the data-change check on close, so the form closes without prompting about
        // unsaved edits.
        e.setCheckDataChange(false);
    }
}
