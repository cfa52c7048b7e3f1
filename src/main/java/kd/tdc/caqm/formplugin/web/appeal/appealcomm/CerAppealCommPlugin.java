/*
 * Drives the edit form of a certificate appeal communication bill. It can open a bill by a key
 * passed in. Before binding, it fills the examine-result entry, the resolution panels and the
 * appeal reason from the linked application, appeal and resolution bills. After binding, it shows
 * the appeal's attachments and the header, person and application cards, and locks the form unless
 * the communication status is SUBMIT_NO. The examine rows are serialized into the page cache when
 * built, so save and submit can write them back after the refresh; closing marks the display-only
 * fields as unchanged.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealcomm;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealCommStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoResultEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 证书申诉沟通单据插件
 */
public class CerAppealCommPlugin extends HRDataBaseEdit implements EntryGridBindDataListener {

    private static final Log logger = LogFactory.getLog(CerAppealCommPlugin.class);
    private static final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);
    private static final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);
    private static final ExamineApplicationService EXAMINE_SERVICE = ServiceFactory.getService(ExamineApplicationService.class);
    private static final ResoApplicationService RESOLUTE_SERVICE = ServiceFactory.getService(ResoApplicationService.class);
    /**
     * Unlike the other services this one is an instance field, resolved once per plugin instance.
     */
    private final ArrangeApplicationService ARRANGE_SERVICE = ServiceFactory.getService(ArrangeApplicationService.class);

    private static final String EXAMINENAME = "examinename";
    private static final String EXERNUM = "exernum";
    private static final String CERGRP = "cergroup";
    private static final String EXAMINERESULT = "examineresult";
    private static final String EXAMOPION = "examineopinion";
    private static final String EXAMID = "examineid";

    /**
     * Column keys handed to CommonUtils.setDataForEntry; each row map built in
     * constructExamineInfo uses these same keys.
     */
    private static final String[] EXAMENTRYFIELD = {"examinestatus", "examinename", "exernum", "cergroup",
            "examineresult", "examineopinion", EXAMID};

    /**
     * Key of the examine entry, and also the page-cache key under which its rows are stored, so
     * the cache write and recovery must keep using the same string.
     */
    private static final String EXAMENTRY = "examentry";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        // A caller can open a specific bill by passing its primary key as the custom parameter
        // "formPkId"; a missing or empty value leaves the key the form was opened with.
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The three builders run before binding so the entry rows and panel visibility are settled
        // when the data reaches the controls; the colouring below depends on the rows the first
        // one writes.
        super.beforeBindData(e);
        //构造评核信息
        constructExamineInfo();
        //构造裁决信息
        constructResoInfo();
        //构造申诉原因
        constructAppealInfo();
        DynamicObjectCollection examentry = this.getModel().getDataEntity(true).getDynamicObjectCollection(EXAMENTRY);
        // Skipped when the entry has no rows, for example when constructExamineInfo hid it because
        // no examine bills exist.
        if (HRCollUtil.isNotEmpty(examentry)) {
            // Rows whose examine result is "10" are coloured green and rows with "20" red.
            CerApplyFormService.changeEntryEntityColor(this, examentry,
                    EXAMENTRY, "10", EXAMINERESULT,
                    "#1ba854");

            CerApplyFormService.changeEntryEntityColor(this, examentry,
                    EXAMENTRY, "20", EXAMINERESULT,
                    "#FB2323");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        // A zero id means no application is linked, so the reason copy, attachments and header
        // cards below are all skipped.
        if (applyId == 0) {
            logger.info(MessageFormat.format("CerExaminePlugin afterBindData is fail, applyId is {0}", applyId));
            return;
        }
        this.getModel().getDataEntity().set("appealreason", this.getModel().getDataEntity(true).get("cerappeal.appealreason"));
        // 附件面板的回显
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerappealbill", this.getModel().getDataEntity().get("cerappeal.id"), "attachmentpanel");
        IFormView view = this.getView();
        if (attachments.size() != 0) {
            AttachmentPanel attachmentPanel = (AttachmentPanel) view.getControl("attachmentpanel");
            attachmentPanel.bindData(attachments);
        }

        // 回显头
        DynamicObject applyBill = APPLY_SERVICE.queryApplyById("id,person,person.id,employee,cerresult", applyId);
        // The id is replaced with the appeal's id, so the cards built from this object see the
        // appeal id instead of the application id.
        applyBill.set("id", this.getModel().getDataEntity().getLong("cerappeal.id"));
        this.showHeadInfo(applyBill);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //提交成功后刷新
        if (afterDoOperationEventArgs.getOperateKey().equals("submit")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
            recovery();
        }
        //保存成功后刷新
        if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
            recovery();
        }
        //查看评核结果时
        if (afterDoOperationEventArgs.getOperateKey().equals("watchexam")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // 附件面板的回显
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerappealbill", this.getModel().getDataEntity().get("cerappeal.id"), "attachmentpanel");
                IFormView view = this.getView();
                if (attachments.size() != 0) {
                    AttachmentPanel attachmentPanel = (AttachmentPanel) view.getControl("attachmentpanel");
                    attachmentPanel.bindData(attachments);
                }
                showExamineForm();
            }
        }

        // 附件处理
        DynamicObject cerappealData = getModel().getDataEntity().getDynamicObject("cerappeal");
        new AttachmentUtils().panelDataToOtherPanel(this, "caqm_cerappealbill", cerappealData.get("id"), "attachmentpanel", "attachmentpanel");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the change flag on the display-only fields so leaving the page does not prompt
        // about modified data.
        setPropertyNotShowChangeNotify();
    }

    /**
     * Overridden with an empty body and no super call, so the base class's handling of this event
     * does not run for this form.
     */
    @Override
    public void afterLoadData(EventObject e) {

    }

    /**
     * 设置字段不更新dataChange显示，避免离开页面时，弹出数据已被修改提示
     */
    private void setPropertyNotShowChangeNotify() {
        // 设置评核分录字段
        List<String> propertyNameList = Lists.newArrayList(EXAMINENAME, EXERNUM, CERGRP,
                EXAMINERESULT, EXAMOPION, EXAMID,
                "hisexamname", "hisexamernum", "hiscergrp", "hisexamresult", "hisexamopinion", "hisexamineid",
                "currexamstatus", "currexamname", "currexamernum", "currcergrp", "currexamresult", "currexamopinion", "currexamineid",
                "examinename", "exernum", "cergroup", "examineresult", "examineopinion",
                "examineid", "appealer", "examinestatus"
        );
        // Some names appear twice in the list, as a constant and as the same literal; the list is
        // passed as an array.
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), propertyNameList.toArray(new String[0]));
    }

    private void recovery() {
        // Reads the Base64 string stored by constructExamineInfo; an empty cache or an empty
        // deserialized list leaves the entry as it is.
        String cacheStr = getPageCache().get(EXAMENTRY);
        if (!HRStringUtils.isEmpty(cacheStr)) {
            List<Map<String, Object>> examabilityList = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheStr);
            if (!CollectionUtils.isEmpty(examabilityList)) {
                // Each cached map becomes one entry row, filled through EXAMENTRYFIELD, so two
                // cached maps give two rows.
                CommonUtils.setDataForEntry(this.getView(), EXAMENTRY, EXAMENTRYFIELD, examabilityList);
            }
        }
    }

    /**
     * 弹出评核单据表单
     */
    private void showExamineForm() {
        // The focused row's examineid is the examine bill opened below.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(EXAMENTRY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(EXAMENTRY);
        long examineBillId = entryEntity.get(entryCurrentRowIndex).getLong("examineid");
        FormShowParameter formShowParameter = new FormShowParameter();
        // The detail form opens read-only in a modal window, receiving the examine bill id as "id"
        // and the tag "exdetail_tag_apply".
        formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_apply");
        formShowParameter.setFormId("caqm_arrangedetail");
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCustomParam("id", examineBillId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 显示单据头信息
     * @param applyBill 申报单据
     */
    private void showHeadInfo(DynamicObject applyBill) {
        // 回显单据头信息
        FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_appealhead", "caqm_appealcommbill", "billinfopaneledit");
        // 回显人员信息
        FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", applyBill, "personinfocardedit");
        // 回显申报信息
        FORM_SERVICE.showCerApplyInfo(this.getView(), "caqm_cerapplyinfo", "cerapplyinfopaneledit", buildCerApplyResultName(applyBill));
        // Any status other than SUBMIT_NO hides save and submit and disables the result panel,
        // leaving the bill read-only.
        if (!AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(this.getModel().getDataEntity().getString("commstatus"))) {
            getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit");
            this.getView().setEnable(Boolean.FALSE, "commresultpanel");
            return;
        }
    }

    /**
     * 构造评核信息
     */
    private void constructExamineInfo() {
        Long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        // The examine bills are queried before the check, so that query runs even when judge
        // evaluation is off.
        Boolean judgesEval = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
        // 未开启评委评价或无评核单时不显示评核信息
        DynamicObject[] dynamicObjects = EXAMINE_SERVICE.queryByApplyIds("id, examinestatus, handler.name, handler.number, examineresult, examineopinion, examschedule.cergroup", applyId);
        // The entry is hidden, and no rows or cache are written, when judge evaluation is off or
        // no examine bill exists for the application.
        if (!judgesEval || ArrayUtils.isEmpty(dynamicObjects)) {
            this.getView().setVisible(Boolean.FALSE, EXAMENTRY);
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>(16);
        Stream.of(dynamicObjects).forEach(examBill -> {
            Map<String, Object> map = new HashMap<>();
            DynamicObject handler = examBill.getDynamicObject("handler");
            //获取评核工号和姓名
            Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, handler, "CM");
            map.put(EXAMINENAME, judgeInfoMap.get("name"));
            map.put(EXERNUM, judgeInfoMap.get("number"));
            map.put("examinestatus", examBill.get("examinestatus"));
            // The certificate group is stored by id, read through the examine schedule.
            map.put(CERGRP, examBill.get("examschedule.cergroup.id"));
            map.put(EXAMINERESULT, examBill.get("examineresult"));
            map.put(EXAMOPION, examBill.get("examineopinion"));
            map.put(EXAMID, examBill.get("id"));
            list.add(map);
        });
        // The same list is written to the entry and cached under "examentry", equal to EXAMENTRY,
        // so recovery can restore exactly these rows.
        CommonUtils.setDataForEntry(this.getView(), EXAMENTRY, EXAMENTRYFIELD, list);
        this.getPageCache().put("examentry", SerializationUtils.serializeToBase64(list));
    }

    /**
     * 构造裁决信息
     */
    private void constructResoInfo() {
        Long applyId = this.getModel().getDataEntity().getLong("cerapply.id");

        DynamicObject cerResoBill = RESOLUTE_SERVICE.queryByApplyIds("id,resoresult,opinion,handler,resostatus,itemresoentry", applyId);
        // Without a resolution bill the panel is hidden and no resolution fields or sub-form are
        // set.
        if (HRObjectUtils.isEmpty(cerResoBill)) {
            this.getView().setVisible(Boolean.FALSE, "cerexaminepanel");
            return;
        }

        // 裁决结果、裁决人员、裁决意见
        DynamicObject bosUserIDym = cerResoBill.getDynamicObject("handler");
        Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "CM");

        this.getModel().getDataEntity().set("resoresult", cerResoBill.getString("resoresult"));
        // The current resolver is shown as the judge name and number joined by a single space,
        // e.g. name "N" and number "7" give "N 7".
        this.getModel().getDataEntity().set("currresoer", CommUtils.appendStr(judgeInfoMap.get("name"), " ", judgeInfoMap.get("number")));
        this.getModel().getDataEntity().set("resoopinion", cerResoBill.get("opinion"));

        // The sub-form gets the handler's own name and number from the resolution bill, unlike
        // currresoer above, which uses the judge info.
        String handlerName = cerResoBill.getString("handler.name");
        String handlerNumber = cerResoBill.getString("handler.number");
        Map<String, Object> customParams = FORM_SERVICE.buildNeedShowResoInfo(cerResoBill.getString("resoresult"),
                CommUtils.appendStr(handlerName, " ", handlerNumber), cerResoBill.getString("opinion"), "CM", cerResoBill.getLong("id"));
        // The service decides whether the detail label shows; when it does not, "hideLabel" = "1"
        // is passed to the sub-form.
        boolean visible = RESOLUTE_SERVICE.getResoDetailLabelVisible(cerResoBill);
        if (!visible) {
            customParams.put("hideLabel", "1");
        }
        FORM_SERVICE.showResoInfo(this.getView(), "caqm_showresoinfo", "showresoinfo", customParams);

        // 按裁决结果切换裁决信息的显示
        if (cerResoBill != null) {
            String resoResult = cerResoBill.getString("resoresult");
            // PASS shows the pass variant, NO_PASS the no-pass variant, and both keep the edit
            // panel hidden; any other result hides the read-only panel and shows the edit panel.
            if (AppealResoResultEnum.PASS.getNumber().equals(resoResult)) {
                this.getView().setVisible(Boolean.TRUE, "showresoinfo");
                this.getView().setVisible(Boolean.TRUE, "showresoinfo_pass");
                this.getView().setVisible(Boolean.FALSE, "showresoinfo_nopass");
                this.getView().setVisible(Boolean.FALSE, "editresoinfo");
            } else if (AppealResoResultEnum.NO_PASS.getNumber().equals(resoResult)) {
                this.getView().setVisible(Boolean.TRUE, "showresoinfo");
                this.getView().setVisible(Boolean.FALSE, "showresoinfo_pass");
                this.getView().setVisible(Boolean.TRUE, "showresoinfo_nopass");
                this.getView().setVisible(Boolean.FALSE, "editresoinfo");
            } else {
                this.getView().setVisible(Boolean.FALSE, "showresoinfo");
                this.getView().setVisible(Boolean.TRUE, "editresoinfo");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "showresoinfo");
            this.getView().setVisible(Boolean.FALSE, "editresoinfo");
        }
    }

    private void constructAppealInfo() {
        // Copies the linked appeal's reason into this form.
        this.getModel().setValue("appealreason", this.getModel().getDataEntity().getString("cerappeal.appealreason"));
        // Clears the change flag right after, so this copy alone does not mark the form as
        // modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * 构造证书申报结果的名称
     *
     * @return 证书申报结果
     */
    private String buildCerApplyResultName(DynamicObject applyBill) {
        // Maps cerresult to a display name: a value equal to the PASS number returns the PASS
        // name, one equal to the NO_PASS number returns the NO_PASS name.
        if (null != applyBill) {
            String applyResultResult = applyBill.getString("cerresult");
            if (AppealResoResultEnum.PASS.getNumber().equals(applyResultResult)) {
                return AppealResoResultEnum.PASS.getName();
            }
            if (AppealResoResultEnum.NO_PASS.getNumber().equals(applyResultResult)) {
                return AppealResoResultEnum.NO_PASS.getName();
            }
        }
        // A null bill or any other result value yields an empty name.
        return "";
    }

}
