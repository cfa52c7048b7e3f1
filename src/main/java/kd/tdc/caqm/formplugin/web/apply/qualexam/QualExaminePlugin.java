/*
 * Drives the qualification review form. After data binding it shows the header, person and plan
 * cards, sets panel and button visibility from "qualstatus", and loads the attachment panel. Each
 * review action runs in two stages. A successful "_dono" operation opens the caqm_qualdialog
 * modal, using the same key as the callback action id. closedCallBack then reads the returned
 * "details" opinion and invokes the matching "_do" operation, passing the opinion as
 * "qualopinion". afterDoOperation finishes by refreshing the form, terminating the flow, or
 * closing the form and refreshing the parent. Hyperlinks in the entry grid download the clicked
 * row's template file.
 */
package kd.tdc.caqm.formplugin.web.apply.qualexam;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.bussiness.domain.qual.QualExamStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.common.constants.apply.ApplyConstants;
import kd.tdc.caqm.common.exception.NoDataException;
import kd.tdc.caqm.common.utils.AttachmentUtils;

/**
 * 上岗资格审核
 */
public class QualExaminePlugin extends HRDataBaseEdit implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(QualExaminePlugin.class);

    /**
     * Each plugin instance looks up its own form service from ServiceFactory; it renders the
     * cards, the standard information and the plan display in afterBindData.
     */
    private final CaqmFormService FORM_SERVICE = (CaqmFormService) ServiceFactory.getService(CaqmFormService.class);
    // class of schedule application service.
    private final ScheduleApplicationService PLAN_SERVICE = (ScheduleApplicationService) ServiceFactory.getService(ScheduleApplicationService.class);
    // operation key of pass on bill.
    private static final String PASS_DO = "billpass_do";
    // operation key of no pass on bill.
    private static final String NOPASS_DO = "billnopass_do";
    // operation key of reject on bill.
    private static final String REJECT_DO = "reject_do";
    // tag of qual info panel.
    private static final String PANEL_QUALINFO = "qualpanel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid may be absent from the layout, so it is checked for null; registering here is
        // what routes its hyperlink clicks to hyperLinkClick.
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }


    /**
     * 从自定义参数中读取单据主键
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = ((BillShowParameter) e.getSource());
        // The caller passes the bill key under "formPkId"; when it is empty, the pkId already on
        // the show parameter is kept. The cast assumes the event source is a BillShowParameter.
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //显示单据信息
        FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_headbillinfo", "caqm_qualexamine", "billinfopanelview");
        //显示人员信息
        FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", "personcardeditflex");

        // The status is read once here and used further down to decide whether the result panel is
        // visible.
        String qualStatus = this.getModel().getDataEntity().getString("qualstatus");
        //设置表头标准信息
        CerApplyFormService.setHeadStandMsg(this, this.getModel());
        //计划是否可见
        Long cerplanId = this.getModel().getDataEntity().getLong("cerplan.id");
        // An unlinked plan reads as null or 0, and either value hides both the plan label and the
        // plan view.
        if (cerplanId == null || cerplanId == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"cerplanviewlabelap", "cerplanview"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"cerplanviewlabelap", "cerplanview"});
        }
        //初始化材料布局
        initMaterialPanel();
        //初始化按钮
        initButton();
        //显示自评内容
        if (CollectionUtils.isEmpty(this.getModel().getDataEntity().getDynamicObjectCollection("selfassentry"))) {
            // The self-assessment panel is shown and rendered from this bill's id only when
            // "selfassentry" has rows.
            this.getView().setVisible(Boolean.FALSE, new String[]{"selfassesspanel"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"selfassesspanel"});
            CerApplyFormService.showSelfAssEntity(this.getModel().getDataEntity().getLong("id"), false, this, "examassview");
        }

        //根据资格审核结果显示审核结果信息
        if (QualExamStatusEnum.QUALEXAM_DONE.getNumber().equals(qualStatus)) {
            // The review result panel is visible only for the QUALEXAM_DONE status; every other
            // status, including empty, hides it.
            this.getView().setVisible(Boolean.TRUE, new String[]{PANEL_QUALINFO});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{PANEL_QUALINFO});
        }
        // 标准项信息展示
        try {
            // A standard with broken data raises NoDataException, whose message carries the
            // standard name. That name fills the {0} placeholder of the localized error, so the
            // rest of the binding still runs.
            FORM_SERVICE.buildStandInfo(this.getModel());
        } catch (NoDataException noDataException) {
            String standName = noDataException.getMessage();
            this.getView().showErrorNotification(ResManager.loadKDString("\u4efb\u804c\u8d44\u683c\u6807\u51c6\u201c{0}\u201d\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                    "CerApplyPlugin_12", "tdc-caqm-formplugin", new Object[]{standName}));
        }
        //显示计划信息
        FORM_SERVICE.showCerPlan(this.getModel(), this.getView());

        // The display steps above write into the model, so the changed flag is cleared to keep the
        // freshly loaded bill from counting as modified.
        this.getModel().setDataChanged(false);

        // This runs last and re-reads "qualstatus" itself.
        showBillMsgFlex();
    }

    /**
     * 单据业务信息面板显示
     */
    private void showBillMsgFlex() {
        String qualStatus = this.getModel().getDataEntity().getString("qualstatus");
        // With no status, the whole business message flex is hidden.
        if (HRStringUtils.isEmpty(qualStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"billmsgflex"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"billmsgflex"});
            // All seven fields are hidden first, then only the group for the current status is
            // shown. For QUALEXAM_STOP that is terminater, terminatetime and terreason. Any other
            // non-empty status leaves the flex visible with none of these fields.
            this.getView().setVisible(Boolean.FALSE, new String[]{"submiter", "submittime", "qualhandler", "qualhandletime", "terminater", "terminatetime", "terreason"});
            if (QualExamStatusEnum.QUALEXAM_NO.getNumber().equals(qualStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"submiter", "submittime"});
            } else if (QualExamStatusEnum.QUALEXAM_DONE.getNumber().equals(qualStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"qualhandler", "qualhandletime"});
            } else if (QualExamStatusEnum.QUALEXAM_STOP.getNumber().equals(qualStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"terminater", "terminatetime", "terreason"});
            }
        }
    }


    /**
     * 返回参数处理
     *
     * @param closedCallBackEvent 返回事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The dialog's return data is expected to be a map; a null return means there is no
        // opinion to apply, so nothing is invoked.
        Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (result == null) {
            return;
        }
        // Each "_dono" action id maps to its "_do" key. The dialog's "details" entry becomes the
        // "qualopinion" variable, or an empty string when absent.
        if ("billpass_dono".equals(actionId)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("qualopinion", result.get("details") == null ? "" : String.valueOf(result.get("details")));
            this.getView().invokeOperation(PASS_DO, operateOption);
            return;
        }
        if ("billnopass_dono".equals(actionId)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("qualopinion", result.get("details") == null ? "" : String.valueOf(result.get("details")));
            this.getView().invokeOperation(NOPASS_DO, operateOption);
            return;
        }
        if ("reject_dono".equals(actionId)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("qualopinion", result.get("details") == null ? "" : String.valueOf(result.get("details")));
            this.getView().invokeOperation(REJECT_DO, operateOption);
            return;
        }
    }

    /**
     * 按钮操作执行后事件
     *
     * @param afterDoOperationEventArgs 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 资格审核通过后刷新
        if (operateKey.equals(PASS_DO) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // After a successful pass, the form reloads to show the new status.
            this.getView().invokeOperation("refresh");
        }
        // 资格审核不通过，刷新并调用中止流程
        if (operateKey.equals(NOPASS_DO) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // On a successful no-pass, the form refreshes and then runs terminate_flow on
            // caqm_cerapplybill, keyed by this bill's primary key.
            this.getView().invokeOperation("refresh");
            OperationServiceHelper.executeOperate("terminate_flow", "caqm_cerapplybill",
                    new Object[]{this.getModel().getDataEntity().getPkValue()}, null);
        }
        // 驳回操作
        if (operateKey.equals(REJECT_DO) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The view closes first; the success message and the refresh then run on the parent
            // view, and sendFormAction pushes those parent actions to the client.
            this.getView().close();
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("\u64cd\u4f5c\u6210\u529f", "QualExaminePlugin_0",
                    "tdc-caqm-opplugin", new Object[0]));
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
            // 更新计划申请数
            Object cerPlanId = this.getModel().getDataEntity().getLong("cerplan.id");

            // Inside this branch operateKey is always "reject_do", so the update happens only if
            // updateApplyNumOpKeySet contains that key. For example, plan 5 leads to
            // updatePlanApplyNum([5], defaultApplyNum("reject_do")).
            if (ApplyConstants.updateApplyNumOpKeySet.contains(operateKey) && !Objects.equals(cerPlanId, 0L)) {
                PLAN_SERVICE.updatePlanApplyNum(Lists.newArrayList(cerPlanId), PLAN_SERVICE.defaultApplyNum(operateKey));
            }
        }
        // 弹出确认窗口
        if (operateKey.equals("billpass_dono") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The dialog's callback action id is this same key, which is what closedCallBack
            // matches on.
            this.showConfrimDialog("billpass_dono");
        }
        // 弹出确认窗口
        if (operateKey.equals("billnopass_dono") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.showConfrimDialog("billnopass_dono");
        }
        if (operateKey.equals("reject_dono") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.showConfrimDialog("reject_dono");
        }
    }

    /**
     * 分录超链接，用于查看材料下载模板
     *
     * @param hyperLinkClickEvent 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The clicked row index selects the model row whose "templateurl" holds the template
        // attachment; rows without a URL do nothing.
        String attachurl = entryEntity.get(hyperLinkClickEvent.getRowIndex()).getString("templateurl");
        if (!(HRObjectUtils.isEmpty(attachurl))) {
            String urlText = UrlService.getAttachmentFullUrl(attachurl);
            // The full attachment URL is extended with the form id and app id as query parameters
            // before the download.
            this.getView().download(urlText + "&fId=" + "caqm_qualexamine" + "&appId=caqm");
        }
    }

    /**
     * 弹出审核意见确认窗口，适用情况：申请通过、申请未通过、驳回
     */
    private void showConfrimDialog(String btnType) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The dialog receives the action type, the person name and this bill's primary key. Its
        // close callback is tagged with btnType so closedCallBack can tell the three actions
        // apart.
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("btn_type", btnType);
        paramMap.put("qualnames", this.getModel().getDataEntity().getString("person.name"));
        paramMap.put("qualids", this.getModel().getDataEntity().getPkValue());
        formShowParameter.setCustomParams(paramMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, btnType));
        formShowParameter.setFormId("caqm_qualdialog");
        this.getView().showForm(formShowParameter);
    }

    /**
     * @description 初始化材料布局。
     */
    private void initMaterialPanel() {
        // Both attachment containers are collapsed before their visibility is set below.
        AttachmentUtils.containerCollapse(this, "attachmentpanel", "cermaterialpanel");
        DynamicObject cerPlanDy = this.getModel().getDataEntity(true).getDynamicObject("cerplan");
        // The standard entry grid starts hidden and is shown again only when the linked plan has
        // standard rows.
        this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"attachmentpanel", "cermaterialpanel"});
        //初始化附件
        if ("2".equals(this.getModel().getDataEntity().getString("isempcer")) || "3".equals(this.getModel().getDataEntity().getString("isempcer"))) {
            // Attachments are loaded only when "isempcer" is "2" or "3". They are read from
            // caqm_empapplybill under this bill's id, and an empty result leaves the panel
            // unbound.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_empapplybill",
                    this.getModel().getDataEntity().get("id"), "attachmentpanel");
            if (attachments.size() != 0) {
                AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
                attachmentPanel.bindData(attachments);
            }
        }
        // Without a linked plan, the entry grid stays hidden.
        if (cerPlanDy == null) {
            return;
        }
        DynamicObjectCollection cerstandardColl = cerPlanDy.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(cerstandardColl)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"entryentity"});
        }
    }

    /**
     * 初始化流程中操作按钮
     */
    private void initButton() {
        String qualStatus = this.getModel().getDataEntity().getString("qualstatus");
        // The pass, no-pass and reject buttons stay visible only while the status is QUALEXAM_NO;
        // any other status, including empty, hides all three.
        if (!QualExamStatusEnum.QUALEXAM_NO.getNumber().equals(qualStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"exampass", "examnopass", "reject"});
        }

    }
}
