/*
 * Drives an employee self-assessment form for one certification level. When data is bound, it
 * shows the status labels and locks editing once the assessment is done or stopped. It seeds the
 * self-assessment entry from the standard's rank entries, then builds a left-hand list of root
 * groups and their ability items for a custom control. Shared state lives in the page cache as
 * JSON strings: "data" holds the group and item list with finished flags, "itemCache" holds
 * per-item details keyed by ability item id, and the current item and group ids, review type,
 * score range and upload-to-item map sit beside them. A "changeMenu" event switches items and
 * redraws the detail panel and attachments. The "submit_donothing" operation checks completion,
 * writes cached results into entry rows and, on success, confirms the activity and locks the form.
 */
package kd.tdc.caqm.formplugin.web.apply;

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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeUploadEvent;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.external.HbssApplicationService;
import kd.tdc.caqm.bussiness.application.service.AssessFormApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.domain.qualification.QualiStandardDomainService;
import kd.tdc.caqm.bussiness.domain.selfass.enums.EmpSelfStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.enums.assessform.AssessFormDecimalScaleEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 员工自评
 */
public class EmpSelfAssessPlugin extends HRDataBaseEdit implements HyperLinkClickListener, UploadListener {


    /**
     * 活动外部服务
     */
    private final ActvGenerateExtService ACTV_EXTSERVICE = ServiceFactory.getService(ActvGenerateExtService.class);
    /**
     * 编辑界面服务
     */
    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);


    /**
     * Keys of the three status labels that showAssStatus toggles; ATTACHMENTPANEL is the material
     * attachment panel, which is both shown and locked by key.
     */
    private static final String LABEL_NOASS = "labelnoass";
    private static final String LABEL_ASS = "labelhasass";
    private static final String LABEL_TER = "labelterass";
    private static final String ATTACHMENTPANEL = "attachmentpanel";

    /**
     * The formPkId custom parameter becomes the bill's primary key, so the form loads that record;
     * an empty or absent value leaves the show parameter unchanged.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            // 可以设置一个主键到IFormView作为环境变量的页面缓存
            billShowParameter.setPkId(pkId);
        }
    }

    /**
     * Downloads the template of the clicked material row: the row index picks the entry row, its
     * templateurl becomes a full attachment URL, and the form id and app id are appended as query
     * parameters.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String attachurl = entryEntity.get(hyperLinkClickEvent.getRowIndex()).getString("templateurl");

        // A row with an empty templateurl makes the click do nothing.
        if (!HRObjectUtils.isEmpty(attachurl)) {
            String urlText = UrlService.getAttachmentFullUrl(attachurl);
            this.getView().download(new StringBuilder().append(urlText).append("&fId=").append("caqm_empselfassess").append("&appId=caqm").toString());

        }
    }


    /**
     * The hyperlink listener is added only when the entry grid control exists, while the upload
     * listener is added to attachmentpanelap without a check; both route events back to this
     * plugin.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);

        }
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);


    }


    /**
     * Key of the self-assessment entry, which holds one row per ability item with its goal level,
     * summary, result fields, finished flag and attachment field.
     */
    private static String ENTRY_SELF = "selfassentry";


    /**
     * 显示自评状态
     */
    private void showAssStatus() {


        // The status picks which label stays visible. Both done and stopped call setDisAble to
        // lock the entries. For not-assessed, only the other two labels are hidden here.
        if (EmpSelfStatusEnum.EMPSELF_NO.getNumber().equals(this.getModel().getDataEntity().getString("selfassstatus"))) {

//            如果是未自评 只显示未自评标签
            this.getView().setVisible(false, LABEL_TER, LABEL_ASS);
        } else if (EmpSelfStatusEnum.EMPSELF_DONE.getNumber().equals(this.getModel().getDataEntity().getString("selfassstatus"))) {

//            如果是已经完成自评 只显示已经完成
            this.getView().setVisible(false, LABEL_TER, LABEL_NOASS);
            this.getView().setVisible(true, LABEL_ASS);

            //已经填写后不允许修改

            setDisAble();

        } else if (EmpSelfStatusEnum.EMPSELF_STOP.getNumber().equals(this.getModel().getDataEntity().getString("selfassstatus"))) {

            //自评被终止 只显示终止标签
            this.getView().setVisible(false, LABEL_ASS, LABEL_NOASS);

            setDisAble();

        } else {
//            其他状态 隐藏所有状态标签
            this.getView().setVisible(false, LABEL_ASS, LABEL_NOASS, LABEL_TER);


        }

    }


    /**
     * Disables the material entry, the self-assessment entry and the attachment panel, then calls
     * updateCache on the model; it runs on done or stopped status and after a successful submit.
     */
    private void setDisAble() {
        this.getView().setEnable(false, "entryentity", ENTRY_SELF, ATTACHMENTPANEL);

        this.getModel().updateCache();
    }


    /**
     * Makes the edit info panel visible and has the form service fill the head bill card and the
     * person info card.
     */
    private void showHeadInfo() {
        this.getView().setVisible(true, "billinfopaneledit");
        FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_headbillinfo", "caqm_empselfassess", "billinfopanelview");
        FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", "personinfocardedit");
    }

    /**
     * Order matters here. Labels and locks come first. Then entry seeding runs, then initData,
     * which fills the page cache. Only after that does the detail panel read currItemId and
     * itemCache from that cache.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AttachmentUtils.containerCollapse(this, "attachmentpanel", "cermaterialpanel");
        showHeadInfo();
        showAssStatus();
        this.getView().setVisible(true, "submit");
        this.getView().setEnable(false, "applytype", "cerplan", "cerstand", "cerlevel");

        // Any status other than not-assessed hides submit and disables the material,
        // self-assessment and attachment panels; not-assessed re-enables the latter two.
        if (!EmpSelfStatusEnum.EMPSELF_NO.getNumber().equals(this.getModel().getDataEntity().getString("selfassstatus"))) {
            this.getView().setVisible(false, "submit");

            this.getView().setEnable(false, "cermaterialpanel", "selfassesspanel", "attachmentpanel");
        }else {
            this.getView().setEnable(true, "selfassesspanel","attachmentpanel");
        }

        // An isselfemp value of "1" hides submit whatever the status is.
        if ("1".equals(this.getModel().getDataEntity().getString("isselfemp"))) {
            this.getView().setVisible(false, "submit");
        }

        if (this.getModel().getValue("cerplan") == null) {
            this.getView().setVisible(false, "labelcerplan");
        }


        //初始化材料面板
        initMaterialPanel();
        // The changed flag is cleared here and again at the end, so seeding rows and showing the
        // plan do not leave the bill marked as modified.
        this.getModel().setDataChanged(false);
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_SELF);
        // Rows are seeded from the standard only when the entry is empty, so saved rows and their
        // results are never replaced.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            //load out of box ability
            loadAbilityData();
        }
        //init item data by cerlevel id and package into json string and save in cache

        long cerlevelId = this.getModel().getDataEntity(true).getDynamicObject("cerlevel").getLong("id");
        // initData runs after seeding because it looks up each matching standard item's entry row
        // by ability item id.
        initData(cerlevelId);


        String selfAssessStatus = this.getModel().getDataEntity().getString("selfassstatus");

//        未自评时展示编辑区 否则展示自评结果实体
        if (HRStringUtils.equals(selfAssessStatus, EmpSelfStatusEnum.EMPSELF_NO.getNumber())) {
            // currItemId was set by initData to the first item of the first group; when initData
            // found no items it removed the key, and the detail stays blank.
            String currItemId = (String) this.getPageCache().get("currItemId");
            //show item detail
            showCapItemDetailFromCache(currItemId);
            this.getView().setVisible(false, "selfassview");
        } else {
            // Once the assessment is no longer pending, the edit area gives way to the read-only
            // result view.
            this.getView().setVisible(false, "selfassedit");
            this.getView().setVisible(true, "selfassview");
            // 展示自评结果实体
            showSelfEntryView();
        }


        FORM_SERVICE.showCerPlan(this.getModel(), this.getView());
        this.getModel().setDataChanged(false);
    }


    /**
     * Renders the saved self-assessment result for this bill's id into the selfassview container.
     */
    private void showSelfEntryView() {

        CerApplyFormService.showSelfAssEntity(this.getModel().getDataEntity().getLong("id"), false, this, "selfassview");

    }

    /**
     * Builds one entry row per standard rank-entry line whose gradeid equals the chosen level id
     * and whose isselfassess flag is set, copying itemid as the ability item and itemgradeid as
     * the goal level. For example, lines at levels 5, 5 and 7, all flagged, with level 5 chosen
     * give two rows.
     */
    private void loadAbilityData() {
        List<Map<String, Object>> list = new ArrayList<>(16);

        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("cerstand.qualicaprankentry");

        // With no rank entries, or none matching, no rows are written and the entry stays empty.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        long cerlevelId = this.getModel().getDataEntity(true).getDynamicObject("cerlevel").getLong("id");
        List<DynamicObject> qualCapList = dynamicObjects.stream().filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess")).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(qualCapList)) {
            return;
        }

        for (DynamicObject qualCap : qualCapList) {
            Map<String, Object> map = new HashMap<>();
            map.put("abilityitem", qualCap.get("itemid"));
            map.put("goallevel", qualCap.get("itemgradeid"));
            list.add(map);
        }
        CommonUtils.setDataForEntry(this.getView(), ENTRY_SELF, new String[]{"abilityitem", "goallevel"}, list);
    }


    /**
     * Redraws the right-hand detail for one item. resetCustomData first refreshes the left list,
     * which may mark the current item finished. Then the labels, the summary, the preview form and
     * the attachments are filled from that item's itemCache entry.
     */
    private void showCapItemDetailFromCache(String itemId) {
        String itemCache = (String) this.getPageCache().get("itemCache");

        // An empty id means nothing is selected, and the panel is left as it is.
        if (HRStringUtils.isEmpty(itemId)) {
            return;
        }
        resetCustomData();
        //deserialize into map
        Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);

        Map<String, Object> itemCacheSingle = itemMap.get(String.valueOf(itemId));

        Label label = this.getView().<Label>getControl("itemname");
        label.setText(MapUtils.getString(itemCacheSingle, "itemname"));
        label = this.getView().<Label>getControl("longgroupname");
        label.setText(MapUtils.getString(itemCacheSingle, "longgroupname"));


        String applyLevel = MapUtils.getString(itemCacheSingle, "applylevel");

        // applylevel is present only when the entry row had a goal level, so otherwise the label
        // and its caption are hidden.
        if (HRStringUtils.isEmpty(applyLevel)) {
            this.getView().setVisible(false, "applylevellabel", "applylevel");
        } else {
            this.getView().setVisible(true, "applylevellabel", "applylevel");
            label = this.getView().<Label>getControl("applylevel");
            label.setText(MapUtils.getString(itemCacheSingle, "applylevel"));
        }


        label = this.getView().<Label>getControl("itemdefinition");
        label.setText(MapUtils.getString(itemCacheSingle, "itemdefinition"));

        // Set without a change event, so propertyChanged does not write the same summary back into
        // itemCache on every redraw.
        CommUtils.setValueNoChangedEvent(this.getView(), "selfsum",
                itemCacheSingle.get("selfsum"));
        // Passes the raw stored result, not valueText, to the preview form; items with no result
        // pass null.
        showSelfAssessFlex(MapUtils.getString(itemCacheSingle, "value"));

        //show attach
        showAttachByItem(itemId);

    }

    /**
     * 加载对应能力项的附件
     *
     * @param itemId 能力项id
     */
    private void showAttachByItem(String itemId) {
        // Pushes the attachment field of the row whose ability item id matches into
        // attachmentpanelap; an id with no matching row leaves the panel untouched.
        DynamicObjectCollection selfEntity = this.getModel().getEntryEntity(ENTRY_SELF);
        DynamicObject selfRow = selfEntity.stream().filter(row -> HRStringUtils.equals(row.getString("abilityitem.id"), itemId)).findAny().orElse(null);

        if (selfRow == null) {
            return;
        }

        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");

        AttachmentUtils.fieldEntryToPanel(this, attachmentfield, this.getModel().getDataEntity().getString("id"), "attachmentpanelap");
    }


    /**
     * @Description 显示被测人评估结果显示-内容来自评估标题及类型
     */
    private void showSelfAssessFlex(String value) {
        // Opens caqm_assessformpreview inside the selfassessflex container, passing the form id
        // and the value together in one "params" map; it is skipped when no assess form id is
        // cached.
        String assessFormId = (String) this.getPageCache().get("assessFormId");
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
        this.getView().showForm(formShowParameter);
    }


    /**
     * Before the form closes, the ability item, goal level and summary properties are flagged
     * through the form service as not changing data.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        setPropertyNotShowChangeNotify();
    }


    /**
     * 点击自评提交时
     *
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);


        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Only submit_donothing is checked here; every other operation passes through untouched.
        if (HRStringUtils.equals(operateKey, "submit_donothing")) {
            //do some check before submit

            //check all temp data if all ability item has finished value
            String dataStr = (String) this.getPageCache().get("data");
            // A missing data cache counts as an empty list, which passes the check.
            List<Map<String, Object>> dataList = HRStringUtils.isEmpty(dataStr) ? new ArrayList<>() : SerializationUtils.fromJsonString(dataStr, List.class);

            boolean completed = true;
            // The first item with a false finished flag ends the inner loop, and the completed
            // check at the top of the outer loop stops before the next group is scanned.
            for (Map<String, Object> groupInfo : dataList) {
                List<Map<String, Object>> itemInfos = (List<Map<String, Object>>) groupInfo.get("capItems");

                if (!completed) {
                    break;
                }

                for (Map<String, Object> itemDetail : itemInfos) {

                    if (!MapUtils.getBoolean(itemDetail, "finished")) {
                        completed = false;
                        break;
                    }
                }
            }

            // Cancelling stops the operation before any cached result is copied into the entry.
            if (!completed) {
                this.getView().showTipNotification(ResManager.loadKDString("请完成所有能力素质项的评估。", "EmpApplyPlugin_0", "tdc-caqm-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }

            // Copies cached results into entry rows before the operation goes on, so the submit
            // works with the updated rows.
            formatSelfAssessDataEntity();
            return;
        }
    }


    /**
     * For each entry row, writes the summary and result from itemCache and the finished flag from
     * the data cache, both keyed by ability item id. An empty itemCache writes nothing.
     */
    private void formatSelfAssessDataEntity() {

        String itemCache = (String) this.getPageCache().get("itemCache");
        if (HRStringUtils.isEmpty(itemCache)) {
            return;
        }

        // The id was cached as a string by initData and is parsed back to load the form's review
        // type.
        String assessFormId = (String) this.getPageCache().get("assessFormId");
        //根据评估表单查询表单属性值
        DynamicObject assessForm = AssessFormApplicationService.getInstance().queryOneById("", Long.parseLong(assessFormId));
        //获取面板数据
        Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        //赋值自评对应字段
        DynamicObjectCollection selfAssessCollection = this.getModel().getEntryEntity("selfassentry");

        Map<String, Boolean> itemFinishedMap = itemFinished();

        selfAssessCollection.forEach(row -> {
            DynamicObject item = row.getDynamicObject("abilityitem");

            String itemId = item.getString("id");


            Map<String, Object> itemDetailSingle = itemMap.get(itemId);

            setSelfAssessResValue(row, itemDetailSingle, assessForm);
            row.set("finished", itemFinishedMap.get(itemId));

        });
    }

    /**
     * Flattens the capItems lists of all groups into a map from itemId to finished.
     * Collectors.toMap throws IllegalStateException if the same itemId appears twice.
     */
    private Map<String, Boolean> itemFinished() {
        List<Map<String, Object>> dataList = SerializationUtils.fromJsonString((String) this.getPageCache().get("data"), List.class);

        Map<String, Boolean> itemFinishedMap = dataList.stream().map(row -> (List<Map<String, Object>>) row.get("capItems")).flatMap(Collection::stream).collect(Collectors.toMap(row -> (String) row.get("itemId"), row -> (Boolean) row.get("finished")));


        return itemFinishedMap;
    }


    /**
     * 说明: 自评结果面板字段赋值
     *
     * @param selfRow           自评面板行数据
     * @param itemDetailSingle  能力项面板数据（包括评估信息）
     * @param assessForm        评估表单
     */
    private void setSelfAssessResValue(DynamicObject selfRow, Map<String, Object> itemDetailSingle, DynamicObject assessForm) {
        // Called once per entry row with that row's itemCache entry; value is the raw stored
        // result, such as a tag index, a score or a rank number.
        String assessFormType = assessForm.getString("reviewtype");
        DynamicObjectCollection formTagCollection = assessForm.getDynamicObjectCollection("entryentity");
        String value = (String) itemDetailSingle.get("value");
        selfRow.set("selfsummary", itemDetailSingle.get("selfsum"));

        // The review type decides which field takes the result: "10" the label, "20" a score
        // parsed as BigDecimal (0, as the score field shows, for an item finished without a
        // value), "30" the rank. Any other type writes only the summary.
        switch (assessFormType) {
            case "10":
                //标签回写
                selfRow.set("selfassres", value);
                break;
            case "20":
                //分数回写
                selfRow.set("selfassresvalue", value == null ? BigDecimal.ZERO : new BigDecimal(value));
                break;
            case "30":
                //等级回写
                selfRow.set("ranknum", value);
                break;
            default:
                break;
        }
    }


    /**
     * 设置自评页面需要对下列不需要触发数据是否修改的字段
     */
    private void setPropertyNotShowChangeNotify() {
        // The three properties shown in the item detail panel are excluded from change tracking.
        List<String> propertyNameList = Lists.newArrayList("abilityitem", "goallevel", "selfsum");
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), propertyNameList.toArray(new String[0]));
    }

    /**
     * After a successful submit, the activity instance is confirmed, the entries are locked, the
     * view is refreshed and the current item's attachments are redrawn. After updateself, the left
     * list is reloaded from the data cache.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("submit_donothing") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {

            // instanceid on the bill identifies the activity instance that consentActv confirms.
            ACTV_EXTSERVICE.consentActv(this.getModel().getDataEntity().getLong("instanceid"));
            setDisAble();
            this.getView().invokeOperation("refresh");
            String currentItemId = (String) this.getPageCache().get("currItemId");
            showAttachByItem(currentItemId);
            return;
        }

        if (HRStringUtils.equals(operateKey, "updateself")) {
            CustomControl customControl = this.getControl("customcontrolap");
            // The cached list is sent as is, so finished flags set during the session survive the
            // reload.
            List<Map<String, Object>> dataList = SerializationUtils.fromJsonString((String) this.getPageCache().get("data"), List.class);
            Map<String, Object> map = new HashMap<>(16);
            map.put("data", dataList);
            customControl.setData(map);

            String itemId = (String) this.getPageCache().get("currItemId");

            showAttachByItem(itemId);
            return;
        }
    }


    /**
     * The attachment panel always ends up visible; the material entry grid shows only when the
     * bill has material rows.
     */
    private void initMaterialPanel() {

        DynamicObjectCollection materialColl = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        getView().setVisible(true, "cermaterialpanel");
        getView().setVisible(false, ATTACHMENTPANEL, "entryentity");

        if (CollectionUtils.isEmpty(materialColl)) {
            getView().setVisible(true, ATTACHMENTPANEL);
            getView().setVisible(false, "entryentity");

        } else {
            getView().setVisible(true, ATTACHMENTPANEL);
            getView().setVisible(true, "entryentity");
        }


    }


    /**
     * 初始化页面数据
     */
    private void initData(long cerlevelId) {

        //        认证标准
        long cerStdId = this.getModel().getDataEntity().getLong("cerstand.id");

        // The standard is reloaded by id through the domain service, and its rank entries and
        // requirement entries are read from it.
        DynamicObject cerStd = new QualiStandardDomainService().loadById(cerStdId);


        DynamicObjectCollection stdRankEntry = cerStd.getDynamicObjectCollection(
                "qualicaprankentry");

        //能力项列表
        DynamicObjectCollection selfCollection = this.getModel().getEntryEntity(ENTRY_SELF);

        //按照根节点分组
        Map<DynamicObject, List<DynamicObject>> rootGroupMap = stdRankEntry.stream().filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess")).collect(Collectors.groupingBy(row -> row.getDynamicObject("rootgroup")));
        // The map and the list use the same filter. groupingBy gives a map with no defined order,
        // so the distinct list fixes the groups in the order they first appear in the rank
        // entries.
        List<DynamicObject> rootGroupList = stdRankEntry.stream().filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess")).map(row -> row.getDynamicObject("rootgroup")).distinct().collect(Collectors.toList());
        // With no matching items, the edit area is hidden, the current ids are dropped and data is
        // set to an empty list. The submit check then passes and the detail view stays blank.
        if (CollectionUtils.isEmpty(rootGroupMap)) {
            //未查出

            this.getView().setVisible(false, "selfassedit", "customcontrolap", "selfassesspanel");

            this.getView().getPageCache().remove("currItemId");
            this.getView().getPageCache().remove("currRootGroupId");

            this.getView().getPageCache().put("data", SerializationUtils.toJsonString(Collections.emptyList()));
            return;
        }

        // Next, entry rows are indexed by ability item id; when two rows share an id, the later
        // row wins.
        this.getView().setVisible(true, "selfassedit", "customcontrolap", "selfassesspanel");


        //能力项map  能力项为key 自评行为value
        Map<String, DynamicObject> itemMap = selfCollection.stream().
                collect(Collectors.toMap(row -> row.getString("abilityitem.id"), row -> row, (oldValue, newValue) -> newValue));


        //评估形式
        DynamicObjectCollection quaEntry = cerStd.getDynamicObjectCollection("qualirequireentity");

        // The assess form comes from the first requirement row whose qualirankinfoid equals the
        // level; with no match, id 0 is used and cached as "0".
        Long assessFormId = quaEntry.stream().filter(row -> row.getLong("qualirankinfoid") == cerlevelId).findFirst().map(row -> row.getLong("assessform.id")).orElse(0L);

        this.getPageCache().put("assessFormId", String.valueOf(assessFormId));
        DynamicObject assessForm = AssessFormApplicationService.getInstance().queryOneById("", assessFormId);

        // selfField names the entry field that stores the result for this review type, and is used
        // to read back saved results.
        String reviewType = assessForm.getString("reviewtype");
        String selfField = AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();

        this.getPageCache().put("reviewType", reviewType);


        // For score forms the range is cached as low-high, so 0 and 100 give "0-100";
        // setFinishedDefault reads back the part before the first '-'.
        if (HRStringUtils.equals(reviewType, AssessFormTypeEnum.SCORE.getReviewType())) {
            BigDecimal low = assessForm.getBigDecimal("rangelow");

            BigDecimal high = assessForm.getBigDecimal("rangehigh");

            getPageCache().put("scoreRange", low.toString() + "-" + high.toString());
        }


        CustomControl customControl = this.getControl("customcontrolap");
        Map<String, Object> map = new HashMap<>(16);
        //拼装自定义控件所需数据 能力项用来展示完成状态

        List<Map<String, Object>> dataList = rootGroupList.stream().map(rootGroup -> {
            //map承载单个div metadata data
            // 包括一个根节点信息及其子节点能力项合集
            Map<String, Object> rootGroupInfoMap = new HashMap<>(16);
            // Each group map carries its name, number and id plus capItems; the changeMenu event
            // later sends back itemId and topGroupId from these maps.
            rootGroupInfoMap.put("topGroupName", rootGroup.getString("name"));
            rootGroupInfoMap.put("topGroupNumber", rootGroup.getString("number"));
            rootGroupInfoMap.put("topGroupId", rootGroup.getString("id"));

            //item list
            List<DynamicObject> items = rootGroupMap.get(rootGroup).stream().distinct().collect(Collectors.toList());

            // Each item carries its name, number, id and its entry row's saved finished flag,
            // which the control uses to show completion.
            List<Map<String, Object>> itemInfos = items.stream().map(item -> {
                Map<String, Object> itemInfo = new HashMap<>(16);
                //items map 保存每个能力项的信息
                String itemId = item.getString("itemid");

//                item name
                DynamicObject itemDyn = itemMap.get(itemId).getDynamicObject("abilityitem");
                itemInfo.put("itemName", itemDyn.getString("name"));
                itemInfo.put("itemNumber", itemDyn.getString("number"));
                itemInfo.put("itemId", itemDyn.getString("id"));
                String selfAssessRes = itemMap.get(String.valueOf(itemId)).getString(selfField);
                itemInfo.put("finished", itemMap.get(itemId).getBoolean("finished"));
                return itemInfo;
            }).collect(Collectors.toList());
            rootGroupInfoMap.put("capItems", itemInfos);

            return rootGroupInfoMap;
        }).collect(Collectors.toList());

        // "data" holds the same list sent to the control; setFinishedDefault later changes it and
        // the submit check reads it.
        map.put("data", dataList);
        //缓存未修改时的区域内容数据
        getView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));

        customControl.setData(map);

        //缓存item detail 数据
        initCapItemDetailCache(itemMap, stdRankEntry, cerlevelId, assessForm);


        // Since rootGroupMap was not empty, dataList has at least one group, and groupingBy only
        // makes groups that have members, so the first-item lookup finds an element.
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        //取第一个根节点的第一个能力项作为默认项
        String firstItemId = (String) (((List<Map<String, Object>>) dataList.get(0).get("capItems")).get(0)).get("itemId");
        String firstRootGroupId = ((String) dataList.get(0).get("topGroupId"));


        // These two ids become the default selection that afterBindData shows.
        getView().getPageCache().put("currItemId", firstItemId);
        getView().getPageCache().put("currRootGroupId", firstRootGroupId);

    }

    /**
     * 重置定制数据(左侧能力项列表)以填充到页面
     */
    private void resetCustomData() {
        //获取评估形式，缓存中现在的item以及现在的root group
        String reviewType = this.getPageCache().get("reviewType");


        // Reads the current selection and the data list, lets setFinishedDefault mark the current
        // item, then sends the whole list back to the custom control.
        String currItemId = this.getView().getPageCache().get("currItemId");
        String currRootGroupId = this.getView().getPageCache().get("currRootGroupId");
        String data = this.getView().getPageCache().get("data");

        List<Map<String, Object>> dataList = SerializationUtils.fromJsonString(data, List.class);

        //如果当前reviewtype 为分数表型 并且最小值不大于0 则当前能力项默认为完成


        setFinishedDefault(reviewType, dataList, currRootGroupId, currItemId);


        CustomControl customControl = this.getControl("customcontrolap");
        Map<String, Object> map = new HashMap<>(16);


        map.put("data", dataList);
        customControl.setData(map);


        return;
    }


    /**
     * Applies only to score forms. When the cached low bound is 0 or less, the current item is
     * marked finished in the list and the cache is rewritten. For example, "0-100" marks the
     * opened item finished, while "60-100" leaves the flags alone.
     */
    private void setFinishedDefault(String reviewType, List<Map<String, Object>> dataList, String currRootGroupId, String currItemId) {
        if (!HRStringUtils.equals(reviewType, AssessFormTypeEnum.SCORE.getReviewType())) {
            return;
        }

        String scoreRange = this.getPageCache().get("scoreRange");

        if (HRStringUtils.isEmpty(scoreRange)) {
            return;
        }
        // A negative low bound such as "-5-10" splits into "", "5" and "10", so lowStr is empty
        // and the method returns with no change.
        String lowStr = scoreRange.split("-")[0];

        if (HRStringUtils.isEmpty(lowStr)) {
            return;
        }

        BigDecimal low = new BigDecimal(lowStr);

        if (low.compareTo(new BigDecimal(0)) <= 0) {

            //如果最小分数 小于等于0分
            dataList.stream().filter(row -> HRStringUtils.equals(row.get("topGroupId"), currRootGroupId)).map(row -> (List<Map<String, Object>>) row.get("capItems")).findFirst().get().stream().filter(row -> HRStringUtils.equals(row.get("itemId"), currItemId)).forEach(row -> {

                //默认为完成
                row.put("finished", Boolean.TRUE);


            });
            // The cache is rewritten only in this branch, so the submit check sees the newly
            // finished flag.
            getView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));

        }

    }


    /**
     * Builds itemCache from the entry rows, keyed by ability item id. Each entry holds the name,
     * the definition, the goal level name and id, the slash-joined names of the group chain, the
     * stored result with its formatted text, the summary and the attachment ids.
     */
    private void initCapItemDetailCache(Map<String, DynamicObject> itemMap, DynamicObjectCollection stdRankEntry, long cerlevelId, DynamicObject assessForm) {

        String reviewType = assessForm.getString("reviewtype");
        String selfField = AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();
        //能力项map  能力项为key 能力项配置行为value
        Set<Long> groupIdSet = new HashSet<Long>();

        // Unlike initData, this filter does not require isselfassess. peek gathers group ids while
        // the map is built, so groupIdSet is complete only once collect finishes, before the name
        // query runs.
        Map<String, DynamicObject> rootGroupMap = stdRankEntry.stream().
                filter(qualcap -> qualcap.getLong(
                        "gradeid") ==
                        cerlevelId).peek(row -> {
                    //拿到所有id set 用于查询名称 并且按照进行填充
                    String groupChain = row.getString("groupinheritpath");
                    if (HRStringUtils.isNotEmpty(groupChain)) {
                        // groupinheritpath is a '-'-separated id chain with empty pieces skipped;
                        // for example "-12-34" splits into "", "12" and "34" and adds 12 and 34.
                        String[] groupIdArr = groupChain.split("-");
                        for (String groupId :
                                groupIdArr) {
                            if (HRStringUtils.isNotEmpty(groupId)) {
                                groupIdSet.add(Long.parseLong(groupId));
                            }
                        }

                    }
                }).
                collect(Collectors.toMap(row -> row.getString("itemid"), row -> row));
        // 查询分组名称
        DynamicObject[] groupInfo = new HbssApplicationService().queryGroupMsg(groupIdSet);


        // Names are keyed by the id as a string, so they can be looked up with the pieces split
        // from the path.
        Map<String, String> groupIdNameMap = Arrays.stream(groupInfo).collect(Collectors.toMap(row -> row.getString("id"), row -> row.getString("name")));

        Map<String, Map<String, Object>> itemsMap = itemMap.entrySet().stream().collect(Collectors.toMap(entry -> String.valueOf(entry.getKey()), entry -> {
            DynamicObject item = entry.getValue().getDynamicObject("abilityitem");
            String itemId = item.getString("id");
            Map<String, Object> itemDetailMap = new HashMap<>(16);
            itemDetailMap.put("itemname", item.getString("name"));
            itemDetailMap.put("itemdefinition", item.getString("definition"));
            DynamicObject applyLevelDyn = entry.getValue().getDynamicObject("goallevel");

            if (applyLevelDyn != null) {
                itemDetailMap.put("applylevel", applyLevelDyn.getString("rankname"));
                itemDetailMap.put("applylevelId", applyLevelDyn.getString("id"));

            }


            DynamicObject qualCap = rootGroupMap.get(itemId);

            List<String> groupChainNameList = new ArrayList<>();
            String groupChain = qualCap.getString("groupinheritpath");
            if (HRStringUtils.isNotEmpty(groupChain)) {
                String[] groupIdArr = groupChain.split("-");
                for (String groupId :
                        groupIdArr) {
                    if (HRStringUtils.isNotEmpty(groupId)) {
                        // For a path "12-34" whose groups are named A and B, longgroupname becomes
                        // "A/B". An id with no queried name adds null, which String.join writes as
                        // "null".
                        groupChainNameList.add(groupIdNameMap.get(groupId));
                    }
                }

            }

            String longGroupName = String.join("/", groupChainNameList);

            itemDetailMap.put("longgroupname", longGroupName);

            // value is set only when the stored result is not empty, so items that were never
            // assessed have neither value nor valueText.
            String value = itemMap.get(itemId).getString(selfField);

            if (HRStringUtils.isNotEmpty(value)) {

                itemDetailMap.put("value", value);
                formatSelfTextShow(itemDetailMap, assessForm, value);

            }

            String selfSummary = itemMap.get(itemId).getString("selfsummary");
            itemDetailMap.put("selfsum", selfSummary);

            // Stores the ids of the attachment objects linked to the row.
            List<String> attachIds = entry.getValue().getDynamicObjectCollection("attachmentfield").stream().map(row -> row.getString("fbasedataid_id")).collect(Collectors.toList());

            itemDetailMap.put("attachIds", attachIds);
            return itemDetailMap;
        }));

        getPageCache().put("itemCache", SerializationUtils.toJsonString(itemsMap));
    }

    /**
     * 说明: 格式化带进缓存面板数据中的文本显示结果(按照标签/分数/等级评估不同结果)
     *
     * @param itemDetailMap 需要填充的能力项基础信息
     * @param assessForm    评估表单
     * @param value         当前真实结果
     */
    private void formatSelfTextShow(Map<String, Object> itemDetailMap, DynamicObject assessForm, String value) {
        // Builds display text from the raw result. The label type uses value as a 1-based index
        // into the form's tag rows. The score type rounds down to the form's decimal scale. The
        // rank type puts one star per level in front of that level's tag.
        DynamicObjectCollection formTagCollection = assessForm.getDynamicObjectCollection("entryentity");
        String reviewType = assessForm.getString("reviewtype");
        String valueText = "";
        switch (reviewType) {
            case "10":

                // For example, value "2" reads the scoretag of the second tag row.
                valueText = formTagCollection.get(Integer.parseInt(value) - 1).getString("scoretag");
                break;
            case "20":
                String decimal = AssessFormDecimalScaleEnum.getNameByValue(assessForm.getString("decimal"));
                // FLOOR rounds toward negative infinity: "87.456" with scale 2 gives "87.45", and
                // "-1.25" with scale 1 gives "-1.3".
                valueText = new BigDecimal(value).setScale(Integer.parseInt(decimal), RoundingMode.FLOOR).toString();
                break;
            case "30":
                //等级
                if (HRStringUtils.equals(value, "0")) {
                    break;
                }
                StringBuilder stringBuilder = new StringBuilder();

                // For example, rank "3" gives three stars followed by the scoretag of the third
                // tag row.
                for (int i = 0; i < Integer.parseInt(value); i++) {
                    stringBuilder.append("★");
                }
                String s = stringBuilder.toString();

                //等级标签
                valueText = s + formTagCollection.get(Integer.parseInt(value) - 1).getString("scoretag");
                break;
            default:
                break;
        }
        itemDetailMap.put("valueText", valueText);
    }

    /**
     * 获取自定义控件事件
     *
     * @param e 自定义控件事件参数
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        //control key
        String key = e.getKey();
        //event name
        String eventName = e.getEventName();
        //event args
        String args = e.getEventArgs();

        // Only changeMenu is handled; its args are a JSON object sent by the custom control.
        switch (eventName) {
            case "changeMenu":
                // 切换左侧列表
                changeMenu(args);
                break;
            default:
                break;
        }
    }

    private void changeMenu(String args) {

        //将正在上传的附件归属到切换前的能力项
        String cacheKey = "UploadingAtt" + getView().getPageId();
        // Uids listed under UploadingAtt plus the page id are mapped in itemAttach to the item
        // being left, so afterUpload can attach a file that finishes after the switch to the item
        // where its upload began.
        IPageCache cache = (IPageCache) getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get(cacheKey);
        if (HRStringUtils.isNotEmpty(uploadingAttJson)) {
            List<String> uids = SerializationUtils.fromJsonString(uploadingAttJson, List.class);
            String currItemId = (String) this.getPageCache().get("currItemId");
            String itemAttach = (String) this.getPageCache().get("itemAttach");
            Map<String, String> itemAttachMap;

            if (HRStringUtils.isEmpty(itemAttach)) {
                itemAttachMap = new HashMap<>(16);
            } else {
                itemAttachMap = SerializationUtils.fromJsonString(itemAttach, Map.class);
            }
            // A uid already in the map is overwritten with the item that is current now.
            uids.forEach(uid -> itemAttachMap.put(uid, currItemId));
            this.getPageCache().put("itemAttach", SerializationUtils.toJsonString(itemAttachMap));

        }

        Map<String, Object> argMap = SerializationUtils.fromJsonString(args, Map.class);
        String itemId = MapUtils.getString(argMap, "itemId");
        String groupId = MapUtils.getString(argMap, "topGroupId");

        // The current ids are updated before the redraw, because resetCustomData and
        // showAttachByItem read them from the cache.
        this.getView().getPageCache().put("currItemId", itemId);
        this.getView().getPageCache().put("currRootGroupId", groupId);
        showCapItemDetailFromCache(itemId);
    }

    /**
     * Keeps itemCache in step with the summary field: each edit of selfsum is stored under the
     * current item, so switching items and submitting both see it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String changeName = e.getProperty().getName();
        if (HRStringUtils.equals(changeName, "selfsum")) {
            String currItemId = (String) this.getPageCache().get("currItemId");
            String itemCache = (String) this.getPageCache().get("itemCache");
            //deserialize into map
            Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);
            itemMap.get(currItemId).put("selfsum", this.getModel().getValue("selfsum"));

            this.getPageCache().put("itemCache", SerializationUtils.toJsonString(itemMap));
        }
    }


    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);

    }

    /**
     * Rebuilds the target row's attachment field from its existing attachments plus the ones just
     * uploaded. The item comes from the first uploaded uid, so a whole batch goes to one item.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);

        Object[] urlArr = evt.getUrls();

        String uid = MapUtils.getString((Map) urlArr[0], "uid");
        String itemId = getAttachItemId(uid);
        //按照 带入的id查找entry行数据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");

        // When no row matches the resolved item, the upload stays only in the panel and no field
        // is changed.
        DynamicObject selfRow = entryEntity.stream().filter(row -> HRStringUtils.equals(row.getString("abilityitem.id"), itemId)).findFirst().orElse(null);

        //查询不到则直接跳过不附值
        if (selfRow == null) {
            return;
        }

        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");


        String pkId = this.getModel().getDataEntity().getString("id");
        // Turns the row's existing attachment objects into panel-shaped maps so the new uploads
        // can be appended to the same list.
        List<Map<String, Object>> attachmentData = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield, getView().getEntityId(), pkId);

        //在面板数据 追加最新上传的一条附件
        for (Object url : urlArr) {
            Map<String, Object> urls = (Map<String, Object>) url;
            attachmentData.add(urls);
        }

        //将面板所有数据填充到自评能力行上
        List<DynamicObject> attachIds = AttachmentUtils.panelDataToFieldEntry(this, "caqm_empapplybill", "attachmentfield", attachmentData);


        //填充到右边面板自评能力项行上
        attachmentfield.clear();
        // The field is cleared and refilled, so it holds exactly the converted list rather than
        // old entries plus duplicates.
        attachIds.forEach(attachId -> {
            attachmentfield.addNew().set("fbasedataid", attachId);
        });

        // The changed entry is pushed into the model's entry cache so the new attachment rows
        // persist across requests.
        this.getModel().updateEntryCache(entryEntity);

    }

    /**
     * Prefers the item recorded for the uid in itemAttach during a menu switch, and falls back to
     * the current item when there is no mapping or the mapping is empty.
     */
    private String getAttachItemId(String uid) {
        String itemId = "";
        String itemAttach = (String) this.getPageCache().get("itemAttach");

        if (HRStringUtils.isNotEmpty(itemAttach)) {
            Map<String, String> itemAttachMap = SerializationUtils.fromJsonString(itemAttach, Map.class);
            itemId = itemAttachMap.get(uid);

        }

        if (HRStringUtils.isEmpty(itemId)) {
            itemId = (String) this.getPageCache().get("currItemId");
        }
        return itemId;
    }

    /**
     * A removal always targets the current item's row: its attachment list is rebuilt, maps with
     * the removed uid are dropped, the field is refilled and the panel is redrawn from the row.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);

        this.getView().updateView("attachmentpanel");

        String itemId = (String) this.getPageCache().get("currItemId");

        //按照 带入的id查找entry行数据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");

        DynamicObject selfRow = entryEntity.stream().filter(row -> HRStringUtils.equals(row.getString("abilityitem.id"), itemId)).findFirst().orElse(null);

        //查询不到则直接跳过不附值
        if (selfRow == null) {
            return;
        }

        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");


        String pkId = this.getModel().getDataEntity().getString("id");
        List<Map<String, Object>> attachmentData = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield, getView().getEntityId(), pkId);

        //剔除已经删除的附件
        Map<String, Object> map = (Map<String, Object>) evt.getUrls()[0];

        String uid = (String) map.get("uid");

        // Every map whose uid equals the removed one is dropped, so duplicates of that upload go
        // too.
        attachmentData.removeIf(row -> HRStringUtils.equals(MapUtils.getString(row, "uid"), uid));


        //将面板所有数据填充到自评能力行上
        List<DynamicObject> attachIds = AttachmentUtils.panelDataToFieldEntry(this, "caqm_empapplybill", "attachmentfield", attachmentData);


        //填充到右边面板自评能力项行上
        attachmentfield.clear();
        attachIds.forEach(attachId -> {
            attachmentfield.addNew().set("fbasedataid", attachId);
        });

        this.getModel().updateEntryCache(entryEntity);

        showAttachByItem(itemId);

    }

    /**
     * After load, fills the header labels, the submitter, the terminator and the end date. If the
     * level label is missing, the method returns at once and none of the rest is set.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        String applyLevelName = this.getModel().getDataEntity().getString("cerlevel.name");
        Label label = getControl("labelcerlevel");
        if (label == null) {
            return;
        }

        label.setText(applyLevelName);

        String billNo = this.getModel().getDataEntity().getString("billno");
        Label labelBillNo = getControl("labelbillno");
        labelBillNo.setText(billNo);


        //提交人
        String submitterName = this.getModel().getDataEntity().getString("submiter.name");
        String submitterNumber = this.getModel().getDataEntity().getString("submiter.number");
        // Name and number are joined by one space and set without a change event, so the load does
        // not mark the bill as modified.
        CommUtils.setValueNoChangedEvent(this.getView(), "submitter", submitterName + " " + submitterNumber);

        //终止人
        String handlerName = this.getModel().getDataEntity().getString("terminater.name");


        String handlerNumber = this.getModel().getDataEntity().getString("terminater.number");
        CommUtils.setValueNoChangedEvent(this.getView(), "terminatelabel", handlerName + " " + handlerNumber);
        // 认证完成取修改时间 认证终止取终止时间 作为结束时间
        String cerStatus = this.getModel().getDataEntity().getString("cerstatus");
        // A finished certification uses modifytime as its end date, a terminated one uses
        // terminatetime, and any other status leaves enddate unset.
        if (HRStringUtils.equals(cerStatus, CerStatusEnum.CER_DONE.getNumber())) {
            CommUtils.setValueNoChangedEvent(this.getView(), "enddate", this.getModel().getValue("modifytime"));
        } else if (HRStringUtils.equals(cerStatus, CerStatusEnum.CER_TERMINATE.getNumber())) {
            CommUtils.setValueNoChangedEvent(this.getView(), "enddate", this.getModel().getValue("terminatetime"));
        }


    }
}
