/*
 * Runs the edit form of an employee's certification appeal bill: it links the bill to a
 * certification apply bill, fills the employee's data and the earlier and current review results,
 * and guards the save, submit and withdraw operations. The bill is loaded through
 * loadCustomControlMetas (formPkId) and beforeBindData ("fromsource" and cerapply custom params),
 * which fill person data and the review panels. afterBindData then sets header cards, pictures,
 * entry colours, button visibility, appeal reason and attachments. Choosing another apply bill
 * goes through beforeF7Select and closedCallBack, which reopen the form in place with the chosen
 * id. The page-cache key "fromcando" is written by afterDoOperation and read once by afterBindData
 * on the following refresh.
 */
package kd.tdc.caqm.formplugin.web.appeal.empappeal;

import com.google.common.collect.Lists;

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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.TalentService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealDealStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamResultEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoResultEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerResultEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.appeal.AppealFormService;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * @Description 认证申诉单表单插件
 */
public class EmpAppealPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Written to only when constructPersonInfo finds no talent file for the current user's
     * employee.
     */
    private static final Log logger = LogFactory.getLog(EmpAppealPlugin.class);

    /**
     * 外部接口
     */
    private final HrpiService HRPI_SERVICE = (HrpiService) ServiceFactory.getService(HrpiService.class);
    /**
     * Used in constructPersonInfo to find the talent files of the current user's employee; only
     * the first one returned is used.
     */
    private final TalentService TALENT_SERVICE = (TalentService) ServiceFactory.getService(TalentService.class);

    /**
     * 基础服务
     */
    private final CaqmFormService FORM_SERVICE = (CaqmFormService) ServiceFactory.getService(CaqmFormService.class);

    /**
     * 考核服务
     */
    private final ExamineApplicationService EXAMINE_SERVICE = (ExamineApplicationService) ServiceFactory.getService(ExamineApplicationService.class);

    /**
     * 申诉
     */
    private final EmpAppealApplicationService APPEAL_SERVICE = (EmpAppealApplicationService) ServiceFactory.getService(EmpAppealApplicationService.class);

    /**
     * Loads the appeal-stage examination records by appeal bill id; they fill currexaminfoentry.
     */
    private final AppealExamApplicationService APPEALEXAMINE_SERVICE = (AppealExamApplicationService) ServiceFactory.getService(AppealExamApplicationService.class);

    /**
     * Used by beforeDoOperation to re-read this bill for cancel and to find other appeals on the
     * same apply bill for submit.
     */
    private final EmpAppealApplicationService EMPAPPEAL_SERVICE = (EmpAppealApplicationService) ServiceFactory.getService(EmpAppealApplicationService.class);

    /**
     * Gives the single initial resolution record of an apply bill, read in setApplyResoInfo.
     */
    private final ResoApplicationService RESOLUTE_SERVICE = (ResoApplicationService) ServiceFactory.getService(ResoApplicationService.class);

    /**
     * Serves both the appeal resolution of this bill (setAppealResoInfo) and the handle time shown
     * as process end time (showBillMsgFlex).
     */
    private final AppealResoApplicationService APPEALRESO_SERVICE = (AppealResoApplicationService) ServiceFactory.getService(AppealResoApplicationService.class);

    /**
     * Gives the employee's certification records, whose results decide whether showDefaultPic
     * shows the picture panel.
     */
    private final RecordApplicationService REOCRD_SERVICE = (RecordApplicationService) ServiceFactory.getService(RecordApplicationService.class);

    /**
     * Tells whether judge evaluation applies to an apply bill; when false the examentry panel
     * stays hidden.
     */
    private final ArrangeApplicationService ARRANGE_SERVICE = (ArrangeApplicationService) ServiceFactory.getService(ArrangeApplicationService.class);

    /**
     * Same check for the appeal stage; its answer also sets the visibility of currexaminfoentry.
     */
    private final AppealArrangeApplicationService APPEALARR_SERVICE = (AppealArrangeApplicationService) ServiceFactory.getService(AppealArrangeApplicationService.class);

    /**
     * Entry key passed to setPropertyNotDataChanged together with the other display keys at the
     * end of showExaminePanel.
     */
    private static final String HISEXAMINE_ENTRY = "hisexaminfoentry";

    /**
     * Entry filled by setCurrExamInfo with one row per appeal examination record that has a
     * result.
     */
    private static final String CURREXAMINE_ENTRY = "currexaminfoentry";
    /**
     * 申诉审核结果字段
     */
    private static final String APPEALRESULT = "appealresult";
    /**
     * 申诉审核意见
     */
    private static final String CURROPINION = "curropinion";
    /**
     * 证书申请-筛选结果
     */
    private static final String HISEXAMRESULT = "hisexamresult";
    /**
     * 证书申请-筛选意见
     */
    private static final String HISEXAMINFO = "hisexinfo";
    /**
     * 认定简历评审意见
     */
    private static final String HISRESOINFO = "hisopinion";

    /**
     * 认定简历评审意见
     */
    private static final String RESOOPINION = "resoopinion";
    /**
     * 认定简历评审结果
     */
    private static final String RESORESULT = "resoresult";
    /**
     * 申诉审核结果
     */
    private static final String CURREXAMRESULT = "currexamresult";

    /**
     * Column of currexaminfoentry that receives the appeal examination opinion.
     */
    private static final String CURREXAMINFO = "currexinfo";
    /**
     * 申诉，回显证书申请信息和要素库评估意见
     */
    private static final String CACHE_APPLYEXAMABILITY = "cacheApplyExamine";
    /**
     * 撤销操作key
     */
    private static final String BTN_CANCEL = "cancel";
    /**
     * 操作撤销
     */
    private static final String CANCEL_DO = "cancel_do";

    /**
     * Registers this plugin as the F7 listener of the cerapply field, so beforeF7Select can filter
     * the choices and attach the close callback.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit person = this.getView().getControl("cerapply");
        person.addBeforeF7SelectListener(this);
    }

    /**
     * 按自定义参数中的单据id打开已有单据
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        // The cast assumes the form is opened with a BillShowParameter.
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        // With no formPkId the primary key is left as it is, so the form opens whatever the show
        // parameter already points at.
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);

        // closedCallBack puts "fromsource" and the chosen apply id into the custom params before
        // reopening this form, and this is where they arrive.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        //判断是否从认定申请单过来
        if (formShowParameter.getCustomParam("fromsource") != null) {
            Object applybill = formShowParameter.getCustomParam("cerapply");
            getModel().setValue("cerapply", applybill);
        }
        // Runs after cerapply is set because constructPersonInfo reads person and employee from
        // the apply bill. showExaminePanel also reads cerapply.id.
        this.constructPersonInfo();
        showExaminePanel();
        /* 上面的setValue操作会导致模型有改动*/
        getModel().setDataChanged(false);
    }

    /**
     * afterBindData works on the bound model: it copies standard and level, builds the header,
     * colours passed review rows and toggles the withdraw button. Then it restores the appeal
     * reason and attachments from the appeal already raised on the same apply bill.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // cerapply comes from the saved bill or through "fromsource" in beforeBindData, and may
        // still be empty on a new bill. When set, its standard and level are copied onto the
        // header.
        DynamicObject cerApply = (DynamicObject) getModel().getDataEntity().getDynamicObject("cerapply");
        if (cerApply != null) {
            getModel().setValue("cerstand", cerApply.getLong("cerstand.id"));
            getModel().setValue("cerlevel", cerApply.getLong("cerlevel.id"));
        }
        this.showHeadInfo();
        //证书标准等字段默认显示图片
        this.showDefaultPic();
        // Each examentry row whose examineresult equals the PASS number is painted green
        // (#1ba854); an empty entry is skipped.
        DynamicObjectCollection examentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("examentry");
        if (HRCollUtil.isNotEmpty(examentry))
            CerApplyFormService.changeEntryEntityColor(this, examentry, "examentry", AppealExamResultEnum.PASS.getNumber(), "examineresult", "#1ba854");

        DynamicObjectCollection currexaminfoentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("currexaminfoentry");
        if (HRCollUtil.isNotEmpty(currexaminfoentry))
            CerApplyFormService.changeEntryEntityColor(this, currexaminfoentry, "currexaminfoentry", AppealExamResultEnum.PASS.getNumber(), "currexamresult", "#1ba854");
        // The withdraw button is shown only while the stored appeal status is APPEAL_IN.
        this.getView().setVisible(EmpAppealStatusEnum.APPEAL_IN.getNumber().equals(
                this.getModel().getDataEntity().getString("appealstatus")), BTN_CANCEL);
        // Appeals are looked up only when an apply bill is linked; the first match supplies the
        // reason and attachments below.
        DynamicObject[] dynamicObjects = cerApply == null ? null : APPEAL_SERVICE.queryAppealByApplybillId(
                "id,appealreason", cerApply.getLong("id"));
        if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
            // "yes" means the page is refreshing right after a successful save, submit or
            // cancel_do (see afterDoOperation). In that case the reason typed by the user is not
            // overwritten. The flag is reset to an empty string right after, so it holds for that
            // one refresh.
            String fromcando = getView().getPageCache().get("fromcando");
            String appealStatus = this.getModel().getDataEntity().getString("appealstatus");
            if (EmpAppealStatusEnum.SUBMIT_NO.getNumber()
                    .equals(appealStatus) && !"yes".equals(fromcando)){
                // Only a bill still in SUBMIT_NO status takes over the reason of the first appeal
                // found for the apply bill.
                getModel().setValue("appealreason",
                        dynamicObjects[0].getString("appealreason"));
            }
                getView().getPageCache().put("fromcando", "");
            // Copies the attachments of the first appeal found into this form's attachment panel.
            new AttachmentUtils().panelDataToOtherPanel(this, "caqm_cerappealbill",
                    dynamicObjects[0].getLong("id"), "attachmentpanel", "attachmentpanel");
            }
            // Runs on every bind, also when no apply bill is linked.
            showBillMsgFlex();
    }

    /**
     * 单据信息flex的横线
     */
    private void showBillMsgFlex() {
        // With no status, as on a new bill, the whole bill-info area is hidden and nothing else is
        // done.
        String appealStatus = this.getModel().getDataEntity().getString("appealstatus");
        //新建暂不显示
        if (HRStringUtils.isEmpty(appealStatus)) {
            this.getView().setVisible(false, new String[]{"billmsgflex"});
            return;
        }
        // The area is shown, every info field is hidden, and then only the fields that fit the
        // status are shown again. A status not matched below leaves the area with no info field
        // visible.
        this.getView().setVisible(true, new String[]{"billmsgflex"});
        //单据信息字段都先隐藏
        this.getView().setVisible(false, new String[]{"appealtime", "handler", "handletime",
                "processendtime", "refuseopinion"});
        //已提交状态
        if (EmpAppealStatusEnum.APPEAL_IN.getNumber()
                .equals(appealStatus)) {
            this.getView().setVisible(true, new String[]{"appealtime"});
        }
        //申诉完成状态
        else if (EmpAppealStatusEnum.APPEAL_DONE.getNumber()
                .equals(appealStatus)) {
            // For APPEAL_DONE, the handle time of the first appeal resolution record for the apply
            // bill becomes processendtime. With no record the field stays hidden.
            DynamicObject[] dynamicObjects = APPEALRESO_SERVICE.queryDataByApplyIds("id,handletime",
                    Lists.newArrayList(this.getModel().getDataEntity().getLong("cerapply.id")));
            if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
                this.getModel().setValue("processendtime", dynamicObjects[0].getDate("handletime"));
                this.getView().setVisible(true, new String[]{"processendtime"});
            }
        }
        //处理终止状态
        else if (EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber()
                .equals(appealStatus)) {
            // A terminated appeal shows who handled it, when, and the refusal opinion.
            this.getView().setVisible(true, new String[]{"handler", "handletime", "refuseopinion"});
        }
    }

    /**
     * 证书申请，证书标准等默认为图片
     */
    private void showDefaultPic() {
        // Picture panel and standard fields start hidden and are shown below case by case.
        this.getView().setVisible(Boolean.FALSE, new String[]{"pictureplnel", "cerstand", "cerlevel", "applyresult"});
        //员工是否有认定记录
        DynamicObject[] dynamicObjects = REOCRD_SERVICE.queryRecordByPersonId("id,cerresult",
                this.getModel().getDataEntity().getLong("person.id"));
        // Keeps only the employee's records whose result is CER_NOPASS.
        List<DynamicObject> applyList = Arrays.stream(dynamicObjects)
                .filter(apply -> CerResultEnum.CER_NOPASS.getNumber()
                        .equals(apply.getString("cerresult")))
                .collect(Collectors.toList());
        //认定记录结果不为失败，显示
        if (CollectionUtils.isEmpty(applyList)) {
            // With no failed record, including when the employee has no record at all, the picture
            // panel replaces the title and content flexes.
            this.getView().setVisible(Boolean.TRUE, new String[]{"pictureplnel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"titlepanelflex", "contentpanelflex"});
        }
        // Standard, level and apply result are shown whenever an apply bill is linked, whatever
        // the records say.
        if (getModel().getDataEntity().get("cerapply") != null) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"cerstand", "cerlevel", "applyresult"});
        }
    }

    /**
     * Checks the save, cancel and submit operations before they run; a failing check shows a
     * message and cancels the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate button = (FormOperate) source;
            String operateKey = button.getOperateKey();
            if (HRStringUtils.equals(operateKey, "save")) {
                // A bill cannot be saved without a linked apply bill.
                if (getModel().getDataEntity().get("cerapply") == null) {
                    getView().showTipNotification(ResManager.loadKDString("请按要求填写“认证申请单”。", "EmpAppealPlugin_0", "tdc-caqm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
            if (HRStringUtils.equals(operateKey, BTN_CANCEL)) {
                // Re-reads the stored bill by id so a status change made since the page opened is
                // seen; if no stored bill is found the checks are skipped.
                DynamicObject appealApplyDy = EMPAPPEAL_SERVICE.queryOneById(
                        "id,appealstatus,actvstatus,dealstatus", getModel().getDataEntity().getLong("id"));
                if (appealApplyDy != null) {
                    // Still APPEAL_IN but dealstatus has moved past SUBMIT_NO: the appeal has been
                    // taken up, so it can no longer be withdrawn.
                    if (EmpAppealStatusEnum.APPEAL_IN.getNumber()
                            .equals(appealApplyDy.getString("appealstatus")) &&
                            !AppealDealStatusEnum.SUBMIT_NO.getNumber()
                                    .equals(appealApplyDy.getString("dealstatus"))) {
                        getView().showTipNotification(ResManager.loadKDString(
                                "申诉申请已被受理，不可撤销。", "EmpAppealPlugin_2",
                                "tdc-caqm-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    } else if (!EmpAppealStatusEnum.APPEAL_IN.getNumber()
                            .equals(appealApplyDy.getString("appealstatus"))) {
                        // Any status other than APPEAL_IN means the page is stale; the user must
                        // reopen it.
                        getView().showTipNotification(ResManager.loadKDString(
                                "当前单据状态已发生变更，请重新打开页面。", "EmpAppealPlugin_4",
                                "tdc-caqm-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                // The withdrawal itself is the cancel_do operation that confirmCallBack runs when
                // the user answers this prompt with the BTN_CANCEL callback id.
                getView().showConfirm(ResManager.loadKDString("将终止并撤回认证申诉，确认继续？",
                        "EmpAppealPlugin_3", "tdc-caqm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_CANCEL));
            }
            if (HRStringUtils.equals(operateKey, "submit")) {
                // Submitting needs a workflow process definition for caqm_appealdealbill; without
                // one the submit is cancelled with an error.
                if (! WorkflowServiceHelper
                        .existProcDefByEntityNumber("caqm_appealdealbill")) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "未能匹配到已有的认证工作流，请联系您的HR。",
                            "EmpApplyPlugin_1", "tdc-caqm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Looks up every appeal raised on the same apply bill to stop a second appeal.
                long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
                DynamicObject[] dynamicObjects = EMPAPPEAL_SERVICE.queryAppealByApplybillId(
                        "id,appealstatus", applyId);
                // Counts appeals in APPEAL_IN, APPEAL_DONE or APPEAL_TERMINATE; bills in SUBMIT_NO
                // are not counted. Example: one earlier appeal in APPEAL_DONE gives count 1, so
                // this submit is cancelled.
                long count = Arrays.stream(dynamicObjects).filter(appealBill ->
                        EmpAppealStatusEnum.APPEAL_IN.getNumber()
                                .equals(appealBill.getString("appealstatus"))
                                || EmpAppealStatusEnum.APPEAL_DONE.getNumber()
                                .equals(appealBill.getString("appealstatus"))
                                || EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber()
                                .equals(appealBill.getString("appealstatus"))
                ).count();
                if (count > 0) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "您已提起过该申请单的申诉流程，请勿重复发起。", "EmpAppealPlugin_1",
                            "tdc-caqm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Acts only on the withdraw prompt answered with Yes: runs cancel_do, then refresh so the
        // new status is rebound.
        if (BTN_CANCEL.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            getView().invokeOperation(CANCEL_DO);
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After a successful save, submit or cancel_do, the refresh flag "fromcando" is set. It
        // keeps the user's appeal reason from being replaced in the afterBindData that the refresh
        // triggers.
        if (CommUtils.anyMatchStr(operateKey, "save",
                "submit", CANCEL_DO) &&
                afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            getView().getPageCache().put("fromcando", "yes");
            getView().invokeOperation("refresh");
            getModel().setDataChanged(false);
        }
        // A successful changeapply opens the cerapply selector by clicking the field, which goes
        // through beforeF7Select.
        if ("changeapply".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            BasedataEdit applyBaseEdit = this.getControl("cerapply");
            applyBaseEdit.click();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (beforeF7SelectEvent.getSource() instanceof BasedataEdit) {
            BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
            if (HRStringUtils.equals(source.getKey(), "cerapply")) {
                // The current apply id and person id are handed to filterEmpCerApply, whose
                // filters are added to the selector's query.
                Long cerApplyId = (Long) getModel().getDataEntity().getLong("cerapply.id");
                Long personId = (Long) getModel().getDataEntity().getLong("person.id");
                beforeF7SelectEvent.getCustomQFilters().addAll(
                        AppealFormService.filterEmpCerApply(Lists.newArrayList(cerApplyId), personId));

                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Closing the selector calls closedCallBack with action id "cerapply".
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "cerapply"));
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if ("cerapply".equals(actionId)) {
            // Nothing is done when the selector closed without a selection.
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            // Adds the source marker and the first selected id to this form's own custom params.
            // It then reopens caqm_cerappealbill in the current form in EDIT status, so
            // beforeBindData links the chosen apply bill.
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            customParams.put("fromsource", "caqm_empcerapplyappeal");
            customParams.put("cerapply", primaryIds.get(0).toString());
            // 刷新
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("caqm_cerappealbill");
            showParameter.setCustomParams(customParams);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            getView().showForm(showParameter);
        }
    }

    /**
     * Fills the standard header data, the bill card and the person card, then decides whether the
     * change-apply button is shown.
     */
    private void showHeadInfo() {
        AppealFormService.setHeadStandMsg(this, this.getModel());
        FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_appealhead",
                "caqm_cerappealbill", "billinfopaneledit");
        FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo",
                "personinfocardedit");
        this.showChangeapplyBtn();
    }

    /**
     * 更换申请单按钮显示判断
     */
    public void showChangeapplyBtn() {
        // Hidden once the appeal is in progress, done or terminated. Also hidden when opened from
        // caqm_cerfailresult; shown in every other case, such as a new bill or SUBMIT_NO.
        String appealStatus = this.getModel().getDataEntity().getString("appealstatus");
        if (HRStringUtils.isNotEmpty(appealStatus)
                && CommUtils.anyMatchStr(appealStatus, EmpAppealStatusEnum.APPEAL_IN.getNumber(),
                EmpAppealStatusEnum.APPEAL_DONE.getNumber(), EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber())) {
            this.getView().setVisible(false, new String[]{"changeapply"});
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //从认证失败结果页面打开时隐藏
        String parentFormId = formShowParameter.getParentFormId();
        if ("caqm_cerfailresult".equals(parentFormId)) {
            this.getView().setVisible(false, new String[]{"changeapply"});
            return;
        }
        this.getView().setVisible(true, new String[]{"changeapply"});
    }

    /**
     * 显示初评面板
     */
    private void showExaminePanel() {
        // Both panels start hidden; with no linked apply bill they stay hidden and no review data
        // is loaded.
        getView().setVisible(Boolean.FALSE, new String[]{"appelexampanel"});
        getView().setVisible(Boolean.FALSE, new String[]{"examentry"});

        if (getModel().getDataEntity().get("cerapply") == null) {
            return;
        }
        // #初评
        Long applyId = getModel().getDataEntity().getLong("cerapply.id");
        // 获取评委信息
        Boolean judegesEval = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
        // Initial examination rows are shown only when judge evaluation applies and at least one
        // examination record exists. setApplyExamInfo also calls setApplyResoInfo.
        if (judegesEval) {
            //获取考核信息
            DynamicObject[] applyExamArrs = EXAMINE_SERVICE.queryByApplyIds("id, examinestatus, handler.name, handler.number, examineresult, examineopinion",
                    applyId);
            //设置考核信息
            if (ArrayUtils.isNotEmpty(applyExamArrs)) {
                getView().setVisible(Boolean.TRUE, new String[]{"examentry"});
                setApplyExamInfo(applyExamArrs);
            }
        }
        // 认定简历评审结果
        setApplyResoInfo();
        // 申诉审核评委
        long appealId = getModel().getDataEntity().getLong("id");
        // 设置申诉审核
        DynamicObject[] appealExamArrs = new DynamicObject[]{};
        // Appeal examination records are fetched only when appeal-stage judge evaluation applies
        // and this bill has a nonzero id.
        Boolean appealJudegesEval = APPEALARR_SERVICE.queryJudgesevalByApplyId(applyId);
        if (appealJudegesEval && appealId != 0) {
            appealExamArrs = APPEALEXAMINE_SERVICE.queryByAppealId("id, appealexamstatus, handler.name, handler.number, appealexamresult, appealexamopinion",
                    appealId);
        }
        // The appeal examination entry follows the judge flag even when no record was found, so it
        // can show with no rows.
        getView().setVisible(appealJudegesEval, new String[]{"currexaminfoentry"});
        if (ArrayUtils.isNotEmpty(appealExamArrs)) {
            this.setCurrExamInfo(appealExamArrs);
        }
        // 申诉评审结果
        setAppealResoInfo();
        // Passes the entries and fields filled above for display to setPropertyNotDataChanged.
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(),
                HISEXAMINE_ENTRY, CURREXAMINE_ENTRY
                , APPEALRESULT, CURROPINION, HISRESOINFO, RESOOPINION, RESORESULT);
    }

    /**
     * 设置申诉审核评委意见
     */
    private void setCurrExamInfo(DynamicObject[] dynamicObjects) {
        // A record with an empty appealexamresult gives no row. Example: three records, one
        // without a result, give two rows.
        List<Map<String, Object>> list = new ArrayList<>(16);
        Arrays.stream(dynamicObjects)
                .filter(exam -> !HRStringUtils.isEmpty(exam.getString("appealexamresult")))
                .forEach(examBill -> {
                    Map<String, Object> map = new HashMap<>();
                    map.put(CURREXAMRESULT, examBill.get("appealexamresult"));
                    map.put(CURREXAMINFO, examBill.get("appealexamopinion"));
                    list.add(map);
                });
        CommonUtils.setDataForEntry(this.getView(), CURREXAMINE_ENTRY,
                new String[]{"currexamresult", "currexinfo"}, list);
    }

    /**
     * 设置申诉评审评委，只有一个
     */
    private void setAppealResoInfo() {
        // Reads the single appeal resolution of this bill by its id.
        DynamicObject dynamicObject = APPEALRESO_SERVICE.queryResoByAppealId("id,appealresostatus,appealresoresult,opinion,handler",
                getModel().getDataEntity().getLong("id"));
        // The appeal panel is shown only when a record exists, has a result and is not in
        // RESOLUTION_NO status; otherwise it is hidden.
        if (dynamicObject != null && (!HRStringUtils.isEmpty(dynamicObject.getString("appealresoresult")))
                && !AppealResoStatusEnum.RESOLUTION_NO.getNumber().equals(dynamicObject.getString("appealresostatus"))) {
            getView().setVisible(Boolean.TRUE, new String[]{"appelexampanel"});
            String resoeResult = dynamicObject.getString("appealresoresult");
            // PASS shows the pass block with the opinion in curropinion1; any other result shows
            // the no-pass block with the opinion in curropinion. These values are set straight on
            // the data entity, not through setValue.
            if (AppealResoResultEnum.PASS.getNumber().equals(resoeResult)) {
                getView().setVisible(Boolean.TRUE, new String[]{"appealresultpass"});
                getView().setVisible(Boolean.FALSE, new String[]{"appealresultnopass"});
                getModel().getDataEntity().set("curropinion1", dynamicObject.get("opinion"));
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"appealresultpass"});
                getView().setVisible(Boolean.TRUE, new String[]{"appealresultnopass"});
                getModel().getDataEntity().set(CURROPINION, dynamicObject.get("opinion"));
            }
            getModel().getDataEntity().set("appealresult", dynamicObject.get("appealresoresult"));
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"appelexampanel"});
        }
    }

    /**
     * 设置筛选评审评委
     */
    private void setApplyExamInfo(DynamicObject[] dynamicObjects) {
        // Like setCurrExamInfo: each initial examination record with a non-empty examineresult
        // gives one examentry row with its result and opinion.
        List<Map<String, Object>> list = new ArrayList<>(16);
        Stream.of(dynamicObjects)
                .filter(exam -> HRStringUtils.isNotEmpty(exam.getString("examineresult")))
                .forEach(examBill -> {
                    Map<String, Object> map = new HashMap<>();
                    map.put("examineresult", examBill.get("examineresult"));
                    map.put("examineopinion", examBill.get("examineopinion"));
                    list.add(map);
                });
        CommonUtils.setDataForEntry(this.getView(), "examentry", new String[]{"examineresult", "examineopinion"}, list);
        this.setApplyResoInfo();
    }

    /**
     * 设置初步评审信息，只有一个
     *
     */
    private void setApplyResoInfo() {
        // A linked apply bill has at most one initial resolution; its opinion goes to resoopinion.
        // With none, the initial review step was skipped and cerexaminepanel is hidden.
        DynamicObject dynamicObject = RESOLUTE_SERVICE.queryByApplyIds("id,resoresult,opinion",
                getModel().getDataEntity().getLong("cerapply.id"));
        //如果为跳过初评环节，则面板隐藏
        if (dynamicObject != null) {
            this.getModel().setValue("resoopinion", dynamicObject.get("opinion"));
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"cerexaminepanel"});
        }
    }

    /**
     * 通过人员id获取员工信息
     *
     */
    private void constructPersonInfo() {
        // A bill that already has a person takes person and employee from its apply bill.
        // Otherwise the data is built from the current user: person info, first talent file, job
        // relation, service age, education and org. A missing person map or talent file stops the
        // fill and leaves the fields empty.
        IDataModel model = getModel();
        if (!StringUtils.isEmpty(getModel().getDataEntity().getString("person"))) {
            DynamicObject applyBill = (DynamicObject) getModel().getDataEntity().getDynamicObject("cerapply");
            // An empty person on the apply bill is stored as 0.
            model.setValue("person", HRObjectUtils.isEmpty(applyBill.get("person")) ? 0L : applyBill.get("person"));
            model.setValue("employee", applyBill.getLong("employee.id"));
            /* 上面的setValue操作会导致模型有改动*/
            getModel().setDataChanged(false);
            return;
        }
        Map<String, Object> personMap = HRPI_SERVICE.getPersonInfoByUserId(RequestContext.get().getCurrUserId());
        if (CollectionUtils.isEmpty(personMap)) {
            return;
        }
        DynamicObject[] talentFiles = TALENT_SERVICE.getTalentByEmpId((Long) personMap.get("employee"));
        if (HRArrayUtils.isEmpty(talentFiles)) {
            logger.info("===========EmpAppealPlugin=== no talent===");
            return;
        }

        // Only the first talent file is used for employee, job, education, person and org.
        DynamicObject talentFile = talentFiles[0];
        DynamicObject employee = talentFile.getDynamicObject("employee");
        model.setValue("employee", employee);

        DynamicObject empJobRel = HRPI_SERVICE.getEmpJobRelByEmpProsel("company, adminorg, position, job",
                (Long) talentFile.getLong("empposrel.id"));

        // Position, job, admin org and company are filled only when a job relation is found for
        // the talent file's position relation.
        if (!HRObjectUtils.isEmpty(empJobRel)) {
            model.setValue("positionhis", empJobRel.getLong("position.id"));
            model.setValue("jobhis", empJobRel.getLong("job.id"));
            model.setValue("adminorghis", empJobRel.getLong("adminorg.id"));
            model.setValue("companyhis", empJobRel.getLong("company.id"));
        }
        model.setValue("companyage", HRPI_SERVICE.getCompanyServiceAge((Long) employee.getLong("id")));

        DynamicObject eduDy = HRPI_SERVICE.getEducation((Long) talentFile.getLong("person.id"));
        // No education record gives 0.
        model.setValue("education", HRObjectUtils.isEmpty(eduDy) ? 0L : eduDy.getLong("id"));

        model.setValue("person", HRObjectUtils.isEmpty(talentFile.get("person")) ? 0L : talentFile.get("person"));
        model.setValue("org", talentFile.get("org"));

        /* 上面的setValue操作会导致模型有改动*/
        getModel().setDataChanged(false);
    }

    /**
     * Before closing, passes the display fields set on bind to setPropertyNotDataChanged, such as
     * cerstand and cerlevel from afterBindData and processendtime from showBillMsgFlex.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(),
                "applyresult","cerstand", "cerlevel", "cerstandview", "processendtime");
    }

}
