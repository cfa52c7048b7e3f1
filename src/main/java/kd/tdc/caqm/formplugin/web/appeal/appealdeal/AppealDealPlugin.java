package kd.tdc.caqm.formplugin.web.appeal.appealdeal;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealCommStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealDealStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoResultEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;

public class AppealDealPlugin extends HRDataBaseEdit implements RowClickEventListener, EntryGridBindDataListener {

    private static final Log logger = LogFactory.getLog(AppealDealPlugin.class);

    /**
     * Service handles are fetched from ServiceFactory when the plugin instance is created; the
     * fields declared static are fetched once and shared by every instance of this plugin.
     */
    private final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);

    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);

    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);

    private final ExamineApplicationService EXAMINE_SERVICE = ServiceFactory.getService(ExamineApplicationService.class);

    private final AppealExamApplicationService APPEALEXAMINE_SERVICE = ServiceFactory
        .getService((AppealExamApplicationService.class));

    private final ResoApplicationService RESOLUTE_SERVICE = ServiceFactory.getService(ResoApplicationService.class);

    private final AppealResoApplicationService APPEALRESO_SERVICE = ServiceFactory
        .getService(AppealResoApplicationService.class);

    private final AppealCommApplicationService APPEALCOMM_SERVICE = ServiceFactory
        .getService(AppealCommApplicationService.class);

    private final ActvGenerateExtService ACTV_EXTSERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    private static final MessageService MESSAGE_SERVICE = ServiceFactory.getService(MessageService.class);

    private final EmpAppealApplicationService EMPAPPEAL_SERVICE = ServiceFactory
        .getService(EmpAppealApplicationService.class);

    private static final MsgMaintainApplicationService MSG_SERVICE = ServiceFactory
        .getService(MsgMaintainApplicationService.class);

    private final ArrangeApplicationService ARRANGE_SERVICE = ServiceFactory.getService(ArrangeApplicationService.class);

    private final AppealDealApplicationService APPDEAL_SERVICE = ServiceFactory
        .getService(AppealDealApplicationService.class);

    private static final AppealArrangeApplicationService APPEAL_ARRANGE_SERVICE = ServiceFactory
        .getService(AppealArrangeApplicationService.class);

    /**
     * Field keys of the communication entry grid "entryentity". The same strings are the map keys
     * of the rows built in constructCommResultInfo and stored under COMMENTRY, so renaming one
     * requires renaming the other for recovery to refill the grid.
     */
    private static final String ENTRY_COMMSTATUS = "commstatus";

    private static final String ENTRY_COMMHANDLER = "commer";

    private static final String ENTRY_COMMNUM = "commernum";

    private static final String ENTRY_COMMSUGG = "appealsugg";

    private static final String ENTRY_COMMFEEDBACK = "commfeedback";

    /**
     * Besides naming the hidden id column, this key is also used as the page-cache key that
     * carries the chosen communication bill id from beforeDoOperation to confirmCallBack.
     */
    private static final String ENTRY_COMMID = "commid";

    /**
     * Operation keys that also serve as button keys and as close-callback action ids of their
     * dialogs; each one has a paired "_do" operation that closedCallBack invokes once the dialog
     * returns.
     */
    private static final String BTN_CANAPPEAL = "canappeal";

    private static final String BTN_COMMARR = "commarrange";

    private static final String BTN_REFUSEAPPEAL = "refuseappeal";

    /**
     * Entry keys of the history review, current appeal review and original application review
     * grids; the current and original entries are the ones refilled from the page cache.
     */
    private static final String ENTRY_HISENTRY = "hisexamentry";

    private static final String ENTRY_CURRENTRY = "currexamentry";

    private static final String ENTRY_APPLYENTRY = "examentry";

    /**
     * Operation key of the per-row cancel action; hiddenOperation hides the operate item with this
     * same key on rows that may not be cancelled.
     */
    private static final String ENTRY_CANCELOP = "cancelcomm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid may be absent from some layouts, so the row-click listener is attached only
        // when the control is found.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (!HRObjectUtils.isEmpty(entryGrid)) {
            entryGrid.addRowClickListener(this);
        }
    }

    /**
     * Columns written into the original review entry by setApplyExamInfo and recovery; each entry
     * is read as a key from the row maps built in setApplyExamInfo.
     */
    private static final String[] APPLYFIELD =
        {"examinestatus", "examinename", "exernum", "cergroup", "examineresult", "examineopinion", "examineid"};

    /**
     * Page-cache key for the Base64 snapshot of the original review rows.
     */
    private static final String APPLYEXAM = "CACHEAPPLY";

    /**
     * Columns of the current appeal review entry, matching the map keys set in setCurrExamInfo.
     */
    private static final String[] CURRFIELD =
        {"currexamstatus", "currexamname", "currexamernum", "currcergrp", "currexamresult", "currexamopinion",
            "currexamineid"};

    /**
     * Page-cache key for the Base64 snapshot of the current appeal review rows.
     */
    private static final String CURREXAM = "CACHECURR";

    /**
     * Page-cache key for the Base64 snapshot of the communication rows; confirmCallBack rewrites
     * it after a row is cancelled.
     */
    private static final String COMMENTRY = "COMMENTRY";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = (BillShowParameter)e.getSource();
        // A caller can open the form with the custom parameter "formPkId"; when it is non-empty it
        // becomes the bill primary key, so that record is loaded instead of the default.
        String pkId = (String)billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }

    }

    /**
     * 设置评审单据状态、单据时间、评审结果、评审意见
     **/
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 面板不可见，再设置为true
        getView().setVisible(false, "apelagainpanel", "commresultpanel");
        showBillStatusAndTime();
        showExaminePanel();
        constructCommResultInfo();
        // hiddenOperation runs after constructCommResultInfo so that it iterates the communication
        // rows just written to the grid.
        hiddenOperation();

        // 根据处理状态控制安排沟通、受理、不受理按钮的显示
        if (AppealDealStatusEnum.SUBMIT_NO.getNumber().equals(this.getModel().getDataEntity().get("dealstatus"))) {
            getView().setVisible(true, BTN_COMMARR, BTN_CANAPPEAL, BTN_REFUSEAPPEAL);
        } else {
            getView().setVisible(false, BTN_COMMARR, BTN_CANAPPEAL, BTN_REFUSEAPPEAL);
        }
        // A terminated appeal overrides the previous check and always hides the buttons, even when
        // the deal status is still SUBMIT_NO.
        if (EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber().equals(getModel().getDataEntity().get("appealstatus"))) {
            getView().setVisible(false, BTN_COMMARR, BTN_CANAPPEAL, BTN_REFUSEAPPEAL);
        }
        // Clears the change flag raised by the values set in code above, so the form is not
        // treated as edited by the user.
        this.getModel().setDataChanged(false);

        // 设置原申报评审分录颜色
        DynamicObjectCollection applyEntryEntity =
            this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_APPLYENTRY);
        if (HRCollUtil.isNotEmpty(applyEntryEntity)) {
            CerApplyFormService.changeEntryEntityColor(this, applyEntryEntity, ENTRY_APPLYENTRY, "10", "examineresult", "#1ba854");
            CerApplyFormService.changeEntryEntityColor(this, applyEntryEntity, ENTRY_APPLYENTRY, "20", "examineresult", "#FB2323");
        }
        // 设置当前评审分录颜色
        DynamicObjectCollection currExamEntryEntity =
            this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_CURRENTRY);
        if (HRCollUtil.isNotEmpty(currExamEntryEntity)) {
            CerApplyFormService.changeEntryEntityColor(this, currExamEntryEntity, ENTRY_CURRENTRY, "10", "currexamresult", "#1ba854");
            CerApplyFormService.changeEntryEntityColor(this, currExamEntryEntity, ENTRY_CURRENTRY, "20", "currexamresult", "#FB2323");
        }
        // 设置历史评审分录颜色
        DynamicObjectCollection examDetailEntity =
            this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_HISENTRY);
        if (HRCollUtil.isNotEmpty(examDetailEntity)) {
            CerApplyFormService.changeEntryEntityColor(this, examDetailEntity, ENTRY_HISENTRY, "10", "hisexamresult", "#1ba854");
            CerApplyFormService.changeEntryEntityColor(this, examDetailEntity, ENTRY_HISENTRY, "20", "hisexamresult", "#FB2323");
        }
    }

    private void showExaminePanel() {
        // Without a linked application bill nothing can be queried, so every review and resolution
        // panel keeps its earlier visibility.
        if (null == this.getModel().getDataEntity().get("cerapply")) {
            return;
        }
        long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        // 原申报安排信息
        DynamicObject[] applyExamArrs = EXAMINE_SERVICE.queryByApplyIds(
            "id, cerapply,examinestatus, handler.name, handler.number, examineresult, "
                + "examineopinion, examschedule.cergroup",
            applyId);

        // 原申报安排评审组信息
        Boolean judgesEval = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);

        // The original review entry is shown only when the application's arrangement uses judge
        // evaluation and at least one review bill exists; otherwise it is hidden.
        if (judgesEval && ArrayUtils.isNotEmpty(applyExamArrs)) {
            setApplyExamInfo(applyExamArrs);
        } else {
            // 无评审组或无评审安排时不显示原申报评审安排分录
            getView().setVisible(false, ENTRY_APPLYENTRY);
        }

        // The original resolution is loaded regardless of whether review rows were shown, and
        // hides its own panel when no resolution exists.
        setApplyResoInfo();

        // The appeal review panel is hidden first and re-shown either below, when appeal review
        // rows exist, or by setAppealResoInfo, when an appeal resolution exists.
        getView().setVisible(false, "appelexampanel");
        // 存在申诉复核评审组则显示初始化当前评审结果
        Boolean appealJudgesEval = APPEAL_ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
        // 申诉复核评审安排信息
        DynamicObject[] appealExamArrs = APPEALEXAMINE_SERVICE.queryByAppealId(
            "id, cerapply,appealexamstatus, handler.name, handler.number, appealexamresult, "
                + "appealexamopinion, cerappealarr.cergroup",
            this.getModel().getDataEntity().getLong("id"));
        // 若申诉复核未安排则不显示当前评审分录
        getView().setVisible(appealJudgesEval, ENTRY_CURRENTRY);
        if (appealJudgesEval && ArrayUtils.isNotEmpty(appealExamArrs)) {
            setCurrExamInfo(appealExamArrs);
            getView().setVisible(true, "appelexampanel");
        }

        setAppealResoInfo();

    }

    /**
     * 设置当前评审信息分录
     *
     * @param dynamicObjects 申诉复核评审安排单对象
     */
    private void setCurrExamInfo(DynamicObject[] dynamicObjects) {
        // Builds one row map per appeal review bill; the judge name and number come from
        // ARRANGE_SERVICE.getJudgeInfo with the "APP" scope instead of the handler object itself.
        List<Map<String, Object>> list = new ArrayList<>(16);
        Stream.of(dynamicObjects).forEach(examBill -> {
            DynamicObject bosUserIDym = examBill.getDynamicObject("handler");
            Long applyId = examBill.getLong("cerapply.id");
            Map<String, Object> map = new HashMap<>();
            Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "APP");
            map.put("currexamname", judgeInfoMap.get("name"));
            map.put("currexamernum", judgeInfoMap.get("number"));
            map.put("currexamstatus", examBill.get("appealexamstatus"));
            map.put("currcergrp", examBill.get("cerappealarr.cergroup.id"));
            // While a review still has the EXAMINE_NO status, its result and opinion are shown as
            // empty strings, so an unfinished review never displays a partial answer.
            Object appealexamresult = AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(examBill.get("appealexamstatus"))
                ? "" : examBill.get("appealexamresult");

            Object appealexamopinion =
                AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(examBill.get("appealexamstatus"))
                    ? "" : examBill.get("appealexamopinion");

            map.put("currexamresult", appealexamresult);
            map.put("currexamopinion", appealexamopinion);
            map.put("currexamineid", examBill.get("id"));

            list.add(map);
        });
        // The rows are written to the grid and also snapshotted to the page cache, which recovery
        // later reads to rebuild the entry.
        CommonUtils.setDataForEntry(getView(), "currexamentry", CURRFIELD, list);
        getPageCache().put(CURREXAM, SerializationUtils.serializeToBase64(list));
    }

    /**
     * 设置资格申诉复核结果
     */
    private void setAppealResoInfo() {
        // 申诉复核评审结果信息
        DynamicObject appResoBill = APPEALRESO_SERVICE.queryResoByAppealId(
            "id,cerapply,appealresoresult,opinion,handler,appealresostatus,itemresoentry",
            this.getModel().getDataEntity().getLong("id"));
        // Only an existing appeal resolution fills the current result fields and makes the appeal
        // review panel visible; with none, they stay as bound.
        if (appResoBill != null) {
            getView().setVisible(true, "appelexampanel");
            DynamicObject bosUserIDym = appResoBill.getDynamicObject("handler");
            Long applyId = appResoBill.getLong("cerapply.id");
            Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "APP");
            // The displayed resolver is built from the judge name and judge number with a single
            // space between them.
            this.getModel().getDataEntity().set("currresoer", CommUtils
                .appendStr(judgeInfoMap.get("name"), " ", judgeInfoMap.get("number")));
            this.getModel().getDataEntity().set("currappealresult", appResoBill.get("appealresoresult"));
            this.getModel().getDataEntity().set("curropinion", appResoBill.get("opinion"));

            // The same resolver text, result, opinion, the "APP" scope and the resolution id are
            // packed into parameters for the embedded result form.
            Map<String, Object> customParams = FORM_SERVICE.buildNeedShowResoInfo(appResoBill.getString("appealresoresult"),
                CommUtils
                    .appendStr(judgeInfoMap.get("name"), " ", judgeInfoMap.get("number")),
                appResoBill.getString("opinion"), "APP", appResoBill.getLong("id"));

            // 判断是否隐藏确认结果标签
            boolean visible = APPEALRESO_SERVICE.getAppResoDetailLabelVisible(appResoBill);
            // When the service reports that the confirmation label should not be visible,
            // "hideLabel" set to "1" is added to the parameters.
            if (!visible) {
                customParams.put("hideLabel", "1");
            }

            // The result form is placed into the "showcurrresoinfo" container.
            FORM_SERVICE.showResoInfo(getView(), "caqm_showresoinfo", "showcurrresoinfo", customParams);
        }
    }

    /** 设置申报评审信息 **/
    private void setApplyExamInfo(DynamicObject[] dynamicObjects) {
        // One row per original review bill, with judge details resolved through the "CM" scope;
        // unlike the current review rows, result and opinion are copied whatever the status.
        List<Map<String, Object>> list = new ArrayList<>(16);
        Stream.of(dynamicObjects).forEach(examBill -> {
            Map<String, Object> map = new HashMap<>();
            DynamicObject bosUserIDym = examBill.getDynamicObject("handler");
            Long applyId = examBill.getLong("cerapply.id");
            Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "CM");
            map.put("examinename", judgeInfoMap.get("name"));
            map.put("exernum", judgeInfoMap.get("number"));
            map.put("examinestatus", examBill.get("examinestatus"));
            map.put("cergroup", examBill.get("examschedule.cergroup.id"));
            map.put("examineresult", examBill.get("examineresult"));
            map.put("examineopinion", examBill.get("examineopinion"));
            map.put("examineid", examBill.get("id"));
            list.add(map);
        });
        // Written to the grid and snapshotted under APPLYEXAM for recovery.
        CommonUtils.setDataForEntry(getView(), ENTRY_APPLYENTRY, APPLYFIELD, list);
        getPageCache().put(APPLYEXAM, SerializationUtils.serializeToBase64(list));
    }

    /** 设置资格申报评审结果 **/
    private void setApplyResoInfo() {
        // 原证件申报评审结果信息
        DynamicObject cerResoBill = RESOLUTE_SERVICE.queryByApplyIds(
            "id,cerapply,resoresult,opinion,handler,resostatus,itemresoentry",
            this.getModel().getDataEntity().getLong("cerapply.id"));
        // No original resolution means the whole original review panel is hidden and no result
        // fields or embedded form are set.
        if (cerResoBill == null) {
            getView().setVisible(false, "cerexaminepanel");
            return;
        }
        DynamicObject bosUserIDym = cerResoBill.getDynamicObject("handler");
        Long applyId = cerResoBill.getLong("cerapply.id");
        Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "CM");
        // 设置申报评审结果负责人及意见
        this.getModel().getDataEntity().set("resoopinion", cerResoBill.get("opinion"));
        // The resolver text joins the judge name and number with a space, as for the appeal
        // resolution.
        this.getModel().getDataEntity().set("resoer", CommUtils
            .appendStr(judgeInfoMap.get("name"), " ", judgeInfoMap.get("number")));
        this.getModel().getDataEntity().set("cerresult", cerResoBill.get("resoresult"));

        // Parameters for the embedded result form, with the "CM" scope and the original resolution
        // id.
        Map<String, Object> customParams = FORM_SERVICE.buildNeedShowResoInfo(cerResoBill.getString("resoresult"), CommUtils
                .appendStr(judgeInfoMap.get("name"), " ", judgeInfoMap.get("number")),
            cerResoBill.getString("opinion"), "CM", cerResoBill.getLong("id"));

        // 判断是否隐藏确认结果标签
        boolean visible = RESOLUTE_SERVICE.getResoDetailLabelVisible(cerResoBill);
        // Adds "hideLabel" as "1" when the resolution service says the confirmation label should
        // be hidden.
        if (!visible) {
            customParams.put("hideLabel", "1");
        }
        // The original result form goes into the "showresoinfo" container.
        FORM_SERVICE.showResoInfo(getView(), "caqm_showresoinfo", "showresoinfo", customParams);
    }

    private void recovery() {
        // Each entry is rebuilt only when its snapshot key holds a non-empty value, so entries
        // never filled on bind are left untouched; the history entry has no snapshot and is not
        // restored.
        if (!HRStringUtils.isEmpty(this.getPageCache().get(CURREXAM))) {
            List<Map<String, Object>> list =
                (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CURREXAM));
            CommonUtils.setDataForEntry(this.getView(), ENTRY_CURRENTRY, CURRFIELD, list);
        }

        if (!HRStringUtils.isEmpty(this.getPageCache().get(APPLYEXAM))) {
            List<Map<String, Object>> list =
                (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get(APPLYEXAM));
            CommonUtils.setDataForEntry(this.getView(), ENTRY_APPLYENTRY, APPLYFIELD, list);
        }

        if (!HRStringUtils.isEmpty(this.getPageCache().get(COMMENTRY))) {
            List<Map<String, Object>> list =
                (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get(COMMENTRY));
            logger.info("recovery 沟通分录面板数据：{0}", list.toString());
            // The column list here must stay identical to the one used in constructCommResultInfo,
            // since both write the same cached rows into "entryentity".
            CommonUtils.setDataForEntry(this.getView(), "entryentity",
                new String[] {ENTRY_COMMSTATUS, ENTRY_COMMSUGG, ENTRY_COMMFEEDBACK, ENTRY_COMMHANDLER, ENTRY_COMMNUM,
                    ENTRY_COMMID},
                list);
        }
    }

    /** 设置证件头 **/
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        // An id of 0 means no application is linked; the method logs and returns before any header
        // card is built.
        if (applyId == 0) {
            logger.info(MessageFormat.format("CerExaminePlugin afterBindData is fail, applyId is {0}", applyId));
            return;
        }
        // 查询证件申报单
        DynamicObject applyBill = APPLY_SERVICE.queryApplyById("id,person,person.id,employee,cerresult", applyId);
        // The loaded application object's id is overwritten with this appeal bill's id before it
        // is handed to the header cards; the change is made only in memory.
        applyBill.set("id", this.getModel().getDataEntity().getLong("id"));
        // 设置证件头
        showHeadInfo(applyBill);

        // 判断单据状态
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // When billstatus equals "A", the three editable result containers are shown and their
        // read-only counterparts hidden; every other status shows the read-only ones instead.
        if (HRStringUtils.equals(billStatus, "A")) {
            getView().setVisible(true, "editresoinfo");
            getView().setVisible(false, "showresoinfo");
            getView().setVisible(true, "editcurrresoinfo");
            getView().setVisible(false, "showcurrresoinfo");
            getView().setVisible(true, "edithisresoinfo");
            getView().setVisible(false, "showhisresoinfo");
        } else {
            getView().setVisible(false, "editresoinfo");
            getView().setVisible(true, "showresoinfo");

            getView().setVisible(false, "editcurrresoinfo");
            getView().setVisible(true, "showcurrresoinfo");

            getView().setVisible(false, "edithisresoinfo");
            getView().setVisible(true, "showhisresoinfo");
        }
    }

    /** 操作执行前校验 **/
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate button = (FormOperate)source;
            String operateKey = button.getOperateKey();
            if (HRStringUtils.equals(operateKey, BTN_CANAPPEAL)) {
                // Accepting requires both a workflow definition for "caqm_appealdealbill" and at
                // least one enabled process for "canappeal_do" on this bill; missing either shows
                // an error and cancels the operation.
                if (!WorkflowServiceHelper.existProcDefByEntityNumber("caqm_appealdealbill")
                    || CollectionUtils
                        .isEmpty(WorkflowServiceHelper.getEnabledProcesses(this.getModel().getDataEntity(), "canappeal_do"))) {
                    this.getView()
                        .showErrorNotification(
                            ResManager.loadKDString("未能匹配到已有的认证工作流，请先完成相关流程配置。", "CerApplyPlugin_4",
                                "tdc-caqm-formplugin", new Object[] {}));
                    args.setCancel(true);
                    return;
                }
            }
            // 判断安排沟通人、受理、不受理操作是否可以操作
            if (HRStringUtils.equals(operateKey, BTN_CANAPPEAL) || HRStringUtils.equals(operateKey, BTN_COMMARR)
                || HRStringUtils.equals(operateKey, BTN_REFUSEAPPEAL)) {
                // The deal status is re-read from storage rather than taken from the form, so a
                // change made elsewhere since the page opened cancels the operation with a reopen
                // prompt, as does a deleted bill.
                DynamicObject appealApplyDy = EMPAPPEAL_SERVICE.queryOneById("id,dealstatus",
                    this.getModel().getDataEntity().getLong("id"));
                if (appealApplyDy == null
                    || !AppealDealStatusEnum.SUBMIT_NO.getNumber().equals(appealApplyDy.getString("dealstatus"))) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "CerApplyPlugin_7", "tdc-caqm-formplugin", new Object[] {}));
                    args.setCancel(true);
                    return;
                }
            }
            if (HRStringUtils.equals(operateKey, BTN_COMMARR)) {
                // At most 10 communication bills may exist: with 10 already arranged the tip
                // reports 10 and cancels, while 9 still lets the dialog open.
                DynamicObject[] appealApplyDy = APPEALCOMM_SERVICE.queryCommByAppealId("id", this.getModel().getDataEntity().getLong("id"));
                if (!ArrayUtils.isEmpty(appealApplyDy) && appealApplyDy.length >= 10) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("当前已安排 {0} 人，最多可安排10人进行沟通。", "AppealDealCommDialogPlugin_2",
                                            "tdc-caqm-formplugin", new Object[] {appealApplyDy.length}));
                    args.setCancel(true);
                    return;
                }
            }
            if (HRStringUtils.equals(operateKey, ENTRY_CANCELOP)) {
                // 判断沟通提交状态生效时才可以进行操作
                Integer selectRow = getModel().getEntryCurrentRowIndex("entryentity");
                // The bill id is read from the row that is currently selected in the communication
                // grid.
                DynamicObject dynamicObject = (DynamicObject)getModel().getEntryEntity("entryentity").get(selectRow);
                Long commId = dynamicObject.getLong(ENTRY_COMMID);
                // Status is re-checked against storage before asking; a refusal already shows its
                // own error notification.
                if (!isAllowedCancelComm(commId)) {
                    return;
                }
                // The confirm box answers asynchronously, so the bill id and row index are parked
                // in the page cache for confirmCallBack to read.
                getView().getPageCache().put(ENTRY_COMMID, commId.toString());
                getView().getPageCache().put("cancelrowno", selectRow.toString());
                String name = dynamicObject.getString(ENTRY_COMMHANDLER);
                String message = ResManager.loadKDString("确定撤回“{0}”的申诉沟通流程吗？",
                    "CerApplyPlugin_9", "tdc-caqm-formplugin", new Object[] {name});
                getView().showConfirm(message, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("appealdealcancelflag", this));
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After a successful arrange operation, the dialog is fed three lists: the direct
        // superior, the organisation head, and the people already arranged, with the first two
        // empty if already arranged.
        if (afterDoOperationEventArgs.getOperateKey().equals(BTN_COMMARR)
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 安排沟通，弹出人员选择框
            DynamicObject[] commArrays =
                APPEALCOMM_SERVICE.queryCommByAppealId("id,handler,commstatus,employee,person",
                    this.getModel().getDataEntity().getLong("id"));
            List<Map<String, Object>> supList = getDirextSuper(commArrays);
            List<Map<String, Object>> orgChargerList = getChargeOrg(commArrays);
            // 只需要人员关联信息
            List<Map<String, Object>> commList = getHasCommer(commArrays);
            showDialog("caqm_commdialog", supList, orgChargerList, commList, BTN_COMMARR);
        }

        // Accept and refuse dialogs receive no person lists; only the appellant name and the
        // close-callback id matter to them.
        if (afterDoOperationEventArgs.getOperateKey().equals(BTN_CANAPPEAL)
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 受理，弹出弹窗
            showDialog("caqm_acceptdeal", null, null, null, BTN_CANAPPEAL);

        }

        if (afterDoOperationEventArgs.getOperateKey().equals(BTN_REFUSEAPPEAL)
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 不受理，弹出弹窗
            showDialog("caqm_rejectdeal", null, null, null, BTN_REFUSEAPPEAL);

        }

        // A successful accept sends the "caqm_candeal" template message to the appellant and
        // refreshes; the cached entries are restored whether or not the operation succeeded.
        if (afterDoOperationEventArgs.getOperateKey().equals("canappeal_do")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                MESSAGE_SERVICE.sendTemplateMessageWithPersonId(this.getModel().getDataEntity().getLong("id"),
                    this.getModel().getDataEntity().getLong("person.id"), "caqm_cerappealbill", "caqm_candeal");
                // 刷新页面
                this.getView().invokeOperation("refresh");
            }
            // 恢复页面缓存中的分录数据
            recovery();
        }

        if (afterDoOperationEventArgs.getOperateKey().equals("refuseappeal_do")) {
            // A successful refuse first ends any running workflow task (instance id 0 means none),
            // then runs "terminate_flow" on the appeal bill and sends the "caqm_cantdeal" message
            // before refreshing.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // 终止流程
                long instanceid = this.getModel().getDataEntity().getLong("instanceid");
                if (instanceid != 0) {
                    ACTV_EXTSERVICE.terminateTask(instanceid);
                }
                OperationServiceHelper.executeOperate("terminate_flow", "caqm_cerappealbill",
                    new Object[] {this.getModel().getDataEntity().getPkValue()}, null);

                MESSAGE_SERVICE.sendTemplateMessageWithPersonId(this.getModel().getDataEntity().getLong("id"),
                    this.getModel().getDataEntity().getLong("person.id"), "caqm_cerappealbill", "caqm_cantdeal");
                // 刷新页面
                this.getView().invokeOperation("refresh");
            }
            // 恢复页面缓存中的分录数据
            recovery();
        }

        // After arranging communications the page refreshes on success, and the cached entries are
        // restored in either case.
        if (afterDoOperationEventArgs.getOperateKey().equals("commarrange_do")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
            // 恢复页面缓存中的分录数据
            recovery();
        }

        // Each view operation opens the review detail of the currently selected row of its own
        // entry, using that entry's id column.
        if (afterDoOperationEventArgs.getOperateKey().equals("watchexam")
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 查看原申报单评审结果
            showExamineForm(ENTRY_APPLYENTRY, "examineid");
        }

        if (afterDoOperationEventArgs.getOperateKey().equals("watchcurrexam")
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 查看当前申诉评审结果
            showExamineForm(ENTRY_CURRENTRY, "currexamineid");
        }

        if (afterDoOperationEventArgs.getOperateKey().equals("watchhisexam")
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 查看历史评审结果
            showExamineForm(ENTRY_HISENTRY, "hisexamineid");
        }
        // After every operation, a bill that already has an id gets its "caqm_cerappealbill"
        // attachment panel copied into this form's attachment panel.
        DynamicObject cerappealData = this.getModel().getDataEntity();
        Long pkId = cerappealData.getLong("id");
        if (0 != pkId && null != pkId) {
            new AttachmentUtils().panelDataToOtherPanel(this, "caqm_cerappealbill", cerappealData.get("id"),
                "attachmentpanel", "attachmentpanel");
        }
    }

    /**
     * 获取直接上级 并需排除已安排人 即不提示直接上级
     *
     * @return 直接上级信息，已安排或不存在时为空列表
     */
    private List<Map<String, Object>> getDirextSuper(DynamicObject[] commArrays) {
        // The superior is looked up through the appellant's primary department; a person without
        // one yields an empty list.
        long personId = this.getModel().getDataEntity().getLong("cerapply.person.id");
        String deptId = HRPI_SERVICE.getPrimaryEmposorgrels(personId);
        logger.info("deptId ===="+deptId);
        if (HRStringUtils.isEmpty(deptId)) {
            return new ArrayList<>();
        }
        // The service result is keyed by department id, so the list for this department is taken
        // out by the same id.
        Map<Long, List<Map<String, Object>>> dirextSuperList =
            HRPI_SERVICE.getDirectSuperiorByDepempId(Long.parseLong(deptId));
        List<Map<String, Object>> supList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(dirextSuperList)) {
            dirextSuperList.get(Long.parseLong(deptId)).stream().forEach((paramsMap) -> {
                Map<String, Object> map = new HashMap<>();
                map.put("name", paramsMap.get("superior.name"));
                map.put("number", paramsMap.get("superior.number"));
                map.put("headsculpture", paramsMap.get("superior.headsculpture"));
                map.put("person", paramsMap.get("person.id"));
                supList.add(map);
            });
        }
        logger.info("appeal deal supdirect ============== " + dirextSuperList);
        logger.info("appeal deal supdirect ============== " + supList);
        // 是否已经安排过该直接上级为沟通人
        if (CollectionUtils.isEmpty(supList)) {
            return new ArrayList<>();
        }
        // Only the first superior is checked against existing arrangements, after being mapped
        // from person id to user id.
        Map<String, Object> supMap = supList.get(0);
        if (CollectionUtils.isEmpty(supMap)) {
            return new ArrayList<>();
        }
        // 根据直接上级信息找到对应的bos用户信息
        Map<String, List<Long>> idMaps = new HashMap<>(8);
        List<Long> idList = new ArrayList<>(8);
        idList.add(Long.valueOf(String.valueOf(supMap.get("person"))));
        idMaps.put("person", idList);
        List<Long> users = HRPI_SERVICE.getUserIdByPersonInfo(idMaps);
        logger.info("appeal SUP deal users ============== "+users);
        if (CollectionUtils.isEmpty(users)) {
            return new ArrayList<>();
        }
        // 已有人员则返回空列表，不选择
        long count = Arrays.stream(commArrays).filter(commDy -> commDy.getLong("handler.id") == users.get(0)).count();
        if (count != 0) {
            return new ArrayList<>();
        }
        return supList;
    }

    /**
     * 获取组织负责人 如果已经安排则不弹出提示
     *
     * @return 组织负责人信息，已安排或不存在时为空列表
     */
    private List<Map<String, Object>> getChargeOrg(DynamicObject[] commArrays) {
        List<Map<String, Object>> mainChargrInfo = new ArrayList<>();
        // The organisation heads come from the appeal bill's organisation, not from the
        // appellant's department.
        List<Map<String, Object>> orgChargerList =
            HRPI_SERVICE.getMainChargeInfoByOrg(this.getModel().getDataEntity().getLong("org.id"));
        if (!CollectionUtils.isEmpty(orgChargerList)) {
            // Trimmed copies holding only name, number, picture and person are built so that the
            // first head's person id can be read.
            orgChargerList.stream().forEach((paramsMap) -> {
                Map<String, Object> map = new HashMap<>();
                map.put("name", paramsMap.get("name"));
                map.put("number", paramsMap.get("number"));
                map.put("headsculpture", paramsMap.get("headsculpture"));
                map.put("person", paramsMap.get("person"));
                mainChargrInfo.add(map);
            });
        }
        logger.info("appeal deal charger ============== " + orgChargerList);
        // 已有人员则返回空列表，不选择
        if (CollectionUtils.isEmpty(mainChargrInfo)) {
            return new ArrayList<>();
        }
        // Like the superior check, only the first head is mapped to a user id and compared with
        // the handlers of existing bills.
        Map<String, Object> charMap = mainChargrInfo.get(0);
        if (CollectionUtils.isEmpty(charMap)) {
            return new ArrayList<>();
        }
        Map<String, List<Long>> idMaps = new HashMap<>(8);
        List<Long> idList = new ArrayList<>(8);
        idList.add(Long.valueOf(String.valueOf(charMap.get("person"))));
        idMaps.put("person", idList);
        List<Long> users = HRPI_SERVICE.getUserIdByPersonInfo(idMaps);
        logger.info("appeal CHARGER deal users ==============" + users);
        if (CollectionUtils.isEmpty(users)) {
            return new ArrayList<>();
        }
        long count = Arrays.stream(commArrays).filter(commDy -> commDy.getLong("handler.id") == users.get(0)).count();
        if (count != 0) {
            return new ArrayList<>();
        }
        // The service's own list is returned, not the trimmed copies, whenever that first head is
        // not yet arranged.
        return orgChargerList;
    }

    /**
     * 获取沟通人员列表
     *
     * @param commArrays 申诉沟通单
     * @return 沟通人员信息
     */
    private List<Map<String, Object>> getHasCommer(DynamicObject[] commArrays) {
        List<Map<String, Object>> commList =new ArrayList<>(16);
        // Each existing bill contributes its employee id, the linked person id and the person
        // name, which the dialog receives as already-arranged people.
        for (DynamicObject commBill : commArrays) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("person", commBill.getLong("employee.id"));
            map.put("personbak", commBill.getLong("employee.person.id"));
            map.put("personName", commBill.getString("employee.person.name"));
            commList.add(map);
        }
        return commList;
    }

    private void showExamineForm(String entryName, String idParm) {
        // The detail id is read from the selected row of the given entry, so the view operation
        // needs a selected row.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        long examineBillId = entryEntity.get(entryCurrentRowIndex).getLong(idParm);
        FormShowParameter formShowParameter = new FormShowParameter();
        // Only the current appeal review entry opens the detail with the appeal tag and its own
        // caption; the original and history entries both use the apply tag.
        if (ENTRY_CURRENTRY.equals(entryName)) {
            formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_appeal");
            formShowParameter.setCaption(ResManager.loadKDString("复核详情", "AppealDealPlugin_1",
                "tdc-caqm-formplugin", new Object[] {}));
        } else {
            formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_apply");
        }
        formShowParameter.setFormId("caqm_arrangedetail");
        formShowParameter.setCustomParam("id", examineBillId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 选择沟通人员弹框
     *
     * @param formId 跳转的表单id
     * @param supList 部门直接上级
     * @param orgChargerList 主管组织
     * @param commHandlerList 已安排的沟通人员
     * @param closeType 弹框关闭事件
     */
    private void showDialog(String formId, List<Map<String, Object>> supList,
        List<Map<String, Object>> orgChargerList, List<Map<String, Object>> commHandlerList, String closeType) {
        // The dialog opens modally in edit status, carrying the appellant name and the candidate
        // lists; closeType becomes the action id that closedCallBack dispatches on.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("appealer", this.getModel().getDataEntity().getString("person.name"));
        formShowParameter.setCustomParam("sup", supList);
        formShowParameter.setCustomParam("orgCharger", orgChargerList);
        formShowParameter.setCustomParam("commHandler", commHandlerList);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, closeType));
        this.getView().showForm(formShowParameter);

    }

    /** 弹窗关闭后执行对应操作 **/
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
        // Closing a dialog without returned data does nothing.
        if (returnData == null) {
            return;
        }
        if (BTN_COMMARR.equals(actionId) && (boolean)returnData.get("isClose")) {
            OperateOption operateOption = OperateOption.create();
            // The dialog returns the chosen person ids; an empty selection stops here without
            // running the arrange operation.
            List<String> pkIds = (List<String>)returnData.get("personids");
            if (CollectionUtils.isEmpty(pkIds) || pkIds.size() == 0) {
                return;
            }
            // Ids are passed to "commarrange_do" as one comma-joined option value, for example ids
            // "11" and "12" become "11,12".
            String idStr = pkIds.stream().collect(Collectors.joining(","));
            operateOption.setVariableValue("commers", idStr);
            this.getView().invokeOperation("commarrange_do", operateOption);
            // 关闭配置数据改变事件
            this.getModel().setDataChanged(false);
        } else if (BTN_REFUSEAPPEAL.equals(actionId) && (boolean)returnData.get("isClose")) {
            OperateOption operateOption = OperateOption.create();
            // The opinion is passed through String.valueOf, so a missing value arrives at
            // "refuseappeal_do" as the text "null".
            operateOption.setVariableValue("refuseopinion", String.valueOf(returnData.get("refuseopinion")));
            this.getView().invokeOperation("refuseappeal_do", operateOption);
        } else if (BTN_CANAPPEAL.equals(actionId) && (boolean)returnData.get("isClose")) {
            // 受理
            this.getView().invokeOperation("canappeal_do");
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Marks the fields this plugin fills by code as not data-changed before the form closes.
        setPropertyNotShowChangeNotify();
    }

    private void setPropertyNotShowChangeNotify() {
        // Covers the original, history, current review and communication entry columns, plus the
        // appellant and termination-reason fields.
        List<String> propertyNameList = new ArrayList<>(32);
        propertyNameList.add("examinename");
        propertyNameList.add("exernum");
        propertyNameList.add("cergroup");
        propertyNameList.add("examineresult");
        propertyNameList.add("examineopinion");
        propertyNameList.add("examineid");
        propertyNameList.add("operationcolumnap");

        propertyNameList.add("hisexamname");
        propertyNameList.add("hisexamernum");
        propertyNameList.add("hiscergrp");
        propertyNameList.add("hisexamresult");
        propertyNameList.add("hisexamopinion");
        propertyNameList.add("hisexamineid");
        propertyNameList.add("hisexamineid");
        propertyNameList.add("hisexamdetail");

        propertyNameList.add("currexamstatus");
        propertyNameList.add("currexamname");
        propertyNameList.add("currexamernum");
        propertyNameList.add("currcergrp");
        propertyNameList.add("currexamresult");
        propertyNameList.add("currexamopinion");
        propertyNameList.add("currexamineid");
        propertyNameList.add("currexamdetail");

        propertyNameList.add("commstatus");
        propertyNameList.add("appealsugg");
        propertyNameList.add("commfeedback");
        propertyNameList.add("commer");
        propertyNameList.add("commid");

        propertyNameList.add("appealer");

        propertyNameList.add("terreason");

        propertyNameList.add("examinestatus");
        propertyNameList.add("currexamstatus");

        propertyNameList.add("hisexaminestatus");
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), propertyNameList.toArray(new String[0]));
    }

    /**
     * 设置证件头
     */
    private void showHeadInfo(DynamicObject applyBill) {

        // 设置申报单据头
        FORM_SERVICE.showHeadbillCard(getView(), "caqm_appealhead", "caqm_appealdealbill",
            "billinfopaneledit");
        // 设置被评审人信息

        FORM_SERVICE.showPersonInfoCard(getView(), "caqm_certificatebaseinfo", applyBill, "personinfocardedit");

        // 设置所申报单据
        FORM_SERVICE.showCerApplyInfo(getView(), "caqm_cerapplyinfo", "cerapplyinfopaneledit",
            this.buildCerApplyResultName(applyBill));

    }

    private void hiddenOperation() {
        DynamicObjectCollection examineEntry = this.getModel().getEntryEntity("entryentity");
        EntryGrid operateField = this.getControl("entryentity");
        // A row's cancel item is hidden when the bill's deal status is not SUBMIT_NO or the row's
        // communication status is not SUBMIT_NO, so it stays only when both are SUBMIT_NO.
        for (int i = 0; i < examineEntry.size(); i++) {
            if (!AppealDealStatusEnum.SUBMIT_NO.getNumber().equals(this.getModel().getDataEntity().get("dealstatus"))) {
                operateField.hideOperateItems(ENTRY_CANCELOP, i, Lists.newArrayList(ENTRY_CANCELOP));
            }
            if (!AppealCommStatusEnum.SUBMIT_NO.getNumber()
                    .equals(examineEntry.get(i).get(ENTRY_COMMSTATUS))) {
                operateField.hideOperateItems(ENTRY_CANCELOP, i, Lists.newArrayList(ENTRY_CANCELOP));
            }
        }
    }

    private void constructCommResultInfo() {

        // 申诉沟通信息
        DynamicObject[] commArrays = APPEALCOMM_SERVICE.queryCommByAppealId(
            "id,cerapply,handler,commstatus,appealsugg,commfeedback",
            this.getModel().getDataEntity().getLong("id"));
        // With no communication bills the panel stays hidden and no snapshot is written, so
        // recovery skips this entry.
        if (ArrayUtils.isEmpty(commArrays)) {
            return;
        }
        List<Map<String, Object>> list =new ArrayList<>(16);
        // Bills with an empty communication status are left out of the grid and the snapshot.
        Stream.of(commArrays).filter(commDy -> !HRStringUtils.isEmpty(commDy.getString("commstatus"))).forEach(commBill -> {
            Map<String, Object> map = new HashMap<>();
            DynamicObject bosUserIDym = commBill.getDynamicObject("handler");
            // A bill without a handler gets a row with no name or number.
            if (bosUserIDym != null) {
                map.put(ENTRY_COMMHANDLER, bosUserIDym.get("name"));
                map.put(ENTRY_COMMNUM, bosUserIDym.get("number"));
            }
            map.put(ENTRY_COMMSTATUS, commBill.get("commstatus"));
            map.put(ENTRY_COMMSUGG, commBill.get("appealsugg"));
            map.put(ENTRY_COMMFEEDBACK, commBill.get("commfeedback"));
            map.put(ENTRY_COMMID, commBill.get("id"));
            // Suggestion and feedback are blanked while the communication is still SUBMIT_NO or
            // HAS_ABANDON, so only finished communications show their content.
            if (AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(commBill.getString("commstatus")) || AppealCommStatusEnum.HAS_ABANDON.getNumber().equals(commBill.getString("commstatus"))) {
                map.put(ENTRY_COMMSUGG, "");
                map.put(ENTRY_COMMFEEDBACK, "");
            }
            list.add(map);
        });
        CommonUtils.setDataForEntry(getView(), "entryentity",
            new String[] {ENTRY_COMMSTATUS, ENTRY_COMMSUGG, ENTRY_COMMFEEDBACK, ENTRY_COMMHANDLER, ENTRY_COMMNUM,
                ENTRY_COMMID},
            list);
        logger.info("constructCommResultInfo 沟通分录面板数据：{0}" + list.toString());
        // The snapshot is taken after blanking, so restored rows look the same as freshly bound
        // ones.
        getPageCache().put(COMMENTRY, SerializationUtils.serializeToBase64(list));
        // The panel is shown whenever any bill was found, even if every bill was filtered out
        // above.
        getView().setVisible(true, "commresultpanel");
        this.getModel().setDataChanged(false);

    }

    /**
     * 判断当前分录是否允许被取消
     *
     * @param commId 沟通id
     * @return 沟通单仍为未提交状态时为true
     */
    private boolean isAllowedCancelComm(Long commId) {
        // Status is read from storage; both a deleted bill and any status other than SUBMIT_NO
        // produce the same reopen message and a false result.
        DynamicObject commDy = APPEALCOMM_SERVICE.queryOneById("commstatus", commId);
        if (commDy == null) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "CerApplyPlugin_10",
                        "tdc-caqm-formplugin", new Object[] {}));
            return false;
        }
        String commStatus = commDy.getString("commstatus");
        if (AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(commStatus)) {
            return true;
        }
        this.getView().showErrorNotification(
            ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "CerApplyPlugin_10", "tdc-caqm-formplugin", new Object[] {}));
        return false;
    }

    /**
     * 确认框返回值 撤回流程
     *
     * @param event 确认框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        String resultValue = event.getResultValue();
        // Only the OK answer to the cancel prompt acts; the result value is compared with "Yes".
        if ("appealdealcancelflag".equals(callBackId) && "Yes".equals(resultValue)) {
            // The id saved in beforeDoOperation is used, and the status is checked again because
            // time has passed since the prompt appeared.
            Long commId = Long.parseLong(this.getView().getPageCache().get(ENTRY_COMMID));
            if (!isAllowedCancelComm(commId)) {
                return;
            }
            // Pending messages of the communication bill are withdrawn before its row and bill are
            // deleted.
            MSG_SERVICE.dismissingMsg(commId, "caqm_appealcommbill", "caqm_appealcomm");
            // The row index saved with the prompt decides which grid row is removed.
            int selectRowNum = Integer.parseInt(this.getView().getPageCache().get("cancelrowno"));
            AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
            model.deleteEntryRow("entryentity", selectRowNum);
            APPEALCOMM_SERVICE.deleteOneById(commId);
            String commCache = this.getPageCache().get(COMMENTRY);
            if (!HRStringUtils.isEmpty(commCache)) {
                List<Map<String, Object>> commList =
                    (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(commCache);
                // Cached rows are matched by string form of the id, so a cached Long and the
                // parsed id compare equal; for example id 123 removes the row whose commid is 123.
                commList.removeIf(row -> String.valueOf(commId).equals(String.valueOf(row.get(ENTRY_COMMID))));
                this.getPageCache().put(COMMENTRY, SerializationUtils.serializeToBase64(commList));
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Removing the last row also hides the communication panel.
            if (CollectionUtils.isEmpty(entryEntity)) {
                getView().setVisible(false, "commresultpanel");
            }
            getView().showSuccessNotification(
                ResManager.loadKDString("操作成功。", "AppealDealPlugin_0", "tdc-caqm-formplugin", new Object[] {}));
        }

    }

    /**
     * 组装申报证件结果信息
     * 
     * @param applyBill 证件申报
     * @return 申报结果名称
     */
    private String buildCerApplyResultName(DynamicObject applyBill) {
        // 申报评审结果
        if (null != applyBill) {
            // Only the PASS and NO_PASS codes map to a display name; a null bill or any other
            // result value yields an empty string.
            String applyResultResult = applyBill.getString("cerresult");
            if (AppealResoResultEnum.PASS.getNumber().equals(applyResultResult)) {
                return AppealResoResultEnum.PASS.getName();
            } else if (AppealResoResultEnum.NO_PASS.getNumber().equals(applyResultResult)) {
                return AppealResoResultEnum.NO_PASS.getName();
            }
        }
        return "";
    }

    /**
     * 设置显示的单据状态 已申诉、申诉终止 根据状态显示对应时间
     **/
    private void showBillStatusAndTime() {

        // 判断申诉状态
        String appealstatus = this.getModel().getDataEntity().getString("appealstatus");
        // Each appeal status shows exactly one time field; a status other than these three leaves
        // the fields' visibility unchanged.
        if (HRStringUtils.equals(appealstatus, EmpAppealStatusEnum.APPEAL_IN.getNumber())) {
            // 申诉中才有申诉时间
            getView().setVisible(true, "appealtime");
            getView().setVisible(false, "terminatetime", "endtime");
        } else if (HRStringUtils.equals(appealstatus, EmpAppealStatusEnum.APPEAL_DONE.getNumber())) {
            // 已完成显示结束时间
            getView().setVisible(false, "appealtime", "terminatetime");
            getView().setVisible(true, "endtime");
            // A finished appeal shows the bill's modify time as its end time, written through
            // CommUtils.setValueNoChangedEvent.
            CommUtils.setValueNoChangedEvent(getView(), "endtime", getModel().getValue("modifytime"));
        } else if (HRStringUtils.equals(appealstatus, EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber())) {
            getView().setVisible(false, "appealtime", "endtime");
            getView().setVisible(true, "terminatetime");
            // A terminated appeal shows the bill's handle time as its termination time, written
            // the same way.
            CommUtils.setValueNoChangedEvent(getView(), "terminatetime", getModel().getValue("handletime"));
        }
    }

}
