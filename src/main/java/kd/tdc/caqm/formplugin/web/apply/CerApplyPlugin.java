/*
 * Drives the edit page of a certification application bill: it shows or hides panels, cards and
 * buttons, fills read-only fields and reacts to employee selection, save, submit and termination.
 * Each bind runs beforeBindData, which reads cerstatus, actvchain, isempcer, the appeal fields and
 * the result-change fields from the data entity. It then hides or reveals groups of controls,
 * querying the appeal, reso, arrange and examine services for extra rows. When the user picks an
 * employee record, afterF7Select runs a license check first and clears the record if the check
 * rejects it. propertyChanged then copies person and job data and wipes the plan, standard,
 * attachments and entry rows that belonged to the previous employee. Save and submit are guarded
 * in beforeDoOperation. afterDoOperation refreshes the view, sends the submit message or opens
 * dialogs, and the termination dialog's return comes back through closedCallBack, which invokes
 * terminate_don.
 */
package kd.tdc.caqm.formplugin.web.apply;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineResultEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;

/**
 * Receives hyperlink clicks from entryentity, clicks on the terminate control and the appeal
 * label, and F7 events from record and cerstand, all wired up in registerListener.
 */
public class CerApplyPlugin extends HRDataBaseEdit implements HyperLinkClickListener, BeforeF7SelectListener, AfterF7SelectListener {

    private static final Log logger = LogFactory.getLog(CerApplyPlugin.class);
    /**
     * 认证申请单服务
     */
    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);
    /**
     * 考评服务
     */
    private final ExamineApplicationService EXAMINE_SERVICE = (ExamineApplicationService) ServiceFactory.getService(ExamineApplicationService.class);
    /**
     * 员工服务
     */
    private final HrpiService HRPI_SERVICE = (HrpiService) ServiceFactory.getService(HrpiService.class);
    /**
     * 卡片通用服务
     */
    private final CaqmFormService FORM_SERVICE = (CaqmFormService) ServiceFactory.getService(CaqmFormService.class);
    /**
     * 申诉服务
     */
    private final AppealDealApplicationService appealDealApplicationService = (AppealDealApplicationService) ServiceFactory.getService(AppealDealApplicationService.class);
    /**
     * 协调单服务
     */
    private final ResoApplicationService RESO_SERVICE = (ResoApplicationService) ServiceFactory.getService(ResoApplicationService.class);
    /**
     * 消息服务
     */
    private static final MessageService MESSAGE_SERVICE = (MessageService) ServiceFactory.getService(MessageService.class);
    /**
     * 考试安排
     */
    private final ArrangeApplicationService ARRANGE_SERVICE = (ArrangeApplicationService) ServiceFactory.getService(ArrangeApplicationService.class);
    /**
     * 附件实体字段
     */
    private static final String[] ATTACH_FIELD = new String[] {"cermaterial", "templatename", "templateurl", "materialid", "ismustupload",
            "attachname", "attachurl", "materialdesc"};
    /**
     * 考评协调通用服务
     */
    private final ExamResoCommApplicationService examResoService = (ExamResoCommApplicationService) ServiceFactory.getService(ExamResoCommApplicationService.class);

    /**
     * Wires this plugin into the controls it needs. The entry grid and the appeal label are
     * null-checked before use; record and cerstand are used directly. beforeF7Select only adds
     * filters for record, so a cerstand selection passes through it with no filter added here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 绑定超链接监听
        EntryGrid entryGrid = getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        // 认证终止监听
        addClickListeners("terminate");
        // 申诉的点击监听
        final Label topAppeal = getView().getControl("detailsresultlabel");
        if (topAppeal != null) {
            topAppeal.addClickListener(this);
        }
        // 员工档案的F7监听
        BasedataEdit talent = getView().getControl("record");
        talent.addBeforeF7SelectListener(this);
        talent.addAfterF7SelectListener(this);
        // 认证标准的过滤监听
        BasedataEdit cerstand = getView().getControl("cerstand");
        cerstand.addBeforeF7SelectListener(this);
    }

    /**
     * Handles two click keys. viewcerstand opens the standard detail form in a modal view with no
     * pk. detailsresultlabel looks up the appeal bill by this bill's cerappealid and opens it in a
     * new main tab only when the lookup returns data; otherwise the click does nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // 查看认证标准明细
        if ("viewcerstand".equals(control.getKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("caqm_cerstddetail");
            // 设置打开样式
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(showParameter);
        }
        if ("detailsresultlabel".equals(control.getKey())) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("caqm_appealdealbill");
            DynamicObject dataEntity = this.getModel().getDataEntity();
            long cerAppealId = dataEntity.getLong("cerappealid");
            // 查询申诉单信息
            DynamicObject appealInfo = appealDealApplicationService.queryAppealById("id,cerapply,appealresult", cerAppealId);
            if (!HRObjectUtils.isEmpty(appealInfo)) {
                billShowParameter.setPkId(appealInfo.getLong("id"));
                billShowParameter.setCaption(ResManager.loadKDString("申诉受理", "CerApplyPlugin_6", "tdc-caqm-formplugin"));
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(billShowParameter);
            }
        }
    }

    /**
     * Hides the employee content panel on a new bill; propertyChanged shows it again once a record
     * is chosen.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
    }

    /**
     * The order matters. The four read-only panels are hidden first so that dynamicShowPanel can
     * re-show only those that the activity chain reaches. resChgInfoVisibleCtrl runs before
     * showTopAppealPanel because it writes appealtime into the entity, and showTopAppealPanel
     * reads that value.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 显示头部信息
        showHeadInfo();
        // 只读面板默认隐藏
        getView().setVisible(Boolean.FALSE, "selfassesspanel", "qualexam", "examineinfopanel", "resopanel");
        // 动态要显示的面板
        dynamicShowPanel();
        // 展示按钮
        showButton();
        // 审核面板显隐
        showAuditPanel();
        // 变更结果信息显隐控制
        resChgInfoVisibleCtrl();
        // 显示申诉信息面板
        showTopAppealPanel();
        // 单据信息栏面板显示
        showBillMsgFlex();
        // 认证资料面板控制
        showCermaterialpanel();
        // 协调主单入口显隐
        boolean visible = RESO_SERVICE.getResoDetailLabelVisible(getModel().getDataEntity().getLong("id"));
        getView().setVisible(visible, "showresodetail");
    }

    /**
     * 变更结果信息显隐控制
     */
    private void resChgInfoVisibleCtrl() {
        DynamicObject cerApplyBill = (DynamicObject)this.getModel().getDataEntity();
        String isAppeal = cerApplyBill.getString("isappreal");
        Long cerAppealId = cerApplyBill.getLong("cerappealid");
        boolean notExistAppeal = !"1".equals(isAppeal);
        if (notExistAppeal) {
            this.getView().setVisible(Boolean.FALSE, "appealbillno", "appealtime", "appealstatus", "appealresult");
        } else {
            // 查询申诉单数据
            DynamicObject appealBill = appealDealApplicationService.queryAppealById("billno,handletime,appealstatus,appealresult,appealtime",cerAppealId);
            this.getModel().setValue("appealbillno", appealBill.getString("billno"));
            this.getModel().setValue("appealtime", appealBill.getDate("appealtime"));
            this.getModel().setValue("appealstatus", appealBill.getString("appealstatus"));
            this.getModel().setValue("appealresult", appealBill.getString("appealresult"));
        }
        DynamicObject chgResultUser = cerApplyBill.getDynamicObject("chgresultuser");
        boolean notChangeResult = HRObjectUtils.isEmpty(chgResultUser);
        if (notChangeResult) {
            this.getView().setVisible(Boolean.FALSE, "chgresultuser", "chgresulttime", "cerresult", "chgresultreason");
        }
        if (notExistAppeal && notChangeResult) {
            this.getView().setVisible(Boolean.FALSE, "reschginfoflex");
        }
    }

    /**
     * 认证资料面板控制
     */
    private void showCermaterialpanel() {
        String cerStatus = this.getModel().getDataEntity().getString("cerstatus");
        if (CommUtils.anyMatchStr(cerStatus, CerStatusEnum.CER_IN.getNumber(), CerStatusEnum.CER_DONE.getNumber(), CerStatusEnum.CER_TERMINATE.getNumber())) {
        	AttachmentUtils.containerCollapse(this,"attachmentpanel","cermaterialpanel");
        }else {
        	AttachmentUtils.containerCollapse(this, "attachmentpanel", "cermaterialpanel", false);
        }
    }

    /**
     * 单据信息栏面板显示
     */
    private void showBillMsgFlex() {
        String cerStatus = this.getModel().getDataEntity().getString("cerstatus");
        if (HRStringUtils.isEmpty(cerStatus)) {
            this.getView().setVisible(Boolean.FALSE, "billmsgflex");
            return;
        } else {
            this.getView().setVisible(Boolean.TRUE, "billmsgflex");
        }
        // 隐藏所有表单控件
        this.getView().setVisible(Boolean.FALSE, "submiter", "submittime", "procendtime", "terminater", "terminatetime", "terreason");
        DynamicObject org = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("org");
        if (!HRObjectUtils.isEmpty(org)) {
            // orgview is a display copy of the org name. beforeClosed marks it as not changed so
            // this write does not trigger a save prompt.
            this.getModel().setValue("orgview", ((DynamicObject)org).getString("name"));
        }
        if (CerStatusEnum.CER_IN.getNumber().equals(cerStatus)) {
            this.getView().setVisible(Boolean.TRUE, "submiter", "submittime");
        } else if (CerStatusEnum.CER_DONE.getNumber().equals(cerStatus)) {
            long applyId = getModel().getDataEntity().getLong("id");
            // The reso service is queried with this bill's id, and only the handletime of the
            // first returned record becomes the process end time; with no records the field stays
            // as loaded.
            DynamicObject[] resyDy = RESO_SERVICE.queryDatasByBillNo("handletime", applyId);
            if (HRArrayUtils.isNotEmpty(resyDy)) {
                this.getModel().setValue("procendtime", resyDy[0].getDate("handletime"));
            }
            this.getView().setVisible(Boolean.TRUE, "submiter", "procendtime");
        } else if (CerStatusEnum.CER_TERMINATE.getNumber().equals(cerStatus)) {
            this.getView().setVisible(Boolean.TRUE, "terminater", "terminatetime", "terreason");
        }
    }

    /**
     * Only a change of record is handled. The new employee's data is copied in first, then every
     * field that depended on the previous employee is wiped: applytype, standard, level and plan
     * are cleared, standard and level are disabled, and the limit fields are hidden. Attachments
     * are removed both from storage for this bill pk and from the panel, entryentity rows are
     * deleted, and the page cache keys for plan, apply type and source are removed. Together this
     * prevents stale selections from surviving an employee switch.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();
        // 档案信息变更
        if (HRStringUtils.equals(changeName, "record")) {
            Object talentFile = this.getModel().getValue("record");
            boolean contentVisible = talentFile != null;
            this.getView().setVisible(contentVisible, "flexpanelap2");
            // 从人员信息获取信息
            constructPersonInfo();
            // 字段清空操作
            setControlIsNull("applytype", "cerstand", "cerlevel", "cerplan");
            //禁用控件
            setControlEnable(false, "cerstand", "cerlevel");
            getView().setVisible(Boolean.FALSE, "limitexdate", "directapply", "limitlowtenure");
            //修改认证计划数据时，不改变dataChanged为true
            FORM_SERVICE.setPropertyNotDataChanged(getModel(), "cerplan");
            // The panel is first rebound to an empty list and the stored attachments are removed.
            // After that, whatever the panel still reports is removed item by item.
            AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
            //附件初始化
            attachmentPanel.bindData(new ArrayList<>());
            //清除所有附件
            AttachmentServiceHelper.remove("caqm_cerapplybill",this.getModel().getDataEntity().getPkValue());
            List<Map<String, Object>> attachList =attachmentPanel.getAttachmentData();
            if(!CollectionUtils.isEmpty(attachList)){
                attachList.forEach(attachmentPanel::remove);
            }
            // 删除申请认证明细
            AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
            model.deleteEntryData("entryentity");
            //更新缓存
            this.getModel().updateCache();
            this.getPageCache().batchRemove(Lists.newArrayList("changePlan",
                    "changePlanOld",
                    "applyType",
                    "applyTypeOld",
                    "cacheSourceId"));
        }
    }

    /**
     * 设置控件可用状态
     * @param bo                文本控件true：可用状态，false：不可用状态
     * @param controlKeys       控件数组
     */
    private void setControlEnable(Boolean bo, String... controlKeys){
        for(String key : controlKeys){
            getView().setEnable(bo,key);
        }
    }
    /**
     * 设置控件值为空
     * @param controlKeys       控件数组
     */
    private void setControlIsNull(String... controlKeys){
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // 开启暂停
        model.beginInit();
        for(String key : controlKeys){
            this.getModel().setValue(key ,null);
        }
        // 关闭暂停
        model.endInit();
        this.getView().updateView();
    }

    /**
     * Returns true, after showing a tip, only when isempcer is "2". Save and submit then cancel
     * the operation, so such a bill cannot be saved or submitted from this page.
     */
    private boolean validateEmpTips() {
        if ("2".equals(this.getModel().getDataEntity().getString("isempcer"))) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("当前认证申请单非本人发起，请重新打开页面。", "CerApplyPlugin_5", "tdc-caqm-formplugin"));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only FormOperate sources are checked. viewchart only sets up the flowchart and does not
     * cancel. Save and submit each stop at the first failed check. Save runs: initiator flag, then
     * person present, then license, then plan flag. Submit runs: initiator flag, then license,
     * then plan flag, then workflow availability.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (!(source instanceof FormOperate)) {
            return;
        }
        FormOperate button = (FormOperate)source;
        String operateKey = button.getOperateKey();
        //流程进度设置流程图背景
        if(HRStringUtils.equals(operateKey,"viewchart")){
            WorkflowServiceHelper.viewFlowchart(getView().getPageId(), getModel().getDataEntity().getLong("id"));
        }
        // 保存按钮
        if (HRStringUtils.equals(operateKey, "save")) {
            // 判断是否本人发起
            if (validateEmpTips()) {
                args.setCancel(true);
                return;
            }
            // 设置成'待提交'
            this.getModel().getDataEntity().set("cerstatus", CerStatusEnum.SUBMIT_NO.getNumber());
            // 判断员工是否存在(保存需要判断)
            if (HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("person.id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“员工”。", "CerApplyPlugin_1", "tdc-caqm-formplugin"));
                args.setCancel(true);
                return;
            }
            // 许可校验
            if (permVerification(args)) {
                return;
            }
            // 设置是否计划认证标识
            setPlan();
        }
        // 提交按钮
        if (HRStringUtils.equals(operateKey, "submit")) {
            // 判断是否本人发起
            if (validateEmpTips()) {
                args.setCancel(true);
                return;
            }
            // 许可校验
            if (permVerification(args)) {
                return;
            }
            // 设置是否计划认证标识
            setPlan();
            // 未匹配到可用的认证工作流时提示并取消提交
            if(!WorkflowServiceHelper.existProcDefByEntityNumber("caqm_cerapplybill")
            || CollectionUtils.isEmpty(WorkflowServiceHelper.getEnabledProcesses(this.getModel().getDataEntity(),"submit"))
            ){
                this.getView().showErrorNotification(ResManager.loadKDString("未能匹配到已有的认证工作流，请先完成相关流程配置。", "CerApplyPlugin_4", "tdc-caqm-formplugin"));
                args.setCancel(true);
                return;
            }
            // 设置是否计划认证标识
            setPlan();
        }
    }

    /**
     * Runs the license check for the bill's person id against this bill entity. State FORBID takes
     * its message from DATA.message, and state FAIL takes it from MSG. Either way the message is
     * shown, set as the cancel message and the operation is cancelled, returning true. Any other
     * state returns false and lets the operation continue.
     */
    private boolean permVerification(BeforeDoOperationEventArgs args) {
        long personId = this.getModel().getDataEntity().getLong("person.id");
        Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId("23I=2OCSI59N", "caqm_cerapplybill", Lists.newArrayList(personId));
        String state = (String)certRstMap.get("STATE");
        if ("FORBID".equals(state)) {
            Map<String, Object> data = (Map)certRstMap.get("DATA");
            String message = (String)data.get("message");
            this.getView().showErrorNotification(message);
            args.setCancelMessage(message);
            args.setCancel(true);
            return true;
        } else if ("FAIL".equals(state)) {
            String message = (String)certRstMap.get("MSG");
            this.getView().showErrorNotification(message);
            args.setCancelMessage(message);
            args.setCancel(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断该认证申请单为完整流程还是简化流程
     */
    private void setPlan() {
        if (!HRObjectUtils.isEmpty(this.getModel().getDataEntity(true).getDynamicObject("cerplan"))) {
            this.getModel().getDataEntity().set("isplan", '1');
        } else {
            this.getModel().getDataEntity().set("isplan", '0');
        }
        this.getModel().getDataEntity().set("isappreal", '0');
    }

    /**
     * The user ids are resolved for every operation: the bill's person id is put under the key
     * person and mapped through the HR personnel service. Only the submit message uses the result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        DynamicObject applyInfo = this.getModel().getDataEntity();
        long applyId = applyInfo.getLong("id");
        Map<String, List<Long>> idMaps = new HashMap(16);
        List<Long> pids = new ArrayList();
        pids.add(applyInfo.getLong("person.id"));
        idMaps.put("person", pids);
        List<Long> userId = HRPI_SERVICE.getUserIdByPersonInfo(idMaps);
        // 执行保存操作后，触发刷新事件
        if (afterDoOperationEventArgs.getOperateKey().equals("save") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
        // 执行提交操作后，触发刷新事件并发送消息
        if (afterDoOperationEventArgs.getOperateKey().equals("submit") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
            // The template message goes to the resolved user ids, with this bill's id as the
            // source, and only after a successful submit.
            MESSAGE_SERVICE.sendTemplateMessage(applyId, userId, "caqm_empapplybill", "caqm_apply");
        }
        if (afterDoOperationEventArgs.getOperateKey().equals("watchexamdetail") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            showExamineForm("examentry", "examineid");
        }
        // 认证终止
        if ("terminate_don".equals(afterDoOperationEventArgs.getOperateKey())
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 终止协同待办
            OperationServiceHelper.executeOperate("terminate_flow","caqm_cerapplybill",new Object[]{getModel().getDataEntity().getPkValue()}, null);
            // 刷新视图
            this.getView().invokeOperation("refresh");
        }
        // 认证终止
        if ("terminate_bill".equals(afterDoOperationEventArgs.getOperateKey())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 打开终止弹窗
            FORM_SERVICE.showTerminateDialog(
                    this.getView(),
                    getModel().getDataEntity().getLong("id"),
                    this.getModel().getDataEntity().getString("person.name"),
                    this.getClass().getName());
        }
        // 展示协调单
        if ("showresodetail".equals(afterDoOperationEventArgs.getOperateKey())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // With no reso bill for this apply id the method returns; this is the last branch, so
            // nothing else is skipped.
            DynamicObject resoBill = RESO_SERVICE.queryByApplyIds("id", applyId);
            if (resoBill == null) {
                return;
            }
            long resoBillId = resoBill.getLong("id");
            examResoService.showCerResoDetail(this.getView(), resoBillId);
        }
    }

    /**
     * Uses the currently selected row of the given entry. For example, if the third examentry row
     * is current, the examineid of that row is passed as the id parameter. caqm_arrangedetail
     * opens modal and read-only, with exdetail_tag set to the apply variant.
     */
    private void showExamineForm(String entryName, String idParm) {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        long examineBillId = ((DynamicObject)entryEntity.get(entryCurrentRowIndex)).getLong(idParm);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("exdetail_tag",  "exdetail_tag_apply");
        formShowParameter.setFormId("caqm_arrangedetail");
        formShowParameter.setCustomParam("id", examineBillId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Any hyperlink in entryentity is treated as a template download for its row. templateurl is
     * resolved to a full attachment URL and the bill's form id and the app id caqm are appended as
     * query parameters; rows without a templateurl are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String attachurl = ((DynamicObject)entryEntity.get(hyperLinkClickEvent.getRowIndex())).getString("templateurl");
        logger.info("CerApplyPlugin hyperLinkClick attachurl ===== " + attachurl);
        if (!HRObjectUtils.isEmpty(attachurl)) {
            String urlText = UrlService.getAttachmentFullUrl(attachurl);
            logger.info("CerApplyPlugin hyperLinkClick urlText ===== " + urlText);
            // 下载模板文件
            this.getView().download(urlText + "&fId=" + "caqm_cerapplybill" + "&appId=caqm");
        }
    }

    /**
     * 监听回调事件
     *
     * @param closedCallBackEvent 回调事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        if ("termination".equals(actionId)) {
            // 监听回调事件,获取终止弹窗返回数据
            final Map<String, Object> returnMap =
                    FORM_SERVICE.castMap(closedCallBackEvent.getReturnData(), String.class);
            if (Objects.isNull(returnMap) || returnMap.isEmpty()) {
                return;
            }
            // 是否关闭状态
            final Boolean isTermination = (Boolean)returnMap.get("isClose");
            // 关闭终止弹窗
            if (Objects.isNull(isTermination) || !isTermination) {
                return;
            }
            OperateOption operateOption = OperateOption.create();
            // The reason typed in the dialog is passed to terminate_don as an operation variable
            // named terreason.
            operateOption.setVariableValue("terreason", String.valueOf(returnMap.get("terreason")));
            // 执行终止操作
            this.getView().invokeOperation("terminate_don", operateOption);
        }
    }

    /**
     * When the caller supplies formPkId as a custom parameter, it becomes the pk of the bill to
     * load; an empty or missing value leaves the show parameter unchanged.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = (BillShowParameter)e.getSource();
        String pkId = (String)billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    /**
     * <p>根据人事档案信息关联相关字段</p>
     */
    private void constructPersonInfo() {
        IDataModel model = this.getModel();
        DynamicObject talentFile = model.getDataEntity(true).getDynamicObject("record");
        if (HRObjectUtils.isEmpty(talentFile)) {
            this.getModel().setValue("person", null);
            return;
        }
        // 设置员工
        DynamicObject employee = talentFile.getDynamicObject("employee");
        model.setValue("employee", employee);
        // 员工任职经历
        DynamicObject empJobRel = HRPI_SERVICE.getEmpJobRelByEmpProsel("company, adminorg, position, job",
                talentFile.getLong("empposrel.id"));
        if (HRObjectUtils.isEmpty(empJobRel)) {
            return;
        }
        // 设置相关字段
        model.setValue("positionhis", empJobRel.getLong("position.id"));
        model.setValue("jobhis", empJobRel.getLong("job.id"));
        model.setValue("adminorghis", empJobRel.getLong("adminorg.id"));
        model.setValue("companyhis", empJobRel.getLong("company.id"));
        model.setValue("companyage", HRPI_SERVICE.getCompanyServiceAge(employee.getLong("id")));
        // 获取学历
        DynamicObject eduDy = HRPI_SERVICE.getEducation(talentFile.getLong("person.id"));
        long personId = talentFile.getLong("person.id");
        String depEmpId = HRPI_SERVICE.getPrimaryEmposorgrels(personId);
        // The primary org relation id comes back as a string and is parsed to a Long. The direct
        // superior map is then looked up with that same Long, and the id of the first superior in
        // its list is used.
        if (!HRStringUtils.isEmpty(depEmpId)) {
            Long depEmpLongId = Long.valueOf(depEmpId);
            Map<Long, List<Map<String, Object>>> directSuperiorList = HRPI_SERVICE.getDirectSuperiorByDepempId(depEmpLongId);
            if (directSuperiorList.size() > 0) {
                model.setValue("supervisor", directSuperiorList.get(depEmpLongId).get(0).get("id"));
            }
        }
        // With no education record, the education field is set to 0L instead of an object.
        model.setValue("education", HRObjectUtils.isEmpty(eduDy) ? 0L : eduDy.getLong("id"));
        model.setValue("person", talentFile.get("person"));
        
        //修改人员以及相关信息时，不改变dataChanged为true
        FORM_SERVICE.setPropertyNotDataChanged(getModel(),"person", "employee","positionhis",
                "jobhis","adminorghis","companyhis","companyage","education");
    }

    /**
     * 展示认证卡片内容
     */
    private void showHeadInfo() {
        String cerStatus = this.getModel().getDataEntity().getString("cerstatus");
        // 已提交的单据
        if (!HRStringUtils.isEmpty(cerStatus) && !CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)) {
            this.getView().setVisible(Boolean.FALSE, "headbillinfo", "personinfocardedit", "personandbtnflex", "cerplanpanel");
            this.getView()
                    .setVisible(Boolean.TRUE, "personinfocardview", "standflex", "flexpanelap13", "viewhisflex");
            // 页面均不可编辑
            this.getView().setEnable(Boolean.FALSE, "cerapplypanel", "cermaterialpanel", "attachmentpanel");
            // 展示人员信息卡片
            FORM_SERVICE.showPersonInfoCard(getView(), "caqm_certificatebaseinfo", "personinfocardview");
            // 展示申请单卡片
            FORM_SERVICE.showHeadbillCard(getView(), "caqm_applyhead", "caqm_cerapplybill", "billinfopanel");
            //卡片占位flex动态显隐
            if(!HRStringUtils.isEmpty(cerStatus) && !CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)){
                this.getView().setVisible(Boolean.FALSE, "placeholderflex");
            }else{
                this.getView().setVisible(Boolean.TRUE, "placeholderflex");
            }
            // 设置头部认证标准信息
            CerApplyFormService.setHeadStandMsg(this, this.getModel());

        } else {
            // 未提交的单据
            this.getView().setVisible(Boolean.FALSE, "headflexview", "standflex", "flexpanelap13", "viewhisflex");
            DynamicObject person = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("person");
            if (HRObjectUtils.isEmpty(person)) {
                logger.info(MessageFormat.format("CerApplyPlugin showPersonInfo is fail, person is {0}", person));
                this.getView().setVisible(Boolean.FALSE, "personinfocardview");
            } else {
                this.getView().setVisible(Boolean.TRUE, "personinfocardview", "personandbtnflex", "cerplanpanel");
                FORM_SERVICE.showPersonInfoCard(getView(), "caqm_certificatebaseinfo", "personinfocardview");
            }
        }
    }

    /**
     * 展示考评计划信息面板
     *
     * @param applyId 申请单id
     * @param plugin  plugin
     */
    private void showExamineInfo(long applyId, AbstractFormPlugin plugin) {
        this.getView().setVisible(Boolean.TRUE, "examineinfopanel");
        // 是否由评委考评
        Boolean judgesEval = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
        if (!judgesEval) {
            this.getView().setVisible(Boolean.FALSE, "examentry");
            return;
        }
        DynamicObject[] examineArrays = EXAMINE_SERVICE.queryOriginalArrayForApply(
                "id, examinestatus, handler,handler.name, handler.number, examschedule.cergroup, examineresult, examineopinion,billstatus", applyId);
        List<Map<String, Object>> paramsList = new ArrayList<>();
        EntryGrid operateField = plugin.getControl("examentry");
        if (HRArrayUtils.isNotEmpty(examineArrays)) {
            // Row i of the built list becomes row i of examentry, so hiding the detail operation
            // at index i targets the same examine record.
            for (int i = 0; i < examineArrays.length; i++) {
                DynamicObject dynamicObject = examineArrays[i];
                // 存放参数列表的容器
                Map<String, Object> parmsMap = new HashMap<>(8);
                // 获取评委
                DynamicObject handler = dynamicObject.getDynamicObject("handler");
                Long groupId = dynamicObject.getLong("examschedule.cergroup.id");
                // The judge's display name and number come from the arrange service, not from the
                // handler's own name and number fields.
                Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, handler,"CM");
                parmsMap.put("examinename", judgeInfoMap.get("name"));
                parmsMap.put("exernum", judgeInfoMap.get("number"));
                parmsMap.put("cergroup", groupId);
                parmsMap.put("examinestatus", dynamicObject.get("examinestatus"));
                // A record that is not yet examined, or whose billstatus is "A", shows blank
                // result and opinion, and its view-detail operation is hidden for that row.
                if (ExamineStatusEnum.EXAMINE_NO.getNumber().equals(dynamicObject.getString("examinestatus"))
                    || "A".equals(dynamicObject.getString("billstatus"))) {
                    parmsMap.put("examineresult", "");
                    parmsMap.put("examineopinion", "");
                    operateField.hideOperateItems("operationcolumnap", i, Lists.newArrayList("watchexamdetail"));
                } else {
                    parmsMap.put("examineresult", dynamicObject.get("examineresult"));
                    parmsMap.put("examineopinion", dynamicObject.get("examineopinion"));
                }
                parmsMap.put("examineid", dynamicObject.get("id"));
                paramsList.add(parmsMap);
            }
        }
        // 写入考评分录
        CommonUtils.setDataForEntry(this.getView(), "examentry", new String[] {"examinestatus", "examinename", "exernum", "cergroup", "examineresult", "examineopinion", "examineid"},
            paramsList);
        // 改变颜色
        DynamicObjectCollection examentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("examentry");
        // Rows whose examineresult equals the pass value are coloured #1ba854.
        if (HRCollUtil.isNotEmpty(examentry)) {
            CerApplyFormService.changeEntryEntityColor(this, examentry, "examentry", ExamineResultEnum.PASS.getNumber(), "examineresult", "#1ba854");
        }
    }

    /**
     * 展示自我评估面板
     */
    private void showSelfAssess(boolean curActIsSelfAsses) {
        // 展示自评信息
        Boolean showSelfFlex = CerApplyFormService.showSelfAssEntity(
                this.getModel().getDataEntity().getLong("id"),
                curActIsSelfAsses,
                this,
                "examassview");
        this.getView().setVisible(showSelfFlex, "selfassesspanel");
    }

    /**
     * 展示员工资格审核
     */
    private void showQualExam() {
        this.getView().setVisible(Boolean.TRUE, "qualexam");
    }

    /**
     * 动态展示面板
     */
    private void dynamicShowPanel() {
        // 获取协同链
        String actvChain = this.getModel().getDataEntity().getString("actvchain");
        long applyId = this.getModel().getDataEntity().getLong("id");

        if ("3".equals(this.getModel().getDataEntity().getString("isempcer"))) {
            showSelfAssess(false);
        }

        if (HRStringUtils.isEmpty(actvChain)) {
            return;
        }
        // 分割协同链，并展示相应的面板
        String[] actvArr = actvChain.split("->");
        // 拿到最后一个节点
        String lastActv = "";
        if (HRArrayUtils.isNotEmpty(actvArr)) {
            lastActv = actvArr[actvArr.length - 1];
        }
        // Copied into a variable that is not reassigned so that the lambda below can read it.
        String finalLastActv = lastActv;
        Arrays.stream(actvArr).forEach(actvStr -> {
            switch (actvStr) {
                // 自评和修订自评
                case "caqm_empselfassess":
                    boolean curActIsSelfAsses = finalLastActv.equals(actvStr);
                    showSelfAssess(curActIsSelfAsses);
                    break;
                // 员工资格审核
                case "caqm_qualexamine":
                    showQualExam();
                    break;
                // 安排考试
                case "caqm_examschedule":
                    showExamineInfo(applyId, this);
                    // Maps each control key used by the resolution display to itself. The
                    // resolution details are written only when the form service says they apply to
                    // this bill.
                    Map<String, String> controlMap = new HashMap<>(3);
                    controlMap.put("handler", "handler");
                    controlMap.put("resoresult", "resoresult");
                    controlMap.put("opinion", "opinion");
                    controlMap.put("resultflex", "resultflex");
                    if (CerApplyFormService.isShowResoMsg(this, applyId, controlMap)) {
                        CerApplyFormService.showApplyResolution(this, applyId, controlMap);
                    }
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * 审核面板显隐
     */
    private void showAuditPanel() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String actvChain = dataEntity.getString("actvchain");
        String lastActvChain = HRStringUtils.isEmpty(actvChain) ? "" : CommonUtils.getLastChainNode(actvChain, ">");
        if (!HRObjectUtils.isEmpty(this.getView().getParentView())) {
            // 父页面属于caqm应用且当前节点为认证审核时显示审核面板
            FormShowParameter formShowParameter = this.getView().getParentView().getFormShowParameter();
            if ("caqm".equals(formShowParameter.getAppId()) && "caqm_cerauditflowbill".equals(lastActvChain)) {
                this.getView().setVisible(Boolean.TRUE, "auditpanel");
            } else {
                this.getView().setVisible(Boolean.FALSE, "auditpanel");
            }
        }
    }

    /**
     * 顶部申诉结果面板展示
     */
    private void showTopAppealPanel() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date appealTime = dataEntity.getDate("appealtime");
        Date chgResultTime = dataEntity.getDate("chgresulttime");
        boolean notExistAppeal = HRObjectUtils.isEmpty(appealTime);
        if (notExistAppeal) {
            this.getView().setVisible(Boolean.FALSE, "appealpanelap");
        }
        boolean notChangeResult = HRObjectUtils.isEmpty(chgResultTime);
        // 变更结果面板展示
        if (notChangeResult) {
            this.getView().setVisible(Boolean.FALSE, "chgresulttips");
        } else {
            String chgResultReason = dataEntity.getString("chgresultreason");
            Label chgReasonLabel = this.getControl("chgreasonlabel");
            chgReasonLabel.setText(chgResultReason);
        }
        // 两个结果都有，展示最后有变化的
        if (!notExistAppeal && !notChangeResult) {
            boolean appealIsLast = appealTime.after(chgResultTime);
            this.getView().setVisible(appealIsLast, "appealpanelap");
            this.getView().setVisible(!appealIsLast, "chgresulttips");
        }
    }

    /**
     * 根据单据状态，设置按钮显隐
     */
    private void showButton() {
        // 认证终止按钮控制
        if (!CerStatusEnum.CER_IN.getNumber().equals(this.getModel().getDataEntity().getString("cerstatus"))) {
            this.getView().setVisible(Boolean.FALSE, "terminate");
        } else {
            this.getView().setVisible(Boolean.TRUE, "terminate");
        }
        if (!HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("cerstatus"))
            && !CerStatusEnum.SUBMIT_NO.getNumber().equals(this.getModel().getDataEntity().getString("cerstatus"))) {
            // 保存按钮控制
            this.getView().setVisible(Boolean.FALSE, "bar_save");
            // 提交按钮控制
            this.getView().setVisible(Boolean.FALSE, "bar_submit");
            // 编辑按钮控制
            this.getView().setVisible(Boolean.FALSE, "bar_edit");
        }
    }

    /**
     * 员工档案的过滤
     *
     * @param beforeF7SelectEvent 参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(name, "record")) {
            // 对档案进行过滤
            QFilter orgFilter = new QFilter("org", "=", getModel().getDataEntity().get("org.id"));
            QFilter dataStatusQfilter = new QFilter("datastatus", "=", "1");
            QFilter isCurrentVer = new QFilter("iscurrentversion", "=", "1");
            List<QFilter> list = beforeF7SelectEvent.getCustomQFilters();
            list.add(orgFilter);
            list.add(dataStatusQfilter);
            list.add(isCurrentVer);
        }
    }

    /**
     * 员工档案F7选择完毕后的事件
     *
     * @param evt 事件参数
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // 选择员工档案后的检查
        if ("record".equals(key)) {
            DynamicObject talentFile = this.getModel().getDataEntity().getDynamicObject("record");
            if (talentFile == null) {
                return;
            }
            long personId = talentFile.getLong("person.id");
            // 许可校验
            Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId("23I=2OCSI59N", "caqm_cerapplybill", Lists.newArrayList(personId));
            String state = (String)certRstMap.get("STATE");
            if ("FORBID".equals(state)) {
                Map<String, Object> data = (Map)certRstMap.get("DATA");
                String message = (String)data.get("message");
                this.getView().showErrorNotification(message);
                this.getModel().setValue("record", null);
            }
            // 校验不通过
            if ("FAIL".equals(state)) {
                String message = (String)certRstMap.get("MSG");
                this.getView().showErrorNotification(message);
                this.getModel().setValue("record", null);
            }
        }
    }

    /**
     * person and orgview are filled by this plugin rather than by the user, so they are marked as
     * not changed before closing, along with handletime.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //把dataChange的变更置为 false 避免卡片弹出修改保存提示弹窗
        FORM_SERVICE.setPropertyNotDataChanged(getModel(), "person","orgview", "handletime");
    }
}
