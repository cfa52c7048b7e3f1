/*
 * Runs the edit form for arranging a certification exam. It picks judges (examer) and one result
 * handler (resoer), either from the members of a certificate group or, when no group is set, from
 * service-platform users, and later lets them be changed once the exam is under way. Control
 * passes through registerListener, the bind events, beforeF7Select (which filters each picker and
 * tags its close-callback id), closedCallBack (which fills the card entries), and propertyChanged
 * and confirmCallBack (which ask for confirmation and persist a change). The page cache carries
 * the staged judge fields and a Base64-serialized map of a pending result-handler change between
 * these callbacks. cerGroupIsNotEmpty decides, almost everywhere, whether the group fields or the
 * bos_ fields are used.
 */
package kd.tdc.caqm.formplugin.web.examine;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.BosService;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineResultEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 认证考核安排
 */
public class ExamArrangePlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final String SAVE = "save";
    private static final String OP_STARTEXAM = "startexam";
    /**
     * Confirm-dialog callback id that links the judge-change prompt raised in propertyChanged to
     * the branch in confirmCallBack that performs the change.
     */
    private static final String BEGINCHANGEJUDGE = "beginChangeJudge";
    /**
     * Page-cache key for the certificate-group entry id of a staged replacement judge.
     * confirmCallBack parses it as a long into cergroupentryid. The platform-user path stores "0"
     * here because there is no group entry.
     */
    private static final String IDS = "ids";
    /**
     * Page-cache key for the staged judge's display name. closedCallBack writes it,
     * propertyChanged shows it in the confirm text, and confirmCallBack copies it into judgename
     * and judgenameold.
     */
    private static final String JUDGENAME = "judgeName";
    private static final String JUDGENUM = "judgeNum";
    /**
     * Upper bound on judges. closedCallBack rejects a selection that goes above it, and
     * setAddLapView hides the add card once examerentity reaches it.
     */
    private int EXAMERCOUNT_LIMIT = 20;
    /**
     * Only one result handler is allowed. setAddLapView hides the resoentry add card as soon as
     * that entry has one row.
     */
    private int RESOERCOUNT_LIMIT = 1;
    private static final Log logger = LogFactory.getLog(ExamArrangePlugin.class);

    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);
    private final ArrangeApplicationService ARRANGE_SERVICE = ServiceFactory.getService(ArrangeApplicationService.class);
    private final ExamineApplicationService EXAMINE_SERVICE = ServiceFactory.getService(ExamineApplicationService.class);
    private final ResoApplicationService RESOLUTE_SERVICE = ServiceFactory.getService(ResoApplicationService.class);
    private final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);
    private final static MsgMaintainApplicationService MSG_SERVICE = ServiceFactory.getService(MsgMaintainApplicationService.class);
    /**
     * Same service type as ARRANGE_SERVICE, held statically. getExamerData uses it to load the
     * stored arrangement by certificate application id.
     */
    private final static ArrangeApplicationService APPLYARR_SERVICE = ServiceFactory.getService(ArrangeApplicationService.class);
    /**
     * Column keys that showExamineInfo passes to setDataForEntry for the examinentity grid. The
     * row maps come from ARRANGE_SERVICE.setExamineEntry, so the two must use the same keys.
     */
    private final static String[] CERSCHEME_FIELD = new String[]{
            "examstatus",
            "handlingtime",
            "judgename",
            "judgenum",
            "incergroup",   //是否证书组  1是 0否
            "examineresult",
            "examineopinion",
            "examineid",
            "judgenameold",
            "cergroupentryid" //证书组子表id

    };
    /**
     * Column keys of the certificate-material entry (entryentity) that initCerMaterial fills from
     * the application's attachment data.
     */
    private final static String[] ENTRYENTITY_FIELD = new String[]{
            "cermaterial",
            "materialdesc",
            "materialid",
            "templatename",
            "ismustupload",
            "templateurl",
            "attachname",
            "attachurl",
            "submitmsg"
    };
    /**
     * Used only in the bosperson callback, to read the id, name and number of the chosen platform
     * user.
     */
    private static final BosService BOS_SERVICE = ServiceFactory.getService(BosService.class);
    private final static MessageService MESSAGE_SERVICE = ServiceFactory.getService(MessageService.class);
    /**
     * Opens the result-resolution detail view in afterDoOperation for the showresodetail
     * operation.
     */
    private final ExamResoCommApplicationService examResoService = ServiceFactory.getService(ExamResoCommApplicationService.class);

    /**
     * Registers this plugin as the F7 listener on six pickers (examer, resoer, personentry,
     * bosperson, bos_examer, bos_resoer), so beforeF7Select can filter them and set callback ids.
     * It also registers as the click listener on the add containers, vectors and labels of both
     * cards, so click can open the matching picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取安排评委字段
        BasedataEdit examerItems = (BasedataEdit) this.getControl("examer");
        // Without this registration the examer picker would open unfiltered, and no "examer" close
        // callback would be set.
        examerItems.addBeforeF7SelectListener(this);
        // 获取安排评委控件
        BasedataEdit resoerItems = (BasedataEdit) getControl("resoer");
        resoerItems.addBeforeF7SelectListener(this);

        // 评委员工+外部人员
        BasedataEdit personEntry = (BasedataEdit) this.getControl("personentry");
        // personentry and bosperson are not filled directly by the user. afterDoOperation clicks
        // them for the changeexamer operation, and their callbacks stage a replacement judge.
        personEntry.addBeforeF7SelectListener(this);

        // 评委员工+外部人员-变更bos用户
        BasedataEdit bosPerson = (BasedataEdit) this.getControl("bosperson");
        bosPerson.addBeforeF7SelectListener(this);

        // 评委服务平台用户选择器
        BasedataEdit bosExamer = (BasedataEdit) this.getControl("bos_examer");
        bosExamer.addBeforeF7SelectListener(this);

        // 结果处理人服务平台用户选择器
        BasedataEdit bosResoer = (BasedataEdit) this.getControl("bos_resoer");
        bosResoer.addBeforeF7SelectListener(this);

        //获取安排评委控件
        Container addexamer = this.getView().getControl("addexamer");
        //获取安排结果处理人控件
        Container addresoer = this.getView().getControl("addresoer");
        Vector examerVector = this.getView().getControl("examervector");
        Vector resoerVector = this.getView().getControl("resorvector");
        Label addExamerLabel = this.getView().getControl("addexamerlabel");
        Label addResoerLabel = this.getView().getControl("addresoerlabel");
        // The container, vector and label of each card all reach click. click treats their three
        // keys the same way, so clicking any part of the card opens the picker.
        addexamer.addClickListener(this);
        addresoer.addClickListener(this);
        examerVector.addClickListener(this);
        resoerVector.addClickListener(this);
        addExamerLabel.addClickListener(this);
        addResoerLabel.addClickListener(this);
        //添加加号按钮
        this.addClickListeners("examericon");
        this.addClickListeners("resoericon");
    }

    /**
     * Before binding, an arrangement still in ARRANGE_START gets its add-card visibility and its
     * result-handler card rebuilt from the header fields. Any other status gets the read-only
     * progress grid, the operate column and the resolution info instead. Next, judgeseval decides
     * whether stored judge rows are reloaded or all judge data is cleared and hidden. Finally, the
     * data-changed flag is reset so these programmatic fills do not count as user edits.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The status string is compared with the enum number, so a null or empty status takes the
        // else branch.
        if (ExamineArrangeEnum.ARRANGE_START.getNumber().equals(this.getModel().getDataEntity().getString("examinestatus"))) {
            this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
            editResoControll();
        } else {
            this.showExamineInfo();
            this.showOperateColumn();
            this.showResoerInfo();
        }
        //编辑的时候是否安排了评委
        Boolean judgesEval = this.getModel().getDataEntity().getBoolean("judgeseval");
        if (judgesEval) {
            // Reloads the stored judge rows only in EDIT status and only when examerentity is
            // empty, so rows already on the page are not duplicated.
            if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()) && CollectionUtils.isEmpty(this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity"))) {
                List<Map<String, Object>> newresorList = this.getExamerData();
                if (HRCollUtil.isNotEmpty(newresorList)) {
                    CommonUtils.setDataForEntry(this.getView(), "examerentity",
                            new String[]{"examername", "examernum", "examperson", "examemployee", "ctteeper", "cergroupviewid", "isemp"}, newresorList);
                }
            }
        } else {
            //将评委部分的信息清空
            this.resetExamerMsg();
            this.getView().setVisible(judgesEval, "examertitleflex", "examerentryflex");
        }
        //回显单据流程进度
        this.showBillMsgFlex();
        // Every setValue above marks the model as changed. Resetting the flag here keeps the close
        // check from prompting on a page the user has not touched.
        this.getModel().setDataChanged(false);
    }

    /**
     * 回显单据流程进度
     */
    private void showBillMsgFlex() {
        // Reads submitter, termination and reason data from the linked certificate application. If
        // the application is not found, the progress block is left exactly as the layout defines
        // it.
        Long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        DynamicObject applyObj = APPLY_SERVICE.queryApplyById("submiter,submittime,terminater,terminatetime,terreason", applyId);
        if (HRObjectUtils.isEmpty(applyObj)) {
            return;
        }
        String schStatus = this.getModel().getDataEntity().getString("examinestatus");
        // An empty arrangement status means there is no progress to show, so the whole block is
        // hidden.
        if (HRStringUtils.isEmpty(schStatus)) {
            this.getView().setVisible(Boolean.FALSE, "billmsgflex");
            return;
        }
        this.getView().setVisible(Boolean.TRUE, "billmsgflex");
        // Hides every progress field first. The status branches below then reveal only the fields
        // that apply.
        this.getView().setVisible(Boolean.FALSE, "submiter", "submittime", "handler", "handletime", "terminater", "terminatetime", "terreason");
        // A not-yet-started arrangement shows only who submitted the application and when, copied
        // from the application.
        if (ExamineArrangeEnum.ARRANGE_START.getNumber().equals(schStatus)) {
            //填开人展示流程
            this.getModel().setValue("submiter", applyObj.get("submiter"));
            this.getModel().setValue("submittime", applyObj.get("submittime"));
            this.getView().setVisible(Boolean.TRUE, "submiter", "submittime");
            return;
        }
        // Checking, decision and complete reveal the handler fields. Their values are not set
        // here, so they show whatever the bound data already holds.
        if (CommUtils.anyMatchStr(schStatus, ExamineArrangeEnum.ARRANGE_CHECKING.getNumber(), ExamineArrangeEnum.ARRANGE_DECISION.getNumber(), ExamineArrangeEnum.ARRANGE_COMPLETE.getNumber())) {
            //结果处理人
            this.getView().setVisible(Boolean.TRUE, new String[]{"handler", "handletime"});
        } else if (CommUtils.anyMatchStr(schStatus, ExamineArrangeEnum.ARRANGE_TERMINATE.getNumber())) {
            //直接回显证书申请单的字段
            this.getModel().setValue("terminater", applyObj.get("terminater"));
            this.getModel().setValue("terminatetime", applyObj.get("terminatetime"));
            this.getModel().setValue("terreason", applyObj.get("terreason"));
            this.getView().setVisible(Boolean.TRUE, "terminater", "terminatetime", "terreason");
        }
    }

    /**
     * Loads the saved arrangement for the same certificate application and turns each examer row
     * into a map with the seven keys that setDataForEntry writes into examerentity. With no saved
     * arrangement the list is empty. confirmCallBack reads the cergroupviewid values from this
     * list by row position.
     */
    private List<Map<String, Object>> getExamerData() {
        DynamicObject arrBill = APPLYARR_SERVICE.queryByApplyId("id,cergroup,examerentity,examerentity.examperson,"
                + "examerentity.ctteeper,examerentity.examemployee,"
                + "examerentity.cergroupviewid,examerentity.isemp,examerentity.examername,examerentity.examernum,cttresoer,empresoer", this.getModel().getDataEntity().getLong("cerapply.id"));
        List<Map<String, Object>> newresorList = new ArrayList<>(16);
        if (arrBill != null) {
            DynamicObjectCollection arrColl = arrBill.getDynamicObjectCollection("examerentity");
            for (DynamicObject arrExamer : arrColl) {
                Map<String, Object> mapReso = new HashMap<>(8);
                mapReso.put("examername", arrExamer.get("examername"));
                mapReso.put("examernum", arrExamer.get("examernum"));
                mapReso.put("examperson", arrExamer.get("examperson"));
                mapReso.put("examemployee", arrExamer.get("examemployee"));
                mapReso.put("ctteeper", arrExamer.get("ctteeper"));
                mapReso.put("cergroupviewid", arrExamer.get("cergroupviewid"));
                mapReso.put("isemp", arrExamer.get("isemp"));
                newresorList.add(mapReso);
            }

        }
        return newresorList;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Tab arrangetabap = this.getControl("arrangetabap");
        arrangetabap.activeTab("reviewmsgtab");
        DynamicObject arrangeInfo = this.getModel().getDataEntity();
        Long applyId = arrangeInfo.getLong("cerapply.id");
        // A zero application id means there is nothing to load. The self-assessment panel and
        // material entry are hidden, a log line is written, and every later step is skipped.
        if (applyId.longValue() == 0L) {
            this.getView().setVisible(Boolean.FALSE, "selfassesspanel", "entryentity");
            logger.info(MessageFormat.format("ExamArrangePlugin afterBindData is fail, applyId is {0}", applyId));
            return;
        }
        DynamicObject applyBill = APPLY_SERVICE.queryApplyById("id,person,employee,selfassresult,description,"
                + "cerduration,cerdurationunit,islimitexdate,entryentity,entryentity.materialdesc,entryentity.ismustupload,"
                + "entryentity.cermaterial,entryentity.attachname,entryentity.attachurl,terminater,terminatetime", applyId);
        this.showHeadInfo(applyBill);
        // showHeadInfo fills model fields. Clearing the flag right after keeps those fills from
        // counting as edits.
        this.getModel().setDataChanged(false);

        //加载拟取证方案和证书标准值
        FORM_SERVICE.showCerPlan(this.getModel(), this.getView());
        //只有自评申请时才显示表单预览
        DynamicObject[] applyInfo = APPLY_SERVICE.querysApplyByFilter("id,selfassentry.id",applyId);
        // Collects the selfassentry collection of each application returned. The preview panel is
        // shown only when the first one has at least one row.
        List<DynamicObjectCollection> selfassentry = Arrays.stream(applyInfo).map(apply -> apply.getDynamicObjectCollection("selfassentry")).collect(Collectors.toList());
        if (HRCollUtil.isEmpty(selfassentry) || selfassentry.get(0).size() == 0) {
            this.getView().setVisible(Boolean.FALSE, "selfassesspanel");
        } else {
            this.getView().setVisible(Boolean.TRUE, "selfassesspanel");
            CerApplyFormService.showSelfAssEntity(applyId, false, this, "examassview");
        }

        this.initCerMaterial(applyId);

        // 染色  通过 绿色
        DynamicObjectCollection examentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("examinentity");
        // Rows whose examineresult equals the PASS number are coloured green in the examinentity
        // grid.
        CerApplyFormService.changeEntryEntityColor(this, examentry, "examinentity", ExamineResultEnum.PASS.getNumber(), "examineresult", "#1ba854");

        //控制查看结果处理信息按钮 是否可见
        boolean visible = RESOLUTE_SERVICE.getResoDetailLabelVisible(applyId);
        this.getView().setVisible(visible, "showresodetail");
    }

    /**
     * 选评委
     *
     * @param beforeF7SelectEvent e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each picker key gets its own filter and a close-callback id, and closedCallBack
        // dispatches on that id. Several keys can share one picker form while different callback
        // branches handle the result.
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        Long cerGroupId = this.getModel().getDataEntity().getLong("cergroup.id");
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if ("examer".equals(key)) {
            // ArrangeService.filterExamer limits the picker using the current certificate group
            // id.
            ArrangeService.filterExamer(cerGroupId, formShowParameter);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "examer"));
        }
        if ("resoer".equals(key)) {
            DynamicObject resoer = this.getModel().getDataEntity().getDynamicObject("resoer");
            List<Long> ids = new ArrayList<>();
            // When a handler is already set, its id and the current examinentity rows are passed
            // to filterExamerAndSelf. Otherwise only the group filter applies.
            if (!HRObjectUtils.isEmpty(resoer)) {
                ids.add(resoer.getLong("id"));
                ArrangeService.filterExamerAndSelf(cerGroupId, ids, formShowParameter, this.getModel().getDataEntity().getDynamicObjectCollection("examinentity"));
            } else {
                ArrangeService.filterExamer(cerGroupId, formShowParameter);
            }
            String examineStatus = this.getModel().getDataEntity().getString("examinestatus");
            // The same picker serves two flows. While the status is ARRANGE_START the callback id
            // is "resoer", which fills the card directly. In any later status it is
            // "changeresoer", which stages a change that needs confirming.
            String actionId = ExamineArrangeEnum.ARRANGE_START.getNumber().equals(examineStatus) ? "resoer" : "changeresoer";
            formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        }
        if ("personentry".equals(key)) {
            Long[] examerEntryIds = this.getExamerEntryIds();
            // Passes the ids from getExamerEntryIds, which is {0} when no judges are set, together
            // with the current examinentity rows.
            ArrangeService.filterExamerAndSelf(cerGroupId, Arrays.asList(examerEntryIds), formShowParameter, this.getModel().getDataEntity().getDynamicObjectCollection("examinentity"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "personentry"));
        }
        // 服务平台用户传参判断
        if ("bos_resoer".equals(key)) {
            // Platform-user pickers list only users whose isforbidden flag is false.
            QFilter statusQFilter = new QFilter("isforbidden", "=", false);
            beforeF7SelectEvent.addCustomQFilter(statusQFilter);
            //回调id
            String examineStatus = this.getModel().getDataEntity().getString("examinestatus");
            // As for resoer, the callback id depends on the status: the initial fill uses
            // "bos_resoer" and a later change uses "changebosresoer".
            String actionId = ExamineArrangeEnum.ARRANGE_START.getNumber().equals(examineStatus) ? "bos_resoer" : "changebosresoer";
            formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        }
        if ("bos_examer".equals(key)) {
            QFilter statusQFilter = new QFilter("isforbidden", "=", false);
            beforeF7SelectEvent.addCustomQFilter(statusQFilter);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "bos_examer"));
        }
        // 服务平台用户传参判断
        if ("bosperson".equals(key)) {
            // For a replacement platform-user judge, every user already linked on an examerentity
            // row (entityexamerbosuser) is excluded, along with forbidden users.
            DynamicObjectCollection examerentity = this.getModel().getDataEntity().getDynamicObjectCollection("examerentity");
            List<Long> list = examerentity.stream().map(item -> item.getLong("entityexamerbosuser.id")).collect(Collectors.toList());
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("isforbidden", "=", false));
            qFilters.add(new QFilter("id", "not in", list));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "bosperson"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Judges picked from the certificate group. Nothing happens unless the dialog closed with
        // btnok.
        if ("examer".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
                return;
            }
            List<Map<String, String>> employeeList = (List<Map<String, String>>) returnData.get("employee");
            List<Map<String, String>> ctteeperList = (List<Map<String, String>>) returnData.get("ctteeper");
            List<Map<String, Object>> newExamerList = new ArrayList<>();
            // Employee members become rows with isemp "1" plus person, employee, entry id and
            // unique key. Non-employee members become rows with isemp "0" plus ctteeper. All rows
            // go into one list, employees first.
            employeeList.stream().forEach(employee -> {
                Map<String, Object> map1 = new HashMap<>(16);
                map1.put("examperson", employee.get("personId"));
                map1.put("examemployee", employee.get("employee"));
                map1.put("examername", employee.get("empLoyeeName"));
                map1.put("examernum", employee.get("empLoyeeNum"));
                map1.put("isemp", "1");
                map1.put("cergroupviewid", employee.get("entryid"));
                map1.put("exameruk", employee.get("uniquekey"));
                newExamerList.add(map1);
            });

            ctteeperList.stream().forEach(ctteeper -> {
                Map<String, Object> map1 = new HashMap<>();
                map1.put("ctteeper", ctteeper.get("ctteeper"));
                map1.put("examername", ctteeper.get("ctteeperName"));
                map1.put("examernum", ctteeper.get("ctteeperNum"));
                map1.put("isemp", "0");
                map1.put("cergroupviewid", ctteeper.get("entryid"));
                map1.put("exameruk", ctteeper.get("uniquekey"));
                newExamerList.add(map1);
            });

            // The limit applies to the combined count. For example, 15 employees plus 6
            // non-employees makes 21, which is more than 20, so a tip is shown and nothing from
            // this selection is written.
            if (newExamerList.size() > EXAMERCOUNT_LIMIT) {
                this.getView().showTipNotification(ResManager.loadKDString("最多可安排{0}位评委。", "CerAppealArrangePlugin_4", "tdc-caqm-formplugin", EXAMERCOUNT_LIMIT));
                return;
            }

            // Builds the display text from employee names first, then non-employee names, skipping
            // empty names. For example, employees "A" and "B" plus member "C" give "A;B;C".
            List<String> cttStr = employeeList.stream().filter(emp -> !HRStringUtils.isEmpty(emp.get("empLoyeeName"))).map(ctteeper -> ctteeper.get("empLoyeeName")).collect(Collectors.toList());
            List<String> empStr = ctteeperList.stream().filter(ctt -> !HRStringUtils.isEmpty(ctt.get("ctteeperName"))).map(ctteeper -> ctteeper.get("ctteeperName")).collect(Collectors.toList());
            cttStr.addAll(empStr);
            // pkIds goes into the examer multi-base-data field, and the rows go into examerentity.
            // Then the add card is hidden if the limit has been reached.
            this.getView().getModel().setValue("examer", returnData.get("pkIds"));
            this.getView().getModel().setValue("examertxt", cttStr.stream().collect(Collectors.joining(";")));
            CommonUtils.setDataForEntry(this.getView(), "examerentity",
                    new String[]{"examername", "examernum", "examperson", "ctteeper", "examemployee", "cergroupviewid", "isemp", "exameruk"}, newExamerList);
            this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
        }

        // Result handler picked from the certificate group, applied only on btnok.
        if ("resoer".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
                return;
            }
            List<Map<String, String>> employeeList = (List<Map<String, String>>) returnData.get("employee");
            List<Map<String, String>> ctteeperList = (List<Map<String, String>>) returnData.get("ctteeper");
            List<Map<String, Object>> newExamerList = new ArrayList<>();
            String resoerTxt = "";
            // Only the first employee is used. It fills the row fields and the empresoer
            // reference.
            if (HRCollUtil.isNotEmpty(employeeList)) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("resoperson", employeeList.get(0).get("personId"));
                map.put("resoemployee", employeeList.get(0).get("employee"));
                map.put("resoername", employeeList.get(0).get("empLoyeeName"));
                map.put("resoernum", employeeList.get(0).get("empLoyeeNum"));
                resoerTxt = employeeList.get(0).get("empLoyeeName");
                this.getModel().setValue("empresoer", employeeList.get(0).get("employee"));
                newExamerList.add(map);
            }

            // Only the first non-employee is used. If both lists have entries, this branch runs
            // second, so its name wins in resoertxt, and both maps are written to resoentry.
            if (HRCollUtil.isNotEmpty(ctteeperList)) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("resoctteeper", ctteeperList.get(0).get("ctteeper"));
                map.put("resoername", ctteeperList.get(0).get("ctteeperName"));
                map.put("resoernum", ctteeperList.get(0).get("ctteeperNum"));
                resoerTxt = ctteeperList.get(0).get("ctteeperName");
                newExamerList.add(map);
                this.getModel().setValue("cttresoer", ctteeperList.get(0).get("ctteeper"));
            }
            // resoer takes the first returned primary key. An empty array leaves resoer unchanged.
            Object[] pkIdArray = (Object[]) returnData.get("pkIds");
            if (!ArrayUtils.isEmpty(pkIdArray)) {
                this.getModel().setValue("resoer", pkIdArray[0]);
            }
            this.getModel().setValue("resoertxt", resoerTxt);
            CommonUtils.setDataForEntry(this.getView(), "resoentry",
                    new String[]{"resoperson", "resoemployee", "resoctteeper", "resoername", "resoernum"}, newExamerList);
            this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
        }

        // Stages a replacement judge from the certificate group for the selected examinentity row.
        // The values go into the page cache and are applied only after the user confirms.
        if ("personentry".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (HRObjectUtils.isEmpty(returnData)) {
                return;
            }
            final Object[] pkIds = (Object[]) returnData.get("pkIds");
            // An empty pkIds array means nothing was picked, so nothing is staged.
            if (pkIds.length == 0) {
                return;
            }
            List<Map<String, String>> employeeList = (List<Map<String, String>>) returnData.get("employee");
            List<Map<String, String>> ctteeperList = (List<Map<String, String>>) returnData.get("ctteeper");
            Map<String, String> parmas = Maps.newHashMapWithExpectedSize(16);
            parmas.put(ExamArrangePlugin.IDS, String.valueOf(pkIds[0]));
            // When employees are present they take precedence, and the non-employee list is
            // ignored. Each value goes through validateEmpty, so missing values are cached as ""
            // rather than null.
            if (!CollectionUtils.isEmpty(employeeList)) {
                // 员工信息
                parmas.put("examperson", validateEmpty(employeeList.get(0).get("personId")));
                parmas.put("examemployee", validateEmpty(employeeList.get(0).get("employee")));
                parmas.put("examername", validateEmpty(employeeList.get(0).get("empLoyeeName")));
                parmas.put("examernum", validateEmpty(employeeList.get(0).get("empLoyeeNum")));
                parmas.put("isemp", "1");
                parmas.put("cergroupviewid", validateEmpty(employeeList.get(0).get("entryid")));
                parmas.put("uniquekey", validateEmpty(employeeList.get(0).get("uniquekey")));
            } else if (!CollectionUtils.isEmpty(ctteeperList)) {
                // 非员工信息
                parmas.put("ctteeper", validateEmpty(ctteeperList.get(0).get("ctteeper")));
                parmas.put("examername", validateEmpty(ctteeperList.get(0).get("ctteeperName")));
                parmas.put("examernum", validateEmpty(ctteeperList.get(0).get("ctteeperNum")));
                parmas.put("isemp", "0");
                parmas.put("cergroupviewid", validateEmpty(ctteeperList.get(0).get("entryid")));
                parmas.put("bosuserid", validateEmpty(ctteeperList.get(0).get("ctteeperBosUserId")));
                parmas.put("ctteeperEmpId", validateEmpty(ctteeperList.get(0).get("ctteeperEmpId")));
            }
            // Removes staged keys left over from an earlier change before adding the new ones.
            // confirmCallBack decides which handler update to run by which key is non-empty, so a
            // leftover bosuserid could otherwise redirect an employee change.
            this.clearStagedJudge();
            getPageCache().put(parmas);

            String resoerName = (String) returnData.get("name");
            // 去掉名称中的所有";"
            resoerName = resoerName.replace(";", "");
            this.getView().getPageCache().put(ExamArrangePlugin.JUDGENAME, resoerName);
            this.getView().getPageCache().put(ExamArrangePlugin.JUDGENUM, (String) returnData.get("number"));
            // A cached handlingtime of "1" is copied into the row's handlingtime field when the
            // change is confirmed.
            this.getView().getPageCache().put("handlingtime", "1");
            if ("btnok".equals(returnData.get("btn"))) {
                // Setting personentry fires propertyChanged, which shows the confirm dialog. That
                // is why the page cache has to be filled before this point.
                this.getModel().setValue("personentry", pkIds[0]);
                this.getModel().getDataEntity().getDynamicObject("personentry").getDataEntityState().setBizChanged(true);
                this.getModel().getDataEntity().getDynamicObject("personentry").getDataEntityState().setBizChangeFlags(new long[]{1L});
            }
        }

        // Platform-user selections for judges or the result handler, read through
        // ArrangeService.getCallBackSelectIds. An empty selection leaves everything unchanged.
        if ("bos_examer".equals(actionId) || "bos_resoer".equals(actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            List<Map<String, Object>> newExamerList = new ArrayList<>(8);
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }

            if ("bos_examer".equals(actionId)) {
                // The same limit as the group path applies to the number of platform users
                // selected.
                if (primaryIds.size() > EXAMERCOUNT_LIMIT) {
                    this.getView().showTipNotification(ResManager.loadKDString("最多可安排{0}位评委。", "CerAppealArrangePlugin_4", "tdc-caqm-formplugin", EXAMERCOUNT_LIMIT));
                    return;
                }
                // Sets the multi-base-data field and then reads it back, so each row's name and
                // number come from the loaded fbasedataid objects rather than from the picker's
                // return data.
                this.getView().getModel().setValue("bos_examer", primaryIds.toArray(new Long[0]));
                DynamicObjectCollection bosExamerColl = this.getModel().getDataEntity().getDynamicObjectCollection("bos_examer");
                String appendName = "";
                for (DynamicObject dynamicObject : bosExamerColl) {
                    Map<String, Object> map = new HashMap<>(3);
                    String examername = dynamicObject.getDynamicObject("fbasedataid").getString("name");
                    map.put("examername", examername);
                    map.put("examernum", dynamicObject.getDynamicObject("fbasedataid").getString("number"));
                    map.put("isemp", "0");
                    map.put("entityexamerbosuser", dynamicObject.getLong("fbasedataid_id"));
                    newExamerList.add(map);
                    // Appends each name with ';', starting without a separator. For example, "A"
                    // then "B" gives "A;B".
                    appendName = HRStringUtils.isEmpty(appendName) ? examername : CommUtils.appendStr(appendName, ";", examername);
                }
                CommonUtils.setDataForEntry(this.getView(), "examerentity",
                        new String[]{"examername", "examernum", "isemp", "entityexamerbosuser"}, newExamerList);
                this.getView().getModel().setValue("examertxt", appendName);
                this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
            } else {
                // Only the first selected user becomes the result handler. noGroupInitResoentry
                // builds the single resoentry row from the loaded user and returns it for the
                // display name.
                this.getView().getModel().setValue("bos_resoer", primaryIds.get(0));
                DynamicObject dynamicObject = this.noGroupInitResoentry();
                if (dynamicObject != null) {
                    this.getModel().setValue("resoertxt", dynamicObject.getString("name"));
                }
                this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
            }
        }

        // Stages a replacement platform-user judge for the selected examinentity row. IDS is "0"
        // because no certificate-group entry exists, so confirmCallBack stores 0 in
        // cergroupentryid.
        if ("bosperson".equals(actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            Map<String, String> parmas = Maps.newHashMapWithExpectedSize(16);
            parmas.put(ExamArrangePlugin.IDS, "0");
            // Loads id, name and number of the first selected user. bosuserid holds the id as a
            // string, and confirmCallBack later parses it back to a long.
            DynamicObject dynamicObject = (DynamicObject) BOS_SERVICE.getNameByUserId("id,name,number", (Long) primaryIds.get(0));
            parmas.put("examername", dynamicObject.getString("name"));
            parmas.put("examernum", dynamicObject.getString("number"));
            parmas.put("isemp", "0");
            parmas.put("bosuserid", dynamicObject.getString("id"));
            this.getView().getPageCache().put(ExamArrangePlugin.JUDGENAME, dynamicObject.getString("name"));
            this.getView().getPageCache().put(ExamArrangePlugin.JUDGENUM, dynamicObject.getString("number"));
            this.getView().getPageCache().put("handlingtime", "1");
            this.clearStagedJudge();
            getPageCache().put(parmas);
            // As with personentry, setting bosperson triggers the confirm dialog in
            // propertyChanged. The staged values are therefore cached first.
            this.getView().getModel().setValue("bosperson", primaryIds.get(0));
        }

        // Stages a change of the group result handler after exam start. The new handler's fields
        // are collected into a map for the changeresoersure operation.
        if ("changeresoer".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
                return;
            }
            List<Map<String, String>> employeeList = (List<Map<String, String>>) returnData.get("employee");
            List<Map<String, String>> ctteeperList = (List<Map<String, String>>) returnData.get("ctteeper");
            Map<String, Object> changeResoerMap = new HashMap();
            String resoerTxt = "";
            if (HRCollUtil.isNotEmpty(employeeList)) {
                resoerTxt = employeeList.get(0).get("empLoyeeName");
                changeResoerMap.put("empresoer", employeeList.get(0).get("employee"));
            }

            if (HRCollUtil.isNotEmpty(ctteeperList)) {
                resoerTxt = ctteeperList.get(0).get("ctteeperName");
                changeResoerMap.put("cttresoer", ctteeperList.get(0).get("ctteeper"));
            }

            // Without a primary key there is no handler to switch to, so nothing is staged and
            // resoer stays as it was.
            Object[] pkIdArray = (Object[]) returnData.get("pkIds");
            if (HRArrayUtils.isEmpty(pkIdArray)) {
                return;
            }

            changeResoerMap.put("resoer", pkIdArray[0]);
            changeResoerMap.put("resoertxt", resoerTxt);

            // The map must be in the page cache before resoer is set. The propertyChanged handler
            // fired by setValue deserializes it and adds oldResoerId and oldResoerName for a later
            // restore.
            String changeResoerMapStr = SerializationUtils.serializeToBase64(changeResoerMap);
            this.getView().getPageCache().put("changeResoerMapStr", changeResoerMapStr);
            this.getModel().setValue("resoer", pkIdArray[0]);
            // 同时标记业务变更状态
            this.getModel().getDataEntity().getDynamicObject("resoer").getDataEntityState().setBizChanged(true);
            this.getModel().getDataEntity().getDynamicObject("resoer").getDataEntityState().setBizChangeFlags(new long[]{1L});
        }

        // Stages a change of the platform-user result handler after exam start, using the same
        // cache-then-set order as changeresoer.
        if ("changebosresoer".equals(actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("bos_resoer");
            // When no platform-user handler is set yet, there is no previous handler to record,
            // and the change is not staged.
            if (dynamicObject == null) {
                return;
            }
            Map<String, Object> changeBosResoerMap = new HashMap();
            changeBosResoerMap.put("bos_resoer", primaryIds.get(0));
            String changeBosResoerMapStr = SerializationUtils.serializeToBase64(changeBosResoerMap);
            this.getView().getPageCache().put("changeResoerMapStr", changeBosResoerMapStr);
            this.getView().getModel().setValue("bos_resoer", primaryIds.get(0));
            // 同时标记业务变更状态
            this.getModel().getDataEntity().getDynamicObject("bos_resoer").getDataEntityState().setBizChanged(true);
            this.getModel().getDataEntity().getDynamicObject("bos_resoer").getDataEntityState().setBizChangeFlags(new long[]{1L});
        }
    }

    /**
     * 初始化结果处理人信息
     */
    private DynamicObject noGroupInitResoentry() {
        final List<Map<String, Object>> newExamerList = new ArrayList<>(8);
        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("bos_resoer");
        if (dynamicObject == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(3);
        map.put("resoername", dynamicObject.getString("name"));
        map.put("resoernum", dynamicObject.getString("number"));
        map.put("entityresoerrbosuser", dynamicObject.getLong("id"));
        newExamerList.add(map);
        CommonUtils.setDataForEntry(this.getView(), "resoentry",
                new String[]{"resoername", "resoernum", "entityresoerrbosuser"}, newExamerList);
        return dynamicObject;
    }

    /**
     * 弹框返回点击事件
     *
     * @param messageBoxClosedEvent 弹框关闭事件
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Yes on a judge change. The examine bill of the current examinentity row is re-read, and
        // the change proceeds only while that bill still exists and is in EXAMINE_NO status.
        // Otherwise an error tells the user to reopen the page, or names the judge who has already
        // finished.
        if (ExamArrangePlugin.BEGINCHANGEJUDGE.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 变更评委
            // 获取认证考核当前行
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("examinentity");
            DynamicObject entryCurrentRow = (DynamicObject) this.getModel().getEntryEntity("examinentity").get(entryCurrentRowIndex);
            long examineId = entryCurrentRow.getLong("examineid");
            DynamicObject examineInfo = EXAMINE_SERVICE.queryOneById("id,examinestatus", examineId);
            if (examineInfo == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamArrangePlugin_6", "tdc-caqm-formplugin"));
                return;
            }
            if (!ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineInfo.getString("examinestatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("变更失败，“{0}”已完成认证考核。", "ExamArrangePlugin_5", "tdc-caqm-formplugin", entryCurrentRow.getString("judgenameold")));
                return;
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("examinentity");
            // 获取当前行的认证考核id
            long examineBillId = entryEntity.get(entryCurrentRowIndex).getLong("examineid");
            // IDS is the cached entry id: the group entry for a member, or "0" for a platform
            // user.
            long cerGroupEntryId = Long.parseLong((String) this.getView().getPageCache().get(ExamArrangePlugin.IDS));
            this.getModel().setValue("cergroupentryid", cerGroupEntryId);
            // Takes a snapshot of every staged value that closedCallBack put in the page cache.
            Map<String, String> parms = getPageCache().getAll();
            // The handler update, the message resend and the arrangement save run in one required
            // transaction. An exception marks a rollback, and the return skips the name, examer
            // and handle-time updates further down.
            final TXHandle txHandle = TX.required();
            try {
                // 更新考核办理人
                if (!HRStringUtils.isEmpty(parms.get("bosuserid"))) {
                    EXAMINE_SERVICE.updateExamineHandler(examineBillId, Long.valueOf(parms.get("bosuserid")), cerGroupEntryId);
                    this.resendMessage(examineBillId, Long.parseLong(parms.get("bosuserid")));
                } else if (!HRStringUtils.isEmpty(parms.get("examemployee"))) {
                    Map<String, List<Long>> idMaps = new HashMap<>(16);
                    List<Long> pids = new ArrayList<>();
                    pids.add(Long.valueOf(parms.get("examemployee")));
                    idMaps.put("employee", pids);
                    List<Long> userId = HRPI_SERVICE.getUserIdByPersonInfo(idMaps);
                    if (CollectionUtils.isEmpty(userId)) {
                        logger.info(MessageFormat.format("ERROR: ExamArrangePlugin changeJudge failed ,userId is null, employeeIdMaps = {0}", idMaps));
                        return;
                    }
                    EXAMINE_SERVICE.updateExamineHandler(examineBillId, userId.get(0), cerGroupEntryId);
                    this.resendMessage(examineBillId, userId.get(0));
                }

                // Copies the staged judge fields into the current examinentity row. A missing key
                // writes null, and keys that validateEmpty normalised write "".
                this.getModel().setValue("examperson", parms.get("examperson"), entryCurrentRowIndex);
                this.getModel().setValue("examemployee", parms.get("examemployee"), entryCurrentRowIndex);
                this.getModel().setValue("ctteeper", parms.get("ctteeper"), entryCurrentRowIndex);
                this.getModel().setValue("isemp", parms.get("isemp"), entryCurrentRowIndex);
                this.getModel().setValue("cergroupviewid", parms.get("cergroupviewid"), entryCurrentRowIndex);
                this.getModel().setValue("examernum", parms.get("examernum"), entryCurrentRowIndex);
                this.getModel().setValue("examername", parms.get("examername"), entryCurrentRowIndex);
                this.getModel().setValue("entityexamerbosuser", parms.get("bosuserid"), entryCurrentRowIndex);
                this.getModel().setValue("exameruk", parms.get("uniquekey"), entryCurrentRowIndex);
                ARRANGE_SERVICE.updateDate(this.getModel().getDataEntity(true));

            } catch (Exception exception) {
                logger.error(exception);
                txHandle.markRollback();
                return;
            } finally {
                txHandle.close();
            }
            //更新到证书组子表id
            if (this.cerGroupIsNotEmpty()) {
                Long[] newEntryIds = new Long[entryEntity.size()];
                List<Map<String, Object>> examerData = this.getExamerData();
                List<Long> cergroupviewidList = examerData.stream().map(v -> (Long) v.get("cergroupviewid")).collect(Collectors.toList());
                for (int i = 0; i < entryEntity.size(); i++) {
                    long id = entryEntity.get(i).getLong("cergroupentryid");
                    if (id == 0) {
                        newEntryIds[i] = cergroupviewidList.get(i);
                    } else {
                        newEntryIds[i] = id;
                    }
                }
                this.getModel().setValue("examer", newEntryIds);
            }
            this.getModel().setValue("handletime", new Date());

            // Rebuilds the judge text. The current row uses the new name and every other row keeps
            // its judgename. More than one name is joined with ",". For example, ["A", "B"] gives
            // "A,B". One name stands alone, and no rows gives "".
            List<String> examerNameList = Lists.newArrayListWithCapacity(entryEntity.size());
            for (int i = 0; i < entryEntity.size(); i++) {
                if (i == entryCurrentRowIndex) {
                    examerNameList.add(parms.get("examername"));
                } else {
                    examerNameList.add(((DynamicObject) entryEntity.get(i)).getString("judgename"));
                }
            }
            String newExamerTxt;
            if (examerNameList.size() > 1) {
                newExamerTxt = StringUtils.join(examerNameList.toArray(new String[0]), ",");
            } else if (examerNameList.size() == 1) {
                newExamerTxt = examerNameList.get(0);
            } else {
                newExamerTxt = "";
            }
            this.getModel().setValue("judgename", this.getView().getPageCache().get(ExamArrangePlugin.JUDGENAME));
            this.getModel().setValue("judgenum", this.getView().getPageCache().get(ExamArrangePlugin.JUDGENUM));
            this.getModel().setValue("judgenameold", this.getView().getPageCache().get(ExamArrangePlugin.JUDGENAME));
            this.getModel().setValue("examerukview", parms.get("uniquekey"));
            this.getModel().setValue("examertxt", newExamerTxt);
            this.getModel().setValue("handlingtime", this.getView().getPageCache().get("handlingtime"));

            // Saves the arrangement again after the name, text and handle-time fields are set.
            // This save runs outside the transaction above.
            ARRANGE_SERVICE.updateDate(this.getModel().getDataEntity());
            this.getView().showSuccessNotification(ResManager.loadKDString("变更成功", "ExamArrangePlugin_4", "tdc-caqm-formplugin"));
        }
        // Cancel on a judge change clears the staged picker field, personentry for a group or
        // bosperson otherwise. The empty new value then skips the confirm branch in
        // propertyChanged.
        if (ExamArrangePlugin.BEGINCHANGEJUDGE.equals(callBackId) && MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            if (cerGroupIsNotEmpty()) {
                this.getModel().setValue("personentry", "");
            } else {
                this.getModel().setValue("bosperson", "");
            }
        }

        // Start confirmed: runs the real start operation startexamop, then refreshes the page to
        // show the new status.
        if ("startExamConfirm".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 调用启动考核操作
            this.getView().invokeOperation("startexamop");
            this.getView().invokeOperation("refresh");
        }

        //确认变更结果处理人
        if ("beginChangeResoer".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            //判断当前的单据状态与进度，如果是已完成或者已终止则不能变更
            Long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
            DynamicObject[] resyDy = RESOLUTE_SERVICE.queryDatasByBillNo("id,resoresult,cerapply,resostatus,handler,opinion,examschedule.cergroup", applyId);
            String examinStatus = this.getModel().getDataEntity().getString("examinestatus");
            // With no resolution record, or with the arrangement complete or terminated, the old
            // handler is restored and an error asks the user to reopen the page.
            if (HRArrayUtils.isEmpty(resyDy) || ExamineArrangeEnum.ARRANGE_COMPLETE.getNumber().equals(examinStatus) || ExamineArrangeEnum.ARRANGE_TERMINATE.getNumber().equals(examinStatus)) {
                this.recoverResoerValue(Boolean.TRUE);
                this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamArrangePlugin_6", "tdc-caqm-formplugin"));
                return;
            }
            // Only the first resolution record is checked. Done or stopped means the old handler
            // has already acted, so the change is undone and the page is refreshed.
            String resoerStatus = resyDy[0].getString("resostatus");
            if (ResolutionStatusEnum.RESOLUTION_DONE.getNumber().equals(resoerStatus) || ResolutionStatusEnum.RESOLUTION_STOP.getNumber().equals(resoerStatus)) {
                Map<String, Object> changeResoerMap = this.recoverResoerValue(Boolean.TRUE);
                this.getView().showErrorNotification(ResManager.loadKDString("变更失败，“{0}”已完成结果决议或单据已终止。", "ExamArrangePlugin_7", "tdc-caqm-formplugin", changeResoerMap.get("oldResoerName")));
                this.getView().invokeOperation("refresh");
            } else {
                // Otherwise the serialized change map goes to the changeresoersure operation as an
                // option variable. That operation's success branch in afterDoOperation shows the
                // result.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("changeResoerMapStr", (String) this.getView().getPageCache().get("changeResoerMapStr"));
                this.getView().invokeOperation("changeresoersure", operateOption);
            }
        }

        //若选择变更结果处理人点击了“取消”按钮应将结果处理人的值还原
        if ("beginChangeResoer".equals(callBackId) && MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            this.recoverResoerValue(Boolean.TRUE);
        }
    }

    /**
     * 还原评委结果处理人值
     */
    private Map<String, Object> recoverResoerValue(final Boolean iscover) {
        IPageCache pageCache = this.getView().getPageCache();
        String changeResoerMapStr = (String) pageCache.get("changeResoerMapStr");
        Map<String, Object> changeResoerMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(changeResoerMapStr);
        if (iscover) {
            this.getModel().beginInit();
            if (changeResoerMap.get("bos_resoer") != null) {
                this.getModel().setValue("bos_resoer", changeResoerMap.get("oldResoerId"));
            } else if (changeResoerMap.get("resoer") != null) {
                this.getModel().setValue("resoer", changeResoerMap.get("oldResoerId"));
            }
        }
        this.getModel().endInit();
        return changeResoerMap;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        boolean success = true;
        if (afterDoOperationEventArgs.getOperationResult() != null) {
            success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        }

        // After deleting a judge row, the add card is re-shown if needed and the examer (group) or
        // bos_examer (platform) field is rebuilt from the remaining rows.
        if ("deleexam".equals(operateKey) && success) {
            this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
            // 获取安排评委界面的数据
            DynamicObjectCollection matchItemEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
            if (cerGroupIsNotEmpty()) {
                this.updateEntryMaterials(matchItemEntry, "examer", "cergroupviewid");
            } else {
                this.updateEntryMaterials(matchItemEntry, "bos_examer", "entityexamerbosuser.id");
            }
        }
        // Deleting the handler clears every handler field for both sources and empties resoentry.
        // The add card is re-shown because the entry is now below its limit of one.
        if ("delereso".equals(operateKey) && success) {
            this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
            // 清空安排结果处理人界面的数据
            this.getModel().setValue("resoer", "");
            this.getModel().setValue("cttresoer", "");
            this.getModel().setValue("empresoer", "");
            this.getModel().setValue("resoertxt", "");
            this.getModel().setValue("bos_resoer", "");
            this.getModel().deleteEntryData("resoentry");

        }

        if (HRStringUtils.equals(operateKey, "viewdetails") && success) {
            this.showRevocationForm();
        }

        // changeexamer does not change anything itself. It clicks the matching picker, and from
        // there the flow continues through beforeF7Select, closedCallBack, propertyChanged and
        // confirmCallBack.
        if (HRStringUtils.equals(operateKey, "changeexamer") && success) {
            if (cerGroupIsNotEmpty()) {
                BasedataEdit personEntry = (BasedataEdit) this.getView().getControl("personentry");
                personEntry.click();
            } else {
                BasedataEdit bosPerson = (BasedataEdit) this.getControl("bosperson");
                bosPerson.click();
            }
        }

        if (HRStringUtils.equals(operateKey, "changeresoer") && success) {
            logger.info("click changeresoer: {}", success);
            // Caches the current handler's name (the member name for a group, the user name
            // otherwise). propertyChanged uses it as the "from" name in the confirm message.
            this.getView().getPageCache().put("currentResoerName", cerGroupIsNotEmpty() ? this.getModel().getDataEntity().getString("resoer.membername") : this.getModel().getDataEntity().getString("bos_resoer.name"));
            if (cerGroupIsNotEmpty()) {
                // 点击出现结果处理人选择页面
                BasedataEdit resoer = (BasedataEdit) this.getView().getControl("resoer");
                resoer.click();
            } else {
                BasedataEdit bosResoer = (BasedataEdit) this.getControl("bos_resoer");
                bosResoer.click();
            }
        }

        if (HRStringUtils.equals(operateKey, "showresodetail") && success) {
            long cerExamArrangeId = this.getModel().getDataEntity().getLong("id");
            // Looks up the resolution bill for this arrangement id and opens its detail.
            DynamicObject resoBill = RESOLUTE_SERVICE.queryResoluteInfo("id", cerExamArrangeId);
            long resoBillId = resoBill.getLong("id");
            examResoService.showCerResoDetail(this.getView(), resoBillId);
        }

        DynamicObject arrangeInfo = this.getModel().getDataEntity();
        // startexam only asks for confirmation. The confirmed branch in confirmCallBack then
        // invokes startexamop.
        if (HRStringUtils.equals(operateKey, "startexam") && success) {
            this.getView().showConfirm(ResManager.loadKDString("将要启动“{0}”的考核，确认继续？", "ExamArrangePlugin_3", "tdc-caqm-formplugin", arrangeInfo.getString("person.name")),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("startExamConfirm"));
        }

        if (HRStringUtils.equals(operateKey, "save") && success) {
            // After a save with an empty resoentry nothing more is done, and the material reload
            // at the end of the method is skipped as well.
            if (CollectionUtils.isEmpty(arrangeInfo.getDynamicObjectCollection("resoentry"))) {
                return;
            }
            // 保存后，给安排结果处理人页面赋值
            editResoControll();
        }

        if (HRStringUtils.equals(operateKey, "changeresoersure") && success) {
            this.showResoerInfo();
            this.getView().showSuccessNotification(ResManager.loadKDString("变更成功", "ExamArrangePlugin_4", "tdc-caqm-formplugin"));
        }

        // The certificate materials and attachments are reloaded after every other operation,
        // whatever its key or result.
        Long applyId = arrangeInfo.getLong("cerapply.id");
        this.initCerMaterial(applyId);


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (!FormOperate.class.isInstance(source)) {
            // 非表单操作不处理
            return;
        }
        FormOperate button = (FormOperate) source;
        String operateKey = button.getOperateKey();
        //获取安排评委入口信息
        DynamicObject arrangeInfo = this.getModel().getDataEntity();
        Long pkValue = arrangeInfo.getLong("id");
        DynamicObject arrangeQueryInfo = ARRANGE_SERVICE.queryForArrange("id,examinestatus", pkValue);
        // An arrangement with no stored row yet (for example, one not yet saved) passes with no
        // checks.
        if (HRObjectUtils.isEmpty(arrangeQueryInfo)) {
            return;
        }
        String brewStatus = arrangeQueryInfo.getString("examinestatus");
        //保存 启动考核的前置状态判定
        if (HRStringUtils.equals(operateKey, SAVE) || HRStringUtils.equals(operateKey, OP_STARTEXAM)) {
            if (!ExamineArrangeEnum.ARRANGE_START.getNumber().equals(brewStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("只可启动流程状态为“待启动”的单据。", "ExamArrangePlugin_2", "tdc-caqm-formplugin"));
                args.setCancel(true);
                return;
            }
            // Before a save or start, examertxt is rebuilt from the names currently in
            // examerentity, so the text always matches the rows being saved.
            DynamicObjectCollection examer = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
            String examerTxtChanged = getExamerTxtFromExamer(examer);
            this.getModel().setValue("examertxt", examerTxtChanged);
        }
        //启动考核的状态校验
        if (HRStringUtils.equals(operateKey, OP_STARTEXAM) && !ExamineArrangeEnum.ARRANGE_START.getNumber().equals(brewStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("只可启动流程状态为“待启动”的单据。", "ExamArrangePlugin_2", "tdc-caqm-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 属性变化事件
     *
     * @param propertyChangedArgs 属性变化参数
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String changeName = propertyChangedArgs.getProperty().getName();
        //弹出变更确认框
        if ((HRStringUtils.equals(changeName, "personentry") || HRStringUtils.equals(changeName, "bosperson")) && !HRObjectUtils.isEmpty(propertyChangedArgs.getChangeSet()[0].getNewValue())) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("examinentity");
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity("examinentity").get(entryCurrentRowIndex);
            // The confirm text shows the current row's judgenameold as the old name and the cached
            // JUDGENAME as the new one.
            String judgeNameOld = dynamicObject.getString("judgenameold");
            String judgeNameNew = (String) this.getView().getPageCache().get(ExamArrangePlugin.JUDGENAME);
            this.getView().showConfirm(ResManager.loadKDString("将要对评委进行以下人员变更：{0} -> {1}，请确认是否继续？", "ExamArrangePlugin_1", "tdc-caqm-formplugin", judgeNameOld, judgeNameNew),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ExamArrangePlugin.BEGINCHANGEJUDGE));
        }

        // 只要证书组变更了，需要清空评委和结果处理人信息
        if (HRStringUtils.equals(changeName, "cergroup")) {
            this.resetExamerMsg();
            // 清空安排结果处理人界面的数据
            this.getModel().setValue("resoer", "");
            this.getModel().setValue("cttresoer", "");
            this.getModel().setValue("empresoer", "");
            this.getModel().setValue("resoertxt", "");
            this.getModel().setValue("bos_resoer", "");
            this.getModel().deleteEntryData("resoentry");
            this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
        }
        //当评委服务平台用户清空时需要清空评委明细
        if ("bos_examer".equals(changeName)) {
            Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
            // bos_examer arrives as a multi-base-data collection. When it becomes empty, the judge
            // rows built from it are deleted as well.
            if (newValue instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection newCollection = (MulBasedataDynamicObjectCollection) newValue;
                if (HRCollUtil.isEmpty(newCollection)) {
                    AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
                    model.deleteEntryData("examerentity");
                }
            }
        }
        //弹出变更确认框
        if ((HRStringUtils.equals(changeName, "resoer") || HRStringUtils.equals(changeName, "bos_resoer")) && !HRObjectUtils.isEmpty(propertyChangedArgs.getChangeSet()[0].getNewValue())) {
            ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
            DynamicObject oldValue = (DynamicObject) changeSet[0].getOldValue();
            DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
            // Both values must be present. Choosing a handler where none was set before therefore
            // shows no confirmation.
            if (HRObjectUtils.isEmpty(oldValue) || HRObjectUtils.isEmpty(newValue)) {
                return;
            }
            // Uses the name that afterDoOperation cached for changeresoer. When none is cached,
            // the confirm text shows an empty old name.
            String oldName = (String) this.getView().getPageCache().get("currentResoerName");
            if (HRStringUtils.isEmpty(oldName)) {
                oldName = "";
            }
            String newName = cerGroupIsNotEmpty() ? newValue.getString("membername") : newValue.getString("name");
            this.getView().showConfirm(ResManager.loadKDString("将要对评委进行以下人员变更：{0} -> {1}，请确认是否继续？", "ExamArrangePlugin_1", "tdc-caqm-formplugin", oldName, newName),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("beginChangeResoer"));
            IPageCache pageCache = this.getView().getPageCache();
            String changeResoerMapStr = (String) pageCache.get("changeResoerMapStr");
            // Deserializes the map that closedCallBack stored before setting the field, and adds
            // the old handler's id and name so recoverResoerValue can restore them.
            Map<String, Object> changeResoerMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(changeResoerMapStr);
            //记录旧的结果处理人，用于还原
            changeResoerMap.put("oldResoerId", oldValue.getLong("id"));
            changeResoerMap.put("oldResoerName", oldName);
            //没有值的话新值赋值进去，给后面还原的用
            if (changeResoerMap.get("resoertxt") == null) {
                changeResoerMap.put("resoertxt", newName);
            }
            changeResoerMapStr = SerializationUtils.serializeToBase64(changeResoerMap);
            pageCache.put("changeResoerMapStr", changeResoerMapStr);

        }

        //当是否安排了评委值变化时，清空评委信息并控制评委区域可见性
        if (HRStringUtils.equals(changeName, "judgeseval")) {
            // Turning judgeseval on or off discards any judge selection made before, then shows or
            // hides the judge area to match the flag.
            this.resetExamerMsg();
            boolean needExamer = this.getModel().getDataEntity().getBoolean("judgeseval");
            this.getView().setVisible(needExamer, "examertitleflex", "examerentryflex");
        }
    }

    /**
     * 当修改证书组或修改是否安排评委值时重置掉评委信息
     */
    private void resetExamerMsg() {
        this.getModel().setValue("examer", "");
        this.getModel().setValue("examertxt", "");
        this.getModel().setValue("examshow", "");
        //清空bos评委字段和明细
        this.getModel().setValue("bos_examer", "");
        this.getModel().deleteEntryData("examerentity");
        this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
    }

    /**
     * 关闭前的控制
     *
     * @param e 事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (!ExamineArrangeEnum.ARRANGE_START.getNumber().equals(dataEntity.getString("examinestatus")) && e.isCheckDataChange()) {
            this.getModel().setDataChanged(false);
        }
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"examertxt", "resoertxt", "cttresoer", "empresoer", "cerstandview",
                "cerplanview", "cerstandview", "submiter", "submittime", "terminater", "terminatetime", "terreason",
                "entryentity", "bos_examer", "bos_resoer", "bosperson", "personentry", "ctteeper",
                "examperson", "examemployee", "cergroupviewid", "isemp", "entityexamerbosuser", "exameruk",
                "resoctteeper", "resoperson", "resoemployee", "entityresoerrbosuser", "resoname", "examerentity"});
    }

    /***
     * 安排评委点击加号图标，添加评委选择器
     * @param evt 点击事件
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        String lock = sControl.getLock();
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String opStatus = "";
        boolean isLock = false;
        if (!HRObjectUtils.isEmpty(operationStatus)) {
            opStatus = operationStatus.toString();
        }
        // The control counts as locked when its lock string contains the operation status text,
        // ignoring case. For example, a lock of "new,edit" with status EDIT gives a locked
        // control.
        if (StringUtils.containsIgnoreCase(lock, opStatus)) {
            isLock = true;
        }
        // 点击确定时，返回人员id到父页面
        String key = sControl.getKey();
        // btnok returns the person ids of entryentity to the parent page with isClose true, and
        // then closes this view.
        if (HRStringUtils.equals("btnok", key)) {
            Map<String, Object> returnMap = Maps.newHashMap();
            returnMap.put("isClose", Boolean.TRUE);
            List<Long> idList = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity").stream().map(dynamicObject ->
                    dynamicObject.getLong("person.id")).collect(Collectors.toList());
            returnMap.put("personids", idList);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
            return;
        }

        // Before the judge picker opens, the examer field (group) or bos_examer field (platform)
        // is set from the current rows, and then the matching picker is clicked.
        if (("addexamer".equals(key) || "examervector".equals(key) || "addexamerlabel".equals(key)) && !isLock) {
            // 获取安排评委界面的数据
            DynamicObjectCollection matchItemEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
            if (cerGroupIsNotEmpty()) {
                this.updateEntryMaterials(matchItemEntry, "examer", "cergroupviewid");
                // 点击出现评委选择页面
                BasedataEdit employee = (BasedataEdit) this.getView().getControl("examer");
                employee.click();
            } else {
                this.updateEntryMaterials(matchItemEntry, "bos_examer", "entityexamerbosuser.id");
                // 点击出现bos评委选择页面
                BasedataEdit bosResoer = (BasedataEdit) this.getView().getControl("bos_examer");
                bosResoer.click();
            }
        }
        // The same sequence for the result handler. The platform-user path reads the
        // entityresoerrbosuser column.
        if (("addresoer".equals(key) || "resorvector".equals(key) || "addresoerlabel".equals(key)) && !isLock) {
            // 获取安排结果处理人界面的数据
            DynamicObjectCollection matchItemEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("resoentry");
            if (cerGroupIsNotEmpty()) {
                this.updateEntryMaterials(matchItemEntry, "resoer", "cergroupviewid");
                // 点击出现结果处理人选择页面
                BasedataEdit resoer = (BasedataEdit) this.getView().getControl("resoer");
                resoer.click();
            } else {
                this.updateEntryMaterials(matchItemEntry, "bos_resoer", "entityresoerrbosuser");
                // 点击出现bos结果处理人选择页面
                BasedataEdit bosResoer = (BasedataEdit) this.getView().getControl("bos_resoer");
                bosResoer.click();
            }
        }
    }

    @Override
    public void loadCustomControlMetas(final LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    /**
     * Fills the header bill card, the person card built from the application data, and the
     * standard breakdown of the header.
     */
    private void showHeadInfo(DynamicObject applyBill) {
        //显示当前证书工单的信息
        FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_headbillinfo", "caqm_examschedule", "billinfopaneledit");
        //显示当前证书人员的信息
        FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", applyBill, "personinfocardedit");
        //加载标准细分
        CerApplyFormService.setHeadStandMsg(this, this.getModel());

    }

    /**
     * 证书组评审成员认证进度情况
     */
    private void showExamineInfo() {
        this.getModel().setValue("reviewform1", this.getModel().getValue("reviewform"));
        this.getModel().setValue("reviewbegintime1", this.getModel().getValue("reviewbegintime"));
        this.getModel().setValue("reviewduration1", this.getModel().getValue("reviewduration"));
        this.getModel().setValue("reviewlocation1", this.getModel().getValue("reviewlocation"));
        this.getModel().setValue("cergroup1", this.getModel().getValue("cergroup"));
        Boolean judgesValue = this.getModel().getDataEntity().getBoolean("judgeseval");
        this.getModel().setValue("judgeseval1", judgesValue);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String schStatus = dataEntity.getString("examinestatus");
        if (ExamineArrangeEnum.ARRANGE_START.getNumber().equals(schStatus)) {
            this.setExaminfoVisible(Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
            return;
        }
        // After start, the editable info is hidden, the progress area is shown, and the judge grid
        // follows the judgeseval flag.
        this.setExaminfoVisible(Boolean.FALSE, Boolean.TRUE, judgesValue);

        // Loads every examine bill created for this arrangement, using the arrangement's primary
        // key.
        DynamicObject[] examineInfo = EXAMINE_SERVICE.queryExamineEntryInfo("id,billno,examschedule,cerapply,examinestatus,"
                + "createtime,handler,examineresult,examineopinion,cergroupentry,dealduration,billstatus", (Long) dataEntity.getPkValue());
        //查询证书组成员
        DynamicObject cerGroupObj = dataEntity.getDynamicObject("cergroup");
        List<Map<String, Object>> examineEntryList = ARRANGE_SERVICE.setExamineEntry(examineInfo, cerGroupObj);
        CommonUtils.setDataForEntry(this.getView(), "examinentity", CERSCHEME_FIELD, examineEntryList);
        DynamicObjectCollection examinentity = this.getModel().getEntryEntity("examinentity");
        // 染色  通过 绿色
        CerApplyFormService.changeEntryEntityColor(this, examinentity, "examinentity", "10", "examineresult", "#1ba854");

        //给认证考核评委单据体中的examerukview字段赋值
        DynamicObjectCollection examerObjs = this.getModel().getEntryEntity("examerentity");
        if (HRCollUtil.isNotEmpty(examerObjs)) {
            // Maps cergroupviewid to exameruk. On a duplicate id the first row wins, so toMap does
            // not throw on the duplicate key; rows without exameruk (platform users) are left out.
            Map<Long, String> map = examerObjs.stream().filter(k -> k.getString("exameruk") != null).collect(Collectors.toMap(k -> k.getLong("cergroupviewid"), v -> v.getString("exameruk"), (k1, k2) -> k1));
            // Each examinentity row whose cergroupentryid matches a cergroupviewid in examerentity
            // gets that row's exameruk as examerukview.
            for (DynamicObject dynamicObject : examinentity) {
                Long cergroupentryid = dynamicObject.getLong("cergroupentryid");
                if (map.get(cergroupentryid) != null) {
                    dynamicObject.set("examerukview", map.get(cergroupentryid));
                }
            }
        }

        // 评委总数
        Label judgetotalCount = this.getView().getControl("judgetotalcount");
        // The total number of judges is the number of examine rows, not the number of examerentity
        // rows.
        judgetotalCount.setText(String.valueOf(examineEntryList.size()));

        // 已完成数
        Label completedCount = this.getView().getControl("completedcount");
        // Counts the rows in EXAMINE_DONE status.
        int completeTem = (int) examinentity.stream().filter(entry -> ExamineStatusEnum.EXAMINE_DONE.getNumber().equals(entry.get("examstatus"))).count();
        completedCount.setText(String.valueOf(completeTem));

        // 完成率
        if (examineEntryList.size() == 0) {
            return;
        }
        // Rounds the completion percentage to one decimal. For example, 3 done of 7 gives 42.857…,
        // then round(428.57) is 429, divided by 10 is 42.9, shown as "42.9%".
        float finish = (float) completeTem / examineEntryList.size() * 100;
        // 保留一位小数
        float v = ((float) Math.round(finish * 10)) / 10;
        Label finishRate = this.getView().getControl("finishrate");
        finishRate.setText(v + "%");
    }

    /**
     * 结果处理信息展示
     */
    private void showResoerInfo() {
        // controlMap maps resolution fields to the controls that display them. When the service
        // reports there is no resolution info to show, the change-handler and detail buttons are
        // hidden instead.
        Long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        Map<String, String> controlMap = new HashMap<>(3);
        controlMap.put("handler", "resoerperson");
        controlMap.put("resoresult", "resoresult");
        controlMap.put("opinion", "opinion");
        controlMap.put("resultflex", "resultflex");
        if (CerApplyFormService.isShowResoMsg(this, applyId, controlMap)) {
            CerApplyFormService.showApplyResolution(this, applyId, controlMap);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"changeresoer", "showresodetail"});
        }
    }


    /**
     * 设置考核信息区域的可见性
     *
     * @param examInfo      考核信息是否可见
     * @param examEntryInfo 考核明细信息是否可见
     * @param judgeseval    评委信息是否可见
     */
    private void setExaminfoVisible(Boolean examInfo, Boolean examEntryInfo, Boolean judgeseval) {
        this.getView().setVisible(examInfo, "examinfo");
        this.getView().setVisible(examEntryInfo, "examentryinfo");
        //认证考核评委
        this.getView().setVisible(judgeseval, "exmaercount", "examinentity");
    }

    /**
     * Opens the arrangement detail as a read-only modal for the examine bill of the selected
     * examinentity row. With no rows the id passed is 0.
     */
    private void showRevocationForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("caqm_arrangedetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("examinentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("examinentity");
        Long examineBillId = CollectionUtils.isEmpty(entryEntity) ? 0L : entryEntity.get(entryCurrentRowIndex).getLong("examineid");
        formShowParameter.setCustomParam("id", examineBillId);
        //增加页签缓存标识，不同页签打开的跟踪详情页面样式
        formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_apply");
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 显示操作列
     */
    private void showOperateColumn() {
        DynamicObjectCollection examineEntry = this.getModel().getEntryEntity("examinentity");
        final EntryGrid operateField = this.getControl("examinentity");
        for (int i = 0; i < examineEntry.size(); i++) {
            if (ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineEntry.get(i).get("examstatus"))) {
                // 隐藏查看详情
                operateField.hideOperateItems("operate", i, Lists.newArrayList("viewdetails"));
            } else if (ExamineStatusEnum.EXAMINE_TERMINATE.getNumber().equals(examineEntry.get(i).get("examstatus"))) {
                operateField.hideOperateItems("operate", i, Lists.newArrayList("changeexamer"));
                operateField.hideOperateItems("operate", i, Lists.newArrayList("viewdetails"));
            } else {
                // 隐藏变更评委
                operateField.hideOperateItems("operate", i, Lists.newArrayList("changeexamer"));
            }
        }
    }

    /**
     * 获取评委成员字段数据
     *
     * @return Long 评委Id数组
     */
    private Long[] getExamerEntryIds() {
        DynamicObjectCollection cerGroupEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("examer");
        if (HRObjectUtils.isEmpty(cerGroupEntrys)) {
            return new Long[]{0L};
        }
        Long[] entryIds = new Long[cerGroupEntrys.size()];
        for (int i = 0; i < cerGroupEntrys.size(); i++) {
            entryIds[i] = cerGroupEntrys.get(i).getDynamicObject("fbasedataid") == null ?
                    0L : cerGroupEntrys.get(i).getDynamicObject("fbasedataid").getLong("id");
        }
        return entryIds;
    }

    /**
     * 变更评委时根据当前认证考核进行重发消息，并且从新赋结果初值
     *
     * @param examineBillId 认证考核ID
     * @param userId        成员id
     */
    private void resendMessage(long examineBillId, long userId) {
        MSG_SERVICE.dismissingMsg(examineBillId, "caqm_cerexamine", "caqm_arrtoexamine");
        EXAMINE_SERVICE.updateExamResultOpinion(examineBillId);
        ARRANGE_SERVICE.resendArrangeMessage(examineBillId, userId);
    }

    /***
     * 实现更新安排评委、安排结果处理人的方法
     */
    private void updateEntryMaterials(final DynamicObjectCollection matchItemEntry, final String updateControlName, final String selectControlName) {
        List<Long> alllist = new ArrayList<>(5);
        Long groupId = this.getModel().getDataEntity().getLong("cergroup.id");
        // 针对含有证书组的评委Id数组，设置其唯一ID
        List<Long> uniqueIdList = new ArrayList<>(5);
        // 有评委且有证书组时处理
        if (HRCollUtil.isNotEmpty(matchItemEntry) && groupId != 0L) {
            // 取员工评委的唯一标识
            List<String> examerukList = matchItemEntry.stream().filter(s -> "1".equals(s.getString("isemp"))).map(s -> s.getString("exameruk")).collect(Collectors.toList());
            if (HRCollUtil.isNotEmpty(examerukList)) {
                DynamicObject[] dynamicObjects = ARRANGE_SERVICE.queryByUniqueKey("id", groupId, examerukList);
                if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
                    uniqueIdList = Arrays.stream(dynamicObjects).map(d -> d.getLong("id")).collect(Collectors.toList());
                }
            }
        }
        if (HRCollUtil.isNotEmpty(uniqueIdList)) {
            alllist.addAll(uniqueIdList);
        }
        List<Long> subList = matchItemEntry.stream().map(item -> item.getLong(selectControlName)).collect(Collectors.toList());
        if (HRCollUtil.isNotEmpty(subList)) {
            alllist.addAll(subList);
        }
        final Long[] id = HRCollUtil.isEmpty(alllist) ? null : (Long[]) alllist.toArray(new Long[0]);
        this.getModel().setValue(updateControlName, id);
    }


    /**
     * 判断是否有证书组
     *
     * @return Boolean true 有值 false 空值
     */
    private boolean cerGroupIsNotEmpty() {
        Long groupId = (Long) this.getModel().getDataEntity().getLong("cergroup.id");
        return groupId != null && groupId != 0L;
    }

    /**
     * 设置选填+按钮展示
     *
     * @param size      数量上限
     * @param entieyKey 单据体标识
     * @param ctrlKey   控件标识
     */
    private void setAddLapView(int size, String entieyKey, String ctrlKey) {
        DynamicObjectCollection personColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(entieyKey);
        if (!CollectionUtils.isEmpty(personColl) && personColl.size() >= size) {
            this.getView().setVisible(Boolean.FALSE, ctrlKey);
        } else {
            this.getView().setVisible(Boolean.TRUE, ctrlKey);
        }
    }

    /**
     * 编辑状态时，给拟任结果处理人赋值
     */
    private void editResoControll() {
        long groupId = this.getModel().getDataEntity().getLong("cergroup.id");
        if (groupId == 0L) {
            this.noGroupInitResoentry();
        } else {
            this.haveGroupInitResoentry();
        }
        // 设置选填+按钮展示
        this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
        this.getModel().setDataChanged(false);
    }

    /**
     * 初始化结果处理人信息
     */
    private void haveGroupInitResoentry() {
        final List<Map<String, Object>> newresorList = new ArrayList<>(2);
        Map<String, Object> mapReso = new HashMap<>(2);
        if (this.getModel().getDataEntity().get("cttresoer") != null && !this.getModel().getDataEntity().getBoolean("cttresoer.isemp")) {
            mapReso.put("resoername", this.getModel().getDataEntity().getString("cttresoer.name"));
        } else if (this.getModel().getDataEntity().get("empresoer") != null) {
            mapReso.put("resoername", this.getModel().getDataEntity().getString("empresoer.person.name"));
            mapReso.put("resoernum", this.getModel().getDataEntity().getString("empresoer.person.number"));
            mapReso.put("resoperson", this.getModel().getDataEntity().getString("empresoer.person.id"));
            mapReso.put("resoemployee", this.getModel().getDataEntity().getString("empresoer.id"));
            mapReso.put("resoname", this.getModel().getDataEntity().getString("empresoer.person.name"));
        }
        if (!CollectionUtils.isEmpty(mapReso)) {
            newresorList.add(mapReso);
            CommonUtils.setDataForEntry(this.getView(), "resoentry",
                    new String[]{"resoername", "resoernum", "resoperson", "resoemployee", "resoctteeper"}, newresorList);
        }
    }

    /**
     * 判断并转换字段是否为空
     *
     * @param str 字段入参
     * @return resStr 处理后字段
     */
    private String validateEmpty(String str) {
        String resStr;
        if (HRStringUtils.isEmpty(str)) {
            resStr = "";
        } else {
            resStr = str;
        }
        return resStr;
    }

    /**
     * Removes every staged judge key (employee, non-employee and platform fields) from the page
     * cache. IDS, JUDGENAME and JUDGENUM are not removed; the callbacks overwrite them instead.
     */
    private void clearStagedJudge() {
        IPageCache pageCache = this.getView().getPageCache();
        for (String key : new String[]{"examperson", "examemployee", "examername", "examernum", "isemp",
                "cergroupviewid", "uniquekey", "ctteeper", "bosuserid", "ctteeperEmpId"}) {
            pageCache.remove(key);
        }
    }

    /**
     * Joins the non-empty examer names with ';' and drops the trailing separator. For example,
     * "A", "" and "B" give "A;B", and no names give "".
     */
    private String getExamerTxtFromExamer(DynamicObjectCollection examers) {
        StringBuilder strBud = new StringBuilder();
        for (DynamicObject examer : examers) {
            String examerName = examer.getString("examername");
            if (!HRStringUtils.isEmpty(examerName)) {
                strBud.append(examerName);
                strBud.append(';');
            }
        }
        if (!HRStringUtils.isEmpty(strBud.toString())) {
            strBud.deleteCharAt(strBud.length() - 1);
        }
        return strBud.toString() ;
    }

    /**
     * 加载证书材料信息
     *
     * @param applyId 申请单id
     */
    private void initCerMaterial(Long applyId) {
        List<Map<String, Object>> list = APPLY_SERVICE.selectApplyAttachData(applyId);
        if (CollectionUtils.isEmpty(list)) {
            this.getView().setVisible(Boolean.FALSE, "entryentity");
        } else {
            APPLY_SERVICE.setDataForEntry(this.getView(), "entryentity", ENTRYENTITY_FIELD, list);
        }
        this.getView().setVisible(Boolean.TRUE, "attachmentpanel");
        this.bindAttachMent();
    }

    /**
     * 申请单附件绑定
     */
    private void bindAttachMent() {
        // Loads the attachments of the linked certificate application bill for the attachmentpanel
        // control, and binds them only when at least one exists.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerapplybill", this.getModel().getDataEntity().get("cerapply.id"), "attachmentpanel");
        if (attachments.size() != 0) {
            AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
            attachmentPanel.bindData(attachments);
        }
    }
}
