/*
 * Backs the appeal resolution bill form. When data is bound, it fills two review grids: completed
 * appeal reviews for this bill and completed reviews from the original application. It also shows
 * the earlier resolution, the header and person cards, the appeal reason and the appeal
 * attachments. Grid rows and attachments are serialized to Base64 in the page cache. After save or
 * submit, recovery() rebinds them from there. afterDoOperation routes operation keys to tab
 * switching, pass/fail button toggling and modal review detail forms.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange.exam;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamResultEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoResultEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineResultEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.collections.MapUtils;

public class CerAppealResoPlugin extends HRDataBaseEdit implements EntryGridBindDataListener {
    /**
     * Service handles are taken from ServiceFactory once per plugin instance and shared by every
     * handler below.
     */
    private final CaqmFormService FORM_SERVICE = (CaqmFormService)ServiceFactory.getService(CaqmFormService.class);
    private final AppealExamApplicationService APPEALEXAM_SERVICE = (AppealExamApplicationService)ServiceFactory.getService(AppealExamApplicationService.class);
    private final ExamineApplicationService APPLYEXAM_SERVICE = (ExamineApplicationService)ServiceFactory.getService(ExamineApplicationService.class);
    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService)ServiceFactory.getService(ApplyApplicationService.class);
    private final ActvGenerateExtService ACTV_EXTSERVICE = (ActvGenerateExtService)ServiceFactory.getService(ActvGenerateExtService.class);
    private final ResoApplicationService RESO_SERVICE = (ResoApplicationService)ServiceFactory.getService(ResoApplicationService.class);
    private static final Log logger = LogFactory.getLog(CerAppealResoPlugin.class);
    private final ArrangeApplicationService ARRANGE_SERVICE = (ArrangeApplicationService)ServiceFactory.getService(ArrangeApplicationService.class);
    private final AppealArrangeApplicationService APPEALARR_SERVICE = (AppealArrangeApplicationService) ServiceFactory.getService(AppealArrangeApplicationService.class);
    /**
     * Order and names must match the map keys built in showCurrExamineEntry, because both this
     * array and the maps go to setDataForEntry to fill the currexamentry columns.
     */
    private static final String[] currExamEntryFields = new String[]{"currexamstatus", "currexamname", "currexamernum", "currcergrp", "currexamresult", "currexamopinion", "currexamineid"};
    /**
     * Same rule as the current-review array, for the keys built in showHisExamineEntry and the
     * hisexamentry grid.
     */
    private static final String[] hisExamEntryFields = new String[]{"hisexamstatus", "hisexamname", "hisexamernum", "hiscergrp", "hisexamresult", "hisexamopinion", "hisexamineid"};
    private final ExamResoCommApplicationService examResoService = (ExamResoCommApplicationService)ServiceFactory.getService(ExamResoCommApplicationService.class);
    private final AppealResoApplicationService appResoService = (AppealResoApplicationService)ServiceFactory.getService(AppealResoApplicationService.class);
    /**
     * Page cache keys and the attachment control key; the cache reads and writes below use the
     * same strings as literals.
     */
    private static final String HISEXAM = "HISEXAM", CURREXAM = "CURREXAM", ATTACHMENT = "ATTACHMENT", ATTACHMENT_PANEL = "attachmentpanel";

    /**
     * If the caller put a formPkId custom parameter on the show parameter, that id becomes the
     * primary key, so the bill opens on that record. The cast assumes the event source is a
     * BillShowParameter.
     */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
    }

    /**
     * Colors the result cells of any rows already in the model; afterBindData runs the same
     * coloring again once the grids have been refilled.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setExamResultFontColor();
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // An applyId of 0 is treated as "no linked application". The early return then skips
        // everything below, including the header cards and panel visibility.
        long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        String billNo = this.getModel().getDataEntity().getString("billno");
        if (applyId == 0L) {
            logger.info(MessageFormat.format("CerResolutionPlugin afterBindData is fail, applyId is {0}", applyId));
            return;
        } else {
            // 当前复核履历信息
            DynamicObject[] examineArrays = APPEALEXAM_SERVICE.queryFromBillNoByFilter(
                    "id, cerapply,appealexamstatus, handler.name, handler.number, appealexamresult, appealexamopinion, cerappealarr.cergroup", billNo);
            // Only reviews whose status equals EXAMINE_DONE are kept, so unfinished reviews never
            // show in the current grid or the pass count.
            List<DynamicObject> examList = Arrays.stream(examineArrays)
                    .filter(dynamicObject -> AppealExamStatusEnum.EXAMINE_DONE.getNumber().equals(dynamicObject.getString("appealexamstatus")))
                    .collect(Collectors.toList());

            this.showCurrExamineEntry(examList);
            // 历史申请证书信息
            Boolean needExam = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
            DynamicObject[] applyExamArrays = APPLYEXAM_SERVICE.queryByApplyIds(
                    "id,cerapply, examinestatus, handler.name, handler.number, examineresult, examineopinion,"
                            + " examschedule.cergroup", this.getModel().getDataEntity().getLong("cerapply.id"));
            // The history total and grid are hidden when evaluation was not required or the
            // application has no review records. Otherwise only completed reviews are listed.
            if (!needExam || (ArrayUtils.isEmpty(applyExamArrays))){
                this.getView().setVisible(Boolean.FALSE, new String[]{"hisexamtotal", "hisexamentry"});
            }else{
                if (needExam) {
                    List<DynamicObject> applyExamList = Arrays.stream(applyExamArrays)
                            .filter(dynamicObject -> ExamineStatusEnum.EXAMINE_DONE.getNumber().equals(dynamicObject.getString("examinestatus")))
                            .collect(Collectors.toList());
                    this.showHisExamineEntry(applyExamList, applyId);
                }
            }

            // The earlier resolution and the appeal reason, read from the linked appeal, are shown
            // whichever branch was taken above.
            this.showHisResoInfo(applyId);
            this.getModel().setValue("appealreason", this.getModel().getDataEntity(true).get("cerappeal.appealreason"));
            this.bindAttachMent();
        }

        // The application is loaded with its person, result and material entry fields, which the
        // person card and application info card need.
        DynamicObject applyBill = APPLY_SERVICE.queryApplyById(
                "id,person,employee,cerresult,actvchain,selfassresult,description,entryentity,entryentity.materialdesc,entryentity.ismustupload,entryentity.cermaterial,entryentity.attachname,entryentity.attachurl,entryentity.size,entryentity.templatename,entryentity.attachmentfield,entryentity.templateurl",
                applyId);
        // The loaded object's id is replaced with the appeal id before it goes to showHeadInfo, so
        // the cards are built against the appeal rather than the application.
        applyBill.set("id", this.getModel().getDataEntity().getLong("cerappeal.id"));
        this.showHeadInfo(applyBill);
        this.buttonShowAndHide();
        this.flexShowAndHide();
        this.setExamResultFontColor();
        initAttach();
        // Required resolution items are loaded from the full data entity. The setExamFlexVisible
        // call that follows runs last, so its visibility settings decide the final state of the
        // review panels.
        this.examResoService.loadRequireResoItems(this, this.getModel().getDataEntity(true));
        this.setExamFlexVisible();
    }

    public void afterLoadData(EventObject e) {
    }

    /**
     * Reads the attachments stored on the appeal bill's attachment panel, keyed by cerappeal.id.
     * Only a non-empty list is bound and cached, so an empty result leaves any earlier cached list
     * for recovery to reuse.
     */
    private void bindAttachMent() {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerappealbill", this.getModel().getDataEntity().get("cerappeal.id"), "attachmentpanel");
        IFormView view = this.getView();
        if (attachments.size() != 0) {
            AttachmentPanel attachmentPanel = (AttachmentPanel) view.getControl("attachmentpanel");
            attachmentPanel.bindData(attachments);
            this.getPageCache().put("ATTACHMENT", SerializationUtils.serializeToBase64(attachments));
        }
    }

    /**
     * 当前申诉复核意见
     * @param examList
     */
    private void showCurrExamineEntry(List<DynamicObject> examList) {
        // Builds one map per completed appeal review. Each handler's name and number come from
        // getJudgeInfo with the "APP" scope. The list is cached under CURREXAM and then written to
        // the grid.
        List<Map<String, Object>> paramsList = new ArrayList<>();
        examList.forEach(dynamicObject -> {
            Map<String, Object> parmsMap = new HashMap<>(8);
            DynamicObject bosUserIDym = dynamicObject.getDynamicObject("handler");
            Long applyId = dynamicObject.getLong("cerapply.id");
            Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "APP");
            parmsMap.put("currexamstatus", dynamicObject.get("appealexamstatus"));
            parmsMap.put("currexamname", judgeInfoMap.get("name"));
            parmsMap.put("currexamernum", judgeInfoMap.get("number"));
            parmsMap.put("currcergrp", dynamicObject.get("cerappealarr.cergroup.id"));
            parmsMap.put("currexamresult", dynamicObject.get("appealexamresult"));
            parmsMap.put("currexamopinion", dynamicObject.get("appealexamopinion"));
            parmsMap.put("currexamineid", dynamicObject.get("id"));
            paramsList.add(parmsMap);
        });
        this.getPageCache().put("CURREXAM", SerializationUtils.serializeToBase64(paramsList));
        // Example: three completed reviews, two with result PASS, set labcurrpasser to "2". The
        // rate and count labels come from the bill's stored passrate and examinenum fields, not
        // from this list.
        long passNum = examList.stream()
                .filter(
                        dynamicObject -> AppealExamResultEnum.PASS.getNumber().equals(dynamicObject.getString("appealexamresult")))
                .count();
        CommonUtils.setLableVal(this.getView(), "labcurrpassrate", String.valueOf(this.getModel().getDataEntity().get("passrate")));
        CommonUtils.setLableVal(this.getView(), "labcurrexmnum", String.valueOf(this.getModel().getDataEntity().get("examinenum")));
        CommonUtils.setLableVal(this.getView(), "labcurrpasser", String.valueOf(passNum));
        APPLY_SERVICE.setDataForEntry(this.getView(), "currexamentry", currExamEntryFields, paramsList);
        // The current resolution card is refreshed here, so it appears whenever the current review
        // grid is built.
        this.showCurrentResoInfo();
    }

    /**
     * The handler label is the name, a space and the number joined together. hideLabel is always
     * "1" here, unlike the historical card, which hides it only on request.
     */
    private void showCurrentResoInfo() {
        DynamicObject appResoBill = this.getModel().getDataEntity();
        String handlerName = appResoBill.getString("handler.name");
        String handlerNumber = appResoBill.getString("handler.number");
        Map<String, Object> customParams = FORM_SERVICE.buildNeedShowResoInfo(appResoBill.getString("appealresoresult"), CommUtils.appendStr(new String[]{handlerName, " ", handlerNumber}), appResoBill.getString("opinion"), "APP", appResoBill.getLong("id"));
        customParams.put("hideLabel", "1");
        FORM_SERVICE.showResoInfo(this.getView(), "caqm_showresoinfo", "showcurrresoinfo", customParams);
    }

    /**
     * Mirrors showCurrExamineEntry for the application's original reviews. The applyId passed in
     * is used for every row's judge lookup, with the "CM" scope, and the list is cached under
     * HISEXAM.
     */
    private void showHisExamineEntry(List<DynamicObject> examList, long applyId) {
        List<Map<String, Object>> paramsList = new ArrayList<>();
        examList.forEach(dynamicObject -> {
            Map<String, Object> parmsMap = new HashMap<>(8);
            DynamicObject bosUserIDym = dynamicObject.getDynamicObject("handler");
            Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "CM");
            parmsMap.put("hisexamstatus", dynamicObject.get("examinestatus"));
            parmsMap.put("hisexamname", judgeInfoMap.get("name"));
            parmsMap.put("hisexamernum", judgeInfoMap.get("number"));
            parmsMap.put("hiscergrp", dynamicObject.get("examschedule.cergroup.id"));
            parmsMap.put("hisexamresult", dynamicObject.get("examineresult"));
            parmsMap.put("hisexamopinion", dynamicObject.get("examineopinion"));
            parmsMap.put("hisexamineid", dynamicObject.get("id"));
            paramsList.add(parmsMap);
        });
        this.getPageCache().put("HISEXAM", SerializationUtils.serializeToBase64(paramsList));
        // Here the rate is computed by CommonUtils.caculateRadio over the list and the count is
        // the list size. Example: four completed reviews, one PASS, give labhisexmnum "4" and
        // labhispasser "1".
        long passNum = examList.stream()
                .filter(
                        dynamicObject -> ExamineResultEnum.PASS.getNumber().equals(dynamicObject.getString("examineresult")))
                .count();
        CommonUtils.setLableVal(this.getView(), "labhispassrate", CommonUtils.caculateRadio(examList));
        CommonUtils.setLableVal(this.getView(), "labhisexmnum", String.valueOf(examList.size()));
        CommonUtils.setLableVal(this.getView(), "labhispasser", String.valueOf(passNum));
        APPLY_SERVICE.setDataForEntry(this.getView(), "hisexamentry", hisExamEntryFields, paramsList);
    }

    private void showHisResoInfo(long applyId) {

        // Resolution records are queried with the application id. Only the first record, when any
        // exist, is shown; with none, the history fields and card stay untouched.
        DynamicObject[] resyDy = RESO_SERVICE.queryDatasByBillNo(
                "id,resoresult,resostatus,handler,opinion,itemresoentry", applyId);
        if (ArrayUtils.isNotEmpty(resyDy)) {
            DynamicObject resoBill = resyDy[0];
            DynamicObject bosUserIDym = resoBill.getDynamicObject("handler");
            Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "CM");
            this.getModel().setValue("hisresoer", CommUtils.appendStr(new String[]{judgeInfoMap.get("name"), " ", judgeInfoMap.get("number")}));
            this.getModel().setValue("hiscerresult", resoBill.get("resoresult"));
            this.getModel().setValue("hisopinion", resoBill.get("opinion"));
            // The three fields are only filled for display. They are marked as not changed so
            // setting them does not count as a user edit.
            FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"hisresoer", "hiscerresult", "hisopinion"});
            Map<String, Object> customParams = FORM_SERVICE.buildNeedShowResoInfo(resoBill.getString("resoresult"), CommUtils.appendStr(new String[]{judgeInfoMap.get("name"), " ", judgeInfoMap.get("number")}), resoBill.getString("opinion"), "CM", resoBill.getLong("id"));
            // The detail label on the historical card is hidden only when the resolution service
            // reports it should not be visible.
            boolean visible = RESO_SERVICE.getResoDetailLabelVisible(resoBill);
            if (!visible) {
                customParams.put("hideLabel", "1");
            }
            FORM_SERVICE.showResoInfo(this.getView(), "caqm_showresoinfo", "showhisresoinfo", customParams);
        }

    }

    /**
     * Three read-only cards are shown in their panels: the bill header, the person info built from
     * the application, and the application result name from buildCerApplyResultName.
     */
    private void showHeadInfo(DynamicObject applyBill) {
        FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_appealhead", "caqm_appealresobill", "billinfopaneledit");
        FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", applyBill, "personinfocardedit");
        FORM_SERVICE.showCerApplyInfo(this.getView(), "caqm_cerapplyinfo", "cerapplyinfopaneledit", this.buildCerApplyResultName(applyBill));
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // On a successful submit the view refreshes and the workflow instance stored in instanceid
        // is consented. recovery runs whether or not the submit succeeded, rebinding the grids and
        // attachments from the page cache.
        if (afterDoOperationEventArgs.getOperateKey().equals("submit")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
                this.ACTV_EXTSERVICE.consentActv(this.getModel().getDataEntity().getLong("instanceid"));
            }
            this.recovery();
        }

        // A successful operation keyed by a grid's name opens the detail form for that grid's
        // current row, after rebinding the attachments.
        if (afterDoOperationEventArgs.getOperateKey().equals("currexamentry") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.bindAttachMent();
            this.showExamineForm("currexamentry", "currexamineid");
        }
        if (afterDoOperationEventArgs.getOperateKey().equals("hisexamentry") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.bindAttachMent();
            this.showExamineForm("hisexamentry", "hisexamineid");
        }

        // Save follows the same pattern as submit: refresh only on success, then always restore
        // the grids and attachments from the cache.
        if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
            this.recovery();
        }
        // Tab switching and result buttons are handled for every operation key. Panel states and
        // colors are reapplied only after save or submit, and attachments are reloaded after any
        // operation.
        this.exchangeTab(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey)||"submit".equals(operateKey)) {
            this.flexShowAndHide();
            this.setExamResultFontColor();
        }
        this.initAttach();
    }

    /**
     * Each of the three cache entries is restored on its own. A key that was never written, such
     * as HISEXAM when history was hidden, is skipped.
     */
    private void recovery() {
        if (!HRStringUtils.isEmpty(this.getPageCache().get("HISEXAM"))) {
            List<Map<String, Object>> list = (List)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("HISEXAM"));
            CommonUtils.setDataForEntry(this.getView(), "hisexamentry", hisExamEntryFields, list);
        }

        if (!HRStringUtils.isEmpty(this.getPageCache().get("CURREXAM"))) {
            List<Map<String, Object>> list = (List)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("CURREXAM"));
            CommonUtils.setDataForEntry(this.getView(), "currexamentry", currExamEntryFields, list);
        }

        if (!HRStringUtils.isEmpty(this.getPageCache().get("ATTACHMENT"))) {
            List<Map<String, Object>> list = (List)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("ATTACHMENT"));
            AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanel");
            attachmentPanel.bindData(list);
        }

    }

    /**
     * Before closing, the display-only grids, tab flag, appeal fields and attachment panel are
     * marked as not changed, so filling them does not count as an edit of the bill.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.setPropertyNotShowChangeNotify();
    }

    private void setPropertyNotShowChangeNotify() {
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"currexamentry", "hisexamentry", "visiblecontrol", "appealer", "attachmentpanel", "appealreason"});
    }

    /**
     * Reads the id stored in the current row of the given grid and opens caqm_arrangedetail in
     * view mode as a modal window. exdetail_tag tells the detail form whether the id is an appeal
     * review or an application review, and only the appeal case sets a caption.
     */
    private void showExamineForm(String entryName, String idParm) {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        long examineBillId = ((DynamicObject)entryEntity.get(entryCurrentRowIndex)).getLong(idParm);
        FormShowParameter formShowParameter = new FormShowParameter();
        if ("currexamentry".equals(entryName)) {
            formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_appeal");
            formShowParameter.setCaption(ResManager.loadKDString("复核详情","CerAppealResoPlugin_0","tdc-caqm-formplugin",new Object[0]));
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
     * Maps the application's cerresult to the display name of the PASS or NO_PASS enum. Example: a
     * null bill, or a code matching neither, returns an empty string.
     */
    private String buildCerApplyResultName(DynamicObject applyBill) {
        if (null != applyBill) {
            String applyResultResult = applyBill.getString("cerresult");
            if (AppealResoResultEnum.PASS.getNumber().equals(applyResultResult)) {
                return AppealResoResultEnum.PASS.getName();
            }
            if (AppealResoResultEnum.NO_PASS.getNumber().equals(applyResultResult)) {
                return AppealResoResultEnum.NO_PASS.getName();
            }
        }
        return "";
    }

    private void exchangeTab(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // The visiblecontrol model flag records which view is active: FALSE for the self-info tab,
        // TRUE for the examine tab. Keys that match no case change nothing.
        switch (operateKey) {
            case "changeappealinfo":
            case "changeselfinfo":
                this.getModel().setValue("visiblecontrol", Boolean.FALSE);
                // On the self-info tab the self view is shown and attachments are reloaded, while
                // all review and resolution panels are hidden.
                this.getView().setVisible(Boolean.TRUE, new String[]{"selfviewflex"});
                this.initAttach();
                this.getView().setVisible(Boolean.FALSE, new String[]{"showcurrresoinfo", "showhisresoinfo", "currexaminfoflex", "resolutioninfo", "hisexaminfoflex"});
                break;
            case "changeexamine":
                this.getModel().setValue("visiblecontrol", Boolean.TRUE);
                this.getView().setVisible(Boolean.FALSE, new String[]{"selfviewflex"});
                // Returning to the examine tab re-runs the status, review-visibility and
                // current-resolution logic, so panels that should stay hidden for this bill are
                // hidden again.
                this.getView().setVisible(Boolean.TRUE, new String[]{"showcurrresoinfo", "showhisresoinfo", "currexaminfoflex", "resolutioninfo", "hisexaminfoflex"});
                this.flexShowAndHide();
                this.setExamFlexVisible();
                this.showCurrentResoInfo();
                break;
            case "passres":
                // Pass hides passres and failres1, shows passres1 and failres, and stores result
                // "10". That is the same button state buttonShowAndHide gives for a saved "10".
                this.clickResButton(new String[]{"passres", "failres1"}, new String[]{"passres1", "failres"}, "10");
                break;
            case "failres":
                // Fail is the mirror case: it stores "20" and shows passres and failres1.
                this.clickResButton(new String[]{"passres1", "failres"}, new String[]{"passres", "failres1"}, "20");
        }

    }

    /**
     * The current review panel follows the appeal arrangement's evaluation flag, and the history
     * total and grid follow the original application arrangement's flag. Both are looked up with
     * the same application id.
     */
    private void setExamFlexVisible() {
        long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        Boolean needExam = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
        Boolean needAppealExam = APPEALARR_SERVICE.queryJudgesevalByApplyId(applyId);
        this.getView().setVisible(needAppealExam,new String[]{"currexaminfoflex"});
        this.getView().setVisible(needExam,new String[]{"hisexamtotal","hisexamentry"});
    }
    /**
     * Fetches, binds and caches the appeal attachments on the same terms as bindAttachMent. An
     * empty list binds nothing and keeps the earlier cache.
     */
    private void initAttach() {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerappealbill", this.getModel().getDataEntity().get("cerappeal.id"), "attachmentpanel");
        IFormView view = this.getView();
        if (attachments.size() != 0) {
            AttachmentPanel attachmentPanel = (AttachmentPanel) view.getControl("attachmentpanel");
            attachmentPanel.bindData(attachments);
            this.getPageCache().put("ATTACHMENT", SerializationUtils.serializeToBase64(attachments));
        }

    }

    /**
     * Bill status "A" shows the editable resolution panel and the edit flex and hides the
     * read-only card. Any other status, including null, shows the read-only card and hides both
     * edit panels.
     */
    private void flexShowAndHide() {
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        if (HRStringUtils.equals(billStatus, "A")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"editcurrresoinfo"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"showcurrresoinfo"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"exameditflex"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"showcurrresoinfo"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"editcurrresoinfo"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"exameditflex"});
        }

    }

    /**
     * Builds a column flex container that stretches its children, with one child per group in the
     * cached "data" JSON list. With no cached data it returns the empty container.
     */
    private FlexPanelAp showEntryView(String targetFlex, String targetPage, String preFix) {
        // The item cache key is "itemCache" plus the prefix, so callers with different prefixes
        // read separate item caches while sharing the same "data" list.
        String itemCache = this.getPageCache().get("itemCache" + preFix);
        String data = this.getPageCache().get("data");
        FlexPanelAp allItemsPanel = (new HRFlexPanelAp.Builder(targetFlex)).build();
        allItemsPanel.setDirection("column");
        allItemsPanel.setAlignItems("stretch");
        allItemsPanel.setJustifyContent("flex-start");
        allItemsPanel.setWrap(false);
        if (HRStringUtils.isEmpty(data)) {
            return allItemsPanel;
        } else {
            List<Map<String, Object>> dataList = (List)SerializationUtils.fromJsonString(data, List.class);
            dataList.forEach((groupInfo) -> {
                this.formatSingleSelfAss(allItemsPanel, groupInfo, itemCache, targetPage);
            });
            return allItemsPanel;
        }
    }

    /**
     * Nothing is added when the item cache is empty. Otherwise a child flex panel named after
     * topGroupId is added, and targetPage is shown inside it with this view's status plus the
     * group info and item cache as parameters.
     */
    private void formatSingleSelfAss(FlexPanelAp allItemsPanel, Map<String, Object> groupInfo, String itemCache, String targetPage) {
        if (!HRStringUtils.isEmpty(itemCache)) {
            String topGroupId = MapUtils.getString(groupInfo, "topGroupId");
            FlexPanelAp itemPanel = (new HRFlexPanelAp.Builder(topGroupId)).setName(topGroupId).build();
            itemPanel.setWrap(false);
            allItemsPanel.getItems().add(itemPanel);
            FormShowParameter itemShowParameter = new FormShowParameter();
            itemShowParameter.setFormId(targetPage);
            itemShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            itemShowParameter.getOpenStyle().setTargetKey(topGroupId);
            itemShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
            itemShowParameter.setCustomParam("groupInfo", SerializationUtils.toJsonString(groupInfo));
            itemShowParameter.setCustomParam("itemCache", itemCache);
            this.getView().showForm(itemShowParameter);
        }
    }

    /**
     * Each result has a plain button and a "1" variant, and one of each pair is visible. Empty
     * result shows passres and failres; "10" shows passres1 and failres; any other non-empty
     * value, such as "20", shows passres and failres1.
     */
    private void buttonShowAndHide() {
        String res = this.getModel().getDataEntity().getString("appealresoresult");
        if (HRStringUtils.isEmpty(res)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"passres", "failres"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"passres1", "failres1"});
        } else if (HRStringUtils.equals(res, "10")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"passres1", "failres"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"passres", "failres1"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"passres", "failres1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"passres1", "failres"});
        }
    }

    /**
     * Hides the first group of buttons, shows the second, then writes the chosen result code to
     * the model.
     */
    private void clickResButton(String[] falseFields, String[] trueFields, String res) {
        this.getView().setVisible(Boolean.FALSE, falseFields);
        this.getView().setVisible(Boolean.TRUE, trueFields);
        this.getModel().setValue("appealresoresult", res);
    }

    /**
     * In both grids, result "10" is colored green and "20" red. An empty grid is skipped, so
     * calling this before the grids are filled does nothing.
     */
    private void setExamResultFontColor() {
        DynamicObjectCollection currexamentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("currexamentry");
        if (HRCollUtil.isNotEmpty(currexamentry)) {
            CerApplyFormService.changeEntryEntityColor(this, currexamentry, "currexamentry", "10", "currexamresult", "#1ba854");
            CerApplyFormService.changeEntryEntityColor(this, currexamentry, "currexamentry", "20", "currexamresult", "#FB2323");
        }

        DynamicObjectCollection hisexamentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("hisexamentry");
        if (HRCollUtil.isNotEmpty(hisexamentry)) {
            CerApplyFormService.changeEntryEntityColor(this, hisexamentry, "hisexamentry", "10", "hisexamresult", "#1ba854");
            CerApplyFormService.changeEntryEntityColor(this, hisexamentry, "hisexamentry", "20", "hisexamresult", "#FB2323");
        }

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        this.examResoService.handleCustomEvent(e, this);
    }

}
