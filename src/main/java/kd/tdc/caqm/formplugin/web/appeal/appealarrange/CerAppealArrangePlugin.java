/*
 * Runs the edit form for arranging an appeal review. The user picks review judges (examers) and
 * one result resolver (resoer), starts the arrangement, and then watches review progress and swaps
 * judges or the resolver. Every picker takes one of two paths, chosen by cerGroupIsNotEmpty: with
 * an appeal group, members come from group lists; without one, they come from plain user lists in
 * the bos_* fields. beforeF7Select sets filters and a callback id, closedCallBack turns the picks
 * into rows or cached data, and propertyChanged or afterDoOperation raises confirms that
 * confirmCallBack applies. These steps hand state to each other through page-cache keys, so each
 * key's writer must run before its reader.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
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
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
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
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.BosService;
import kd.tdc.caqm.bussiness.application.external.ExternalDataService;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamResultEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.appeal.AppealFormService;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * Listens for clicks on the add cards and for F7 opens on the six selection fields, so both click
 * and beforeF7Select route through this one object.
 */
public class CerAppealArrangePlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(CerAppealArrangePlugin.class);
    /**
     * Services are fetched once for each plugin instance; the message and user services are
     * static, so all instances share them.
     */
    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);
    private final AppealResoApplicationService RESO_SERVICE = ServiceFactory.getService(AppealResoApplicationService.class);
    private final AppealExamApplicationService EXAM_SERVICE = ServiceFactory.getService(AppealExamApplicationService.class);
    private static final MsgMaintainApplicationService MSG_SERVICE = ServiceFactory.getService(MsgMaintainApplicationService.class);
    private final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);
    private final ExternalDataService ENTERNAL_SERVICE = ServiceFactory.getService(ExternalDataService.class);
    private final AppealArrangeApplicationService APPEALARR_SERVICE = ServiceFactory.getService(AppealArrangeApplicationService.class);
    private final EmpAppealApplicationService EMPAPPEAL_SERVICE = ServiceFactory.getService(EmpAppealApplicationService.class);
    private final ArrangeApplicationService ARRANGE_SERVICE = ServiceFactory.getService(ArrangeApplicationService.class);
    private final ExamResoCommApplicationService examResoService = ServiceFactory.getService(ExamResoCommApplicationService.class);
    /**
     * Column keys of the examinentity grid that setDataForEntry fills from the maps built in
     * setExamineEntry; a map value reaches the grid only under one of these keys.
     */
    private static final String[] CERSCHEME_FIELD = {"examstatus", "handlingtime", "judgename", "judgenum", "incergroup",
            "entryexresult", "entryexopioion", "examineid", "judgenameold", "cergroupentryid"};
    private static final String[] ENTRYENTITY_FIELD = {"cermaterial", "materialdesc", "materialid", "templatename", "ismustupload", "templateurl", "attachname", "attachurl", "submitmsg"};
    private static final BosService BOS_SERVICE = ServiceFactory.getService(BosService.class);

    private static final String IDS = "ids";
    /**
     * Page-cache keys for the newly picked judge's name and number. closedCallBack writes them;
     * propertyChanged reads the name for the confirm text, and confirmCallBack writes both onto
     * the current review row.
     */
    private static final String JUDGENAME = "judgeName";
    /**
     * Holds the replaced judge's name, which propertyChanged stores so that a later failed change
     * in confirmCallBack can name that judge.
     */
    private static final String OLDJUDGENAME = "oldJudgeName";
    private static final String JUDGENUM = "judgeNum";
    /**
     * Callback id of the judge-change confirm; confirmCallBack applies the change on Yes and
     * clears the picker on Cancel.
     */
    private static final String BEGINCHANGEJUDGE = "beginChangeJudge";
    /**
     * Group-member picker for replacing one judge after start; BOSF7_EXAMERCHANGE is its
     * plain-user counterpart for bills with no appeal group.
     */
    private static final String F7_EXAMERCHANGE = "examerchangef7";
    private static final String BOSF7_EXAMERCHANGE = "bosexamerchangef7";
    /**
     * Upper bound on review judges. When examerentity holds 20 rows the add card is hidden, and a
     * larger pick is refused or cut to 20.
     */
    private static final int EXAMERCOUNT_LIMIT = 20;
    /**
     * Only one resolver is allowed, so a single resoentry row hides the resolver add card.
     */
    private static final int RESOERCOUNT_LIMIT = 1;
    /**
     * Field on group-member rows that links them to their group; every group-based filter below
     * compares it with the current appeal group id.
     */
    private static final String EXAMER_BOID = "boid";
    /**
     * The code uses the literal "cacheresoer" directly; it holds a Base64 snapshot of the resolver
     * rows, written by cacheResor and read by recoveryDate.
     */
    private static final String CACHE_RESOER = "cacheresoer";
    private static final String EXAMERF7 = "examerf7";
    private static final String RESOERF7 = "resoerf7";
    private static final String BOS_EXAMERF7 = "bos_examerf7";
    private static final String BOS_RESOERF7 = "bos_resoerf7";
    /**
     * Key for the serialized parameter map of a pending judge change, written in closedCallBack
     * and consumed in confirmCallBack.
     */
    private static final String CACHE_ENTRY = "cacheEntry";

    @Override
    public void registerListener(EventObject e) {
        // The superclass registration runs first, then this plugin adds its own listeners on top.
        super.registerListener(e);
        Container addexamer = this.getView().getControl("addexamer");
        Container addresoer = this.getView().getControl("addresoer");
        Vector examerVector = (Vector) this.getView().getControl("examervector");
        Vector resoerVector = (Vector) this.getView().getControl("resorvector");
        Label addExamerLabel = this.getView().getControl("addexamerlabel");
        Label addResoerLabel = this.getView().getControl("addresoerlabel");
        // Three controls on each side (card, vector icon, label) share one click handler, so a
        // click on any of them opens the same picker.
        addexamer.addClickListener(this);
        addresoer.addClickListener(this);
        examerVector.addClickListener(this);
        resoerVector.addClickListener(this);
        addExamerLabel.addClickListener(this);
        addResoerLabel.addClickListener(this);
        // Both pickers of each path get the F7 listener, so the group filter or forbidden-user
        // filter applies whichever path the bill takes.
        BasedataEdit examerItems = this.getControl(EXAMERF7);
        examerItems.addBeforeF7SelectListener(this);
        BasedataEdit resoerItems = this.getControl(RESOERF7);
        resoerItems.addBeforeF7SelectListener(this);

        BasedataEdit examerChangeF7 = this.getControl(F7_EXAMERCHANGE);
        examerChangeF7.addBeforeF7SelectListener(this);
        BasedataEdit bosPerson = this.getControl(BOSF7_EXAMERCHANGE);
        bosPerson.addBeforeF7SelectListener(this);

        BasedataEdit bosExamer = this.getControl(BOS_EXAMERF7);
        bosExamer.addBeforeF7SelectListener(this);

        BasedataEdit bosResoer = this.getControl(BOS_RESOERF7);
        bosResoer.addBeforeF7SelectListener(this);

    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The caller can pass a bill id as custom parameter formPkId; when present, it becomes the
        // primary key so the form loads that record. Empty or missing values leave the parameter
        // untouched.
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = (BillShowParameter)e.getSource();
        String pkId = (String)billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The layout is chosen by arrangement status. Before start, the pickers and add cards are
        // editable. After start, the read-only review progress, per-row operations and resolution
        // result are filled.
        super.beforeBindData(e);
        if (AppealArrangeStatusEnum.START_NO.getNumber().equals(this.getModel().getDataEntity().getString("arrangestatus"))) { //未启动
            // Hides the judge add card right away when a loaded bill already has 20 judges.
            this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
            editResoControll();
        } else {
            showExamineInfo();
            showOperateColumn();
            showResoerInfo();
        }
        //是否需要评委评议
        boolean judgesEval = this.getModel().getDataEntity().getBoolean("judgeseval");
        // judgeseval controls whether judges take part at all. When it is off, any judge rows and
        // picker values are dropped and the judge block is hidden.
        if(judgesEval){
            // Only a new bill with no judge rows is pre-filled, from the certification
            // application's own arrangement; a saved bill keeps its stored judges.
            if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())
                    && CollectionUtils.isEmpty(this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity"))) {
                List<Map<String, Object>> newresorList = this.getCerExamerData();
                if (HRCollUtil.isNotEmpty(newresorList)) {
                    CommonUtils.setDataForEntry(this.getView(), "examerentity", new String[]{"examername", "examernum", "examperson", "examemployee", "ctteeper", "cergroupviewid", "isemp", "entityexamerbosuser"}, newresorList);
                }
            }
        } else {
            //清空评审专家
            this.resetExamerMsg();
            //隐藏评审专家信息
            this.getView().setVisible(judgesEval, "examertitleflex", "examerentryflex");
        }
        // Filling rows and fields marks the model as changed; resetting the flag here keeps the
        // pre-filled data from counting as a user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * 拿到认证申请考核安排中的评委作为复核评委
     */
    private List<Map<String, Object>> getCerExamerData() {
        // The certification arrangement is looked up by the application id. When none exists, the
        // method returns an empty list and beforeBindData writes no rows.
        DynamicObject arrBill = this.ARRANGE_SERVICE.queryByApplyId("id,cergroup,examerentity,examerentity.examperson,examerentity.ctteeper,examerentity.examemployee,examerentity.cergroupviewid,examerentity.isemp,examerentity.examername,examerentity.examernum,examerentity.entityexamerbosuser,cttresoer,empresoer", this.getModel().getDataEntity().getLong("cerapply.id"));
        List<Map<String, Object>> newresorList = new ArrayList(16);
        if (arrBill != null) {
            DynamicObjectCollection arrColl = arrBill.getDynamicObjectCollection("examerentity");
            Iterator iterator = arrColl.iterator();

            while (iterator.hasNext()) {
                DynamicObject arrExamer = (DynamicObject) iterator.next();
                // Each map uses the examerentity column names that beforeBindData passes to
                // setDataForEntry, so a judge row of the application becomes a judge row here one
                // to one.
                Map<String, Object> mapReso = new HashMap(8);
                mapReso.put("examername", arrExamer.get("examername"));
                mapReso.put("examernum", arrExamer.get("examernum"));
                mapReso.put("examperson", arrExamer.get("examperson"));
                mapReso.put("examemployee", arrExamer.get("examemployee"));
                mapReso.put("ctteeper", arrExamer.get("ctteeper"));
                mapReso.put("cergroupviewid", arrExamer.get("cergroupviewid"));
                mapReso.put("isemp", arrExamer.get("isemp"));
                mapReso.put("entityexamerbosuser", arrExamer.get("entityexamerbosuser"));
                newresorList.add(mapReso);
            }
        }
        return newresorList;
    }

    /**
     * 拿到当前复核评委
     */
    private List<Map<String, Object>> getAppealExamerData() {
        // Reads the stored appeal arrangement, not the form model, and loads only cergroupviewid.
        // confirmCallBack uses the result by row index to fill review rows that have no group
        // entry id.
        DynamicObject arrBill = this.APPEALARR_SERVICE.queryOneById("id,examerentity.cergroupviewid", this.getModel().getDataEntity().getPkValue());
        List<Map<String, Object>> newresorList = new ArrayList(16);
        if (arrBill != null) {
            DynamicObjectCollection arrColl = arrBill.getDynamicObjectCollection("examerentity");
            Iterator iterator = arrColl.iterator();

            while (iterator.hasNext()) {
                DynamicObject arrExamer = (DynamicObject) iterator.next();
                Map<String, Object> mapReso = new HashMap(8);
                mapReso.put("cergroupviewid", arrExamer.get("cergroupviewid"));
                newresorList.add(mapReso);
            }
        }
        return newresorList;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The arrangement tab is activated on every bind, so the form always opens on it.
        Tab arrangetabap = (Tab) this.getControl("tabap");
        arrangetabap.activeTab("arrangetab");
        long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        // Without a linked application there is nothing to show. The method logs and returns
        // before the header, attachments, time block and resolution entry are set up.
        if (applyId == 0L) {
            logger.info(MessageFormat.format("CerExaminePlugin afterBindData is fail, applyId is {0}", applyId));
            return;
        }
        DynamicObject applyBill = this.APPLY_SERVICE.queryApplyById("id,person,person.id,employee", applyId);
        //缓存resoer信息
        this.cacheResor();
        //人员卡片使用申诉单的id
        applyBill.set("id", this.getModel().getDataEntity().getLong("cerappeal.id"));
        this.showHeadInfo(applyBill);
        DynamicObject cerappealData = this.getModel().getDataEntity().getDynamicObject("cerappeal");
        // Copies the appeal reason from the linked appeal bill into this form's field for display.
        this.getModel().setValue("appealreason", cerappealData.getString("appealreason"));
        //回填申诉附件
        (new AttachmentUtils()).panelDataToOtherPanel(this, "caqm_cerappealbill", cerappealData.get("id"), "attachmentpanel", "attachmentpanel");
        // Clears the changed flag raised by the appeal reason and attachments, so display-only
        // data does not mark the bill as edited.
        this.getModel().setDataChanged(false);
        //显示单据时间信息
        this.showBillMsgFlex();
        //决议详情入口是否可见
        boolean visible = this.RESO_SERVICE.getAppResoDetailLabelVisible(this.getModel().getDataEntity().getLong("cerappeal.id"));
        this.getView().setVisible(visible, "showresodetail");
    }

    /**
     * Shows one timing field depending on status. Not started, under review or processing show the
     * appeal time. Done shows the resolution's handle time. Terminated shows the appeal's handle
     * time.
     */
    private void showBillMsgFlex() {
        String arrageStatus = this.getModel().getDataEntity().getString("arrangestatus");
        // A bill with no status yet hides the whole timing block.
        if (HRStringUtils.isEmpty(arrageStatus)) {
            this.getView().setVisible(Boolean.FALSE, "billmsgflex");
            return;
        }
        Long cerApplyId = this.getModel().getDataEntity().getLong("cerapply.id");
        this.getView().setVisible(Boolean.TRUE, "billmsgflex");
        // Both time fields start hidden, so only the branch that finds data shows one. A status
        // outside the four handled ones leaves both hidden.
        this.getView().setVisible(Boolean.FALSE, "appealtime", "processendtime");
        if (CommUtils.anyMatchStr(arrageStatus, AppealArrangeStatusEnum.START_NO.getNumber(), AppealArrangeStatusEnum.EXAMINE_IN.getNumber(), AppealArrangeStatusEnum.RESO_IN.getNumber())) { // 未启动，复核中，处理中
            DynamicObject[] dynamicObjects = this.EMPAPPEAL_SERVICE.queryAppealByApplybillId("appealtime", cerApplyId);
            // Only the first returned record is used; when the query finds none, the field stays
            // hidden.
            if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
                this.getModel().setValue("appealtime", dynamicObjects[0].getDate("appealtime"));
                this.getView().setVisible(Boolean.TRUE, "appealtime");
            }
        } else if (AppealArrangeStatusEnum.HAS_DONE.getNumber().equals(arrageStatus)) { // 已处理
            DynamicObject[] dynamicObjects = this.RESO_SERVICE.queryDataByApplyIds("handletime", Lists.newArrayList(cerApplyId));
            if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
                this.getModel().setValue("processendtime", dynamicObjects[0].getDate("handletime"));
                this.getView().setVisible(Boolean.TRUE, "processendtime");
            }
        } else if (AppealArrangeStatusEnum.APPEAL_TERMINATE.getNumber().equals(arrageStatus)) { // 已终止
            DynamicObject[] dynamicObjects = this.EMPAPPEAL_SERVICE.queryAppealByApplybillId("handletime", cerApplyId);
            if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
                this.getModel().setValue("processendtime", dynamicObjects[0].getDate("handletime"));
                this.getView().setVisible(Boolean.TRUE, "processendtime");
            }
        }
    }

    //未启动时处理事件
    private void editResoControll() {
        // With a group, the resolver row is rebuilt from the stored cttresoer or empresoer.
        // Without one, it is rebuilt from the plain user in bos_resoerf7.
        if (this.cerGroupIsNotEmpty()) {
            this.haveGroupInitResoentry();
        } else {
            this.noGroupInitResoentry();
        }
        // Runs after the row is rebuilt, so the add card hides as soon as one resolver exists.
        this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
        this.getModel().setDataChanged(false);
    }

    /**
     * Builds at most one resolver row from the stored fields, in this order: a committee member
     * who is an employee, then a committee member who is not, then an employee resolver. Only the
     * employee branch also fills the person and employee ids and resoname.
     */
    private void haveGroupInitResoentry() {
        List<Map<String, Object>> newresorList = new ArrayList(2);
        Map<String, Object> mapReso = new HashMap(2);
        // An employee committee member takes name and number from its linked person; a
        // non-employee member uses its own name and number.
        if (this.getModel().getDataEntity().get("cttresoer") != null && this.getModel().getDataEntity().getBoolean("cttresoer.isemp")) {
            //认证组中的在职人员
            mapReso.put("resoername", this.getModel().getDataEntity().getString("cttresoer.person.name"));
            mapReso.put("resoernum", this.getModel().getDataEntity().getString("cttresoer.person.number"));
        } else if (this.getModel().getDataEntity().get("cttresoer") != null && !this.getModel().getDataEntity().getBoolean("cttresoer.isemp")) {
            //认证组中的非在职人员
            mapReso.put("resoername", this.getModel().getDataEntity().getString("cttresoer.name"));
            mapReso.put("resoernum", this.getModel().getDataEntity().getString("cttresoer.number"));
        } else if (this.getModel().getDataEntity().get("empresoer") != null) {
            mapReso.put("resoername", this.getModel().getDataEntity().getString("empresoer.person.name"));
            mapReso.put("resoernum", this.getModel().getDataEntity().getString("empresoer.person.number"));
            mapReso.put("resoperson", this.getModel().getDataEntity().getString("empresoer.person.id"));
            mapReso.put("resoemployee", this.getModel().getDataEntity().getString("empresoer.id"));
            mapReso.put("resoname", this.getModel().getDataEntity().getString("empresoer.person.name"));
        }
        // When none of the three fields is set, the map stays empty and the entry is left
        // untouched.
        if (!CollectionUtils.isEmpty(mapReso)) {
            newresorList.add(mapReso);
            CommonUtils.setDataForEntry(this.getView(), "resoentry", new String[]{"resoername", "resoernum", "resoperson", "resoemployee", "resoctteeper"}, newresorList);
            DynamicObjectCollection roesoerEntryCol = (DynamicObjectCollection) this.getModel().getValue("resoentry");

            // Every row written by setDataForEntry is then flagged business-changed with flag {1},
            // re-reading the entry from the model at each index.
            for (int i = 0; i < roesoerEntryCol.size(); ++i) {
                ((DynamicObject) this.getModel().getEntryEntity("resoentry").get(i)).getDataEntityState().setBizChanged(true);
                ((DynamicObject) this.getModel().getEntryEntity("resoentry").get(i)).getDataEntityState().setBizChangeFlags(new long[]{1L});
            }
        }
    }

    private void showExamineInfo() {
        // Copies the arrangement fields into their read-only twins (the fields ending in 1) that
        // the started layout shows.
        this.getModel().setValue("reviewform1", this.getModel().getValue("reviewform"));
        this.getModel().setValue("reviewbegintime1", this.getModel().getValue("reviewbegintime"));
        this.getModel().setValue("reviewduration1", this.getModel().getValue("reviewduration"));
        this.getModel().setValue("reviewlocation1", this.getModel().getValue("reviewlocation"));
        this.getModel().setValue("appealgroup1", this.getModel().getValue("appealgroup"));
        Boolean judgesValue = this.getModel().getDataEntity().getBoolean("judgeseval");
        this.getModel().setValue("judgeseval1", judgesValue);
        // Without judge evaluation there are no review bills to list. The count and grid are
        // hidden, and the method returns before any query.
        if (!judgesValue){
            this.getView().setVisible(Boolean.FALSE, "exmaercount", "examinentity");
            return;
        }
        Long arrangeId = (Long) this.getModel().getDataEntity().getPkValue();
        // Loads every review bill of this arrangement; setExamineEntry turns each one into a grid
        // row.
        DynamicObject[] examineInfo = this.EXAM_SERVICE.queryExamineByArrId("id,billno,cerapply,appealexamstatus,createtime,handler,appealexamresult,appealexamopinion,cergroupentry,dealduration,examentryid", arrangeId);
        List<Map<String, Object>> examineEntryList = this.setExamineEntry(examineInfo, this.getModel().getDataEntity());
        CommonUtils.setDataForEntry(this.getView(), "examinentity", CERSCHEME_FIELD, examineEntryList);
        DynamicObjectCollection examentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("examinentity");
        // Paints the result cell green on rows whose entryexresult equals the PASS number.
        if (HRCollUtil.isNotEmpty(examentry))
            CerApplyFormService.changeEntryEntityColor(this, examentry, "examinentity", AppealExamResultEnum.PASS.getNumber(), "entryexresult", "#1ba854");
        DynamicObjectCollection examerObjs = this.getModel().getEntryEntity("examerentity");
        if (HRCollUtil.isNotEmpty(examerObjs)) {
            // Maps each judge's group entry id to its unique key. When two judges share an id, the
            // first one wins, so the map can be built without a key clash.
            Map<Long, String> map = examerObjs.stream().collect(Collectors.toMap(k -> k.getLong("cergroupviewid"), v -> v.getString("exameruk"),(k1, k2) -> k1));
            Iterator iterator = examentry.iterator();

            // Each review row whose cergroupentryid matches a judge gets that judge's unique key
            // in examerukview; rows with no match keep their value.
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject) iterator.next();
                Long cergroupentryid = dynamicObject.getLong("cergroupentryid");
                if (map.get(cergroupentryid) != null)
                    dynamicObject.set("examerukview", map.get(cergroupentryid));
            }
        }

        Label judgetotalCount = this.getView().getControl("judgetotalcount");
        judgetotalCount.setText(String.valueOf(examineEntryList.size()));
        Label completedCount = this.getView().getControl("completedcount");
        DynamicObjectCollection examinEntity = this.getModel().getEntryEntity("examinentity");
        // The done count uses ExamineStatusEnum.EXAMINE_DONE against each row's examstatus. The
        // total is the number of review bills.
        int completeTem = (int)examinEntity.stream().filter((entry) -> ExamineStatusEnum.EXAMINE_DONE.getNumber().equals(entry.get("examstatus"))).count();
        completedCount.setText(String.valueOf(completeTem));
        // With no review bills the rate label is left as is and the method stops before dividing
        // by zero.
        if (examineEntryList.size() == 0) {
            return;
        }
        BigDecimal b1 = new BigDecimal(completeTem);
        // Rate = done / total at 3 decimals (HALF_UP), times 100, then one decimal. Example: 2 of
        // 3 gives 0.667, then 66.700, then 66.7, shown as "66.7%". Because the quotient has 3
        // decimals, the result after ×100 always ends in two zeros, so setScale(1) needs no
        // rounding.
        BigDecimal divide = b1.divide(new BigDecimal(examineEntryList.size()), 3, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(1);
        Label finishRate = this.getView().getControl("finishrate");
        finishRate.setText(String.valueOf(divide) + "%");
        // Refills the judge picker with the ids of the existing rows so the list opens with them
        // already selected; the group path keys by cergroupviewid, the plain path by user id.
        if (this.cerGroupIsNotEmpty()){
            this.updateEntryMaterials(this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity"), EXAMERF7, "cergroupviewid");
        } else {
            this.updateEntryMaterials(this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity"), BOS_EXAMERF7, "entityexamerbosuser.id");
        }
    }

    private void showResoerInfo() {
        long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        // Maps each display role (handler, resoresult, opinion, resultflex) to the control that
        // shows it; AppealFormService fills them from the resolution of this application.
        Map<String, String> controlMap = new HashMap(3);
        controlMap.put("handler", "resoerperson");
        controlMap.put("resoresult", "resoresult");
        controlMap.put("opinion", "opinion");
        controlMap.put("resultflex", "resultflex");
        AppealFormService.showAppealResolution(this, applyId, controlMap);
    }

    /**
     * Turns each review bill into one examinentity row map keyed by CERSCHEME_FIELD names. arrBill
     * supplies the appeal group id stamped on every row.
     */
    public List<Map<String, Object>> setExamineEntry(DynamicObject[] examineBills, DynamicObject arrBill) {
        Long cerGroupId = arrBill.getLong("appealgroup.id");
        List<Map<String, Object>> list = new ArrayList();
        Arrays.stream(examineBills).forEach((examBill) -> {
            Map<String, Object> map = new HashMap(16);
            //认证组不为空，从认证组中拿取数据
            if (this.cerGroupIsNotEmpty()) {
                DynamicObject bosUserIDym = examBill.getDynamicObject("handler");
                Long applyId = examBill.getLong("cerapply.id");
                Map<String, String> judgeInfoMap = this.ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "APP");
                map.put("judgename", judgeInfoMap.get("name"));
                map.put("judgenum", judgeInfoMap.get("number"));
                // judgenameold starts equal to the judge name; propertyChanged reads it later as
                // the name before a change.
                map.put("judgenameold", judgeInfoMap.get("name"));
                map.put("cergroupentryid", examBill.getLong("cergroupentry.id"));
            } else {
                DynamicObject handlerObj = examBill.getDynamicObject("handler");
                if (handlerObj != null) {
                    map.put("judgename", handlerObj.getString("name"));
                    map.put("judgenum", handlerObj.getString("number"));
                    map.put("judgenameold", handlerObj.getString("name"));
                    map.put("entityexamerbosuser", handlerObj.getLong("id"));
                }
            }
            map.put("incergroup", cerGroupId);
            String exStatus = examBill.getString("appealexamstatus");
            map.put("examstatus", exStatus);
            // A stored dealduration is shown as is. When it is 0, the value is whole days since
            // creation plus one: created 36 hours ago gives 1 day, shown as 2; created minutes ago
            // gives 0, shown as 1.
            if (examBill.getInt("dealduration") != 0) {
                map.put("handlingtime", examBill.getInt("dealduration"));
            } else {//没有处理时长时，按创建时间到当前时间实时计算天数
                TimeUnit time = TimeUnit.DAYS;
                long days = time.convert(System.currentTimeMillis() - examBill.getDate("createtime").getTime(), TimeUnit.MILLISECONDS);
                map.put("handlingtime", days + 1);
            }


            // For status "10" the result and opinion are left blank and the stored values are not
            // shown.
            map.put("entryexresult", HRStringUtils.equals(exStatus, "10") ? "" : examBill.getString("appealexamresult"));
            map.put("entryexopioion", HRStringUtils.equals(exStatus, "10") ? "" : examBill.getString("appealexamopinion"));
            // The review bill id is kept on the row so that viewdetails and the judge change can
            // find the bill for the current row.
            map.put("examineid", examBill.getLong("id")); //复核单主键
            list.add(map);
        });
        return list;
    }

    /**
     * Hides the operation items row by row: unreviewed rows hide viewdetails (only changeexamer is
     * left), terminated rows hide both, and every other row hides changeexamer.
     */
    private void showOperateColumn() {
        DynamicObjectCollection examineEntry = this.getModel().getEntryEntity("examinentity");
        EntryGrid operateField = this.getControl("examinentity");

        for (int i = 0; i < examineEntry.size(); ++i) {
            if (AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(((DynamicObject) examineEntry.get(i)).get("examstatus"))) {
                operateField.hideOperateItems("operate", i, Lists.newArrayList(new String[]{"viewdetails"}));
            } else if (ExamineStatusEnum.EXAMINE_TERMINATE.getNumber().equals(((DynamicObject) examineEntry.get(i)).get("examstatus"))) {
                operateField.hideOperateItems("operate", i, Lists.newArrayList(new String[]{"changeexamer"}));
                operateField.hideOperateItems("operate", i, Lists.newArrayList(new String[]{"viewdetails"}));
            } else {
                operateField.hideOperateItems("operate", i, Lists.newArrayList(new String[]{"changeexamer"}));
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // An operation that reports no result counts as successful, so the follow-up steps still
        // run.
        boolean success = true;
        if (afterDoOperationEventArgs.getOperationResult() != null) {
            success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        }

        // After startarr passes validation, the actual start waits for a confirm; a Yes in
        // confirmCallBack invokes startarrdo.
        if ("startarr".equals(operateKey) && success) {
            long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
            DynamicObject cerArrange = this.ARRANGE_SERVICE.queryByApplyId("judgeseval,resocontent", applyId);
            String confirmMsg = ResManager.loadKDString("将要启动“{0}”的复核，确认继续？", "CerAppealArrangePlugin_1", "tdc-caqm-formplugin", new Object[]{this.getModel().getDataEntity().getString("person.name")});
            // When the application had no arrangement there is nothing to compare, so the plain
            // confirm is shown.
            if (cerArrange == null) {
                //认证申请没有考核安排时直接确认
                this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("startarr"));
                return;
            }
            String appResoContent = this.getModel().getDataEntity().getString("resocontent");
            boolean appJudgesEval = this.getModel().getDataEntity().getBoolean("judgeseval");
            boolean cerJudgesEval = cerArrange.getBoolean("judgeseval");
            String cerResoContent = cerArrange.getString("resocontent");
            // Extra warning text is added when the appeal's judge-evaluation flag or resolution
            // content differs from the application's arrangement; either way the same Yes leads to
            // startarrdo.
            if (appJudgesEval != cerJudgesEval || !appResoContent.equals(cerResoContent)) {
                String tips = ResManager.loadKDString("注意：您的“需评委评价”或“决议内容”选择与认证申请时的考核安排流程存在差异。", "CerAppealArrangePlugin_6", "tdc-caqm-formplugin", new Object[]{this.getModel().getDataEntity().getString("person.name")});
                this.getView().showConfirm(confirmMsg, tips, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("startarr"));
            } else {
                this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("startarr"));
            }
        }

        // After a start attempt the page refreshes on success, and then the cached resolver rows
        // are put back whether or not the start succeeded.
        if ("startarrdo".equals(operateKey)) {
            if (success) {
                this.getView().invokeOperation("refresh");
            }
            this.recoveryDate();
        }

        // After a judge row is deleted, the add card is shown again when rows drop below 20, and
        // examertxt is rebuilt with ";" separators.
        if ("deleexam".equals(operateKey)) {
            this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
            DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
            if (HRCollUtil.isNotEmpty(dynamicObjects)) {
                List<String> nameList = dynamicObjects.stream().map((dynamicObject) -> dynamicObject.getString("examername")).collect(Collectors.toList());
                this.getView().getModel().setValue("examertxt", nameList.stream().collect(Collectors.joining(";")));
            } else {
                // With no judges left, the summary text becomes a single space.
                this.getView().getModel().setValue("examertxt", " ");
            }
        }

        // Deleting the resolver clears every place it is held: both pickers, the stored employee
        // and committee fields, the text, the page-cache snapshot and the rows. The add card then
        // reappears.
        if ("delereso".equals(operateKey)) {
            this.getModel().setValue("cttresoer", null);
            this.getModel().setValue("empresoer", null);
            this.getModel().setValue("resortxt", "");
            this.getModel().setValue(RESOERF7, "");
            this.getModel().setValue(BOS_RESOERF7, "");
            this.getPageCache().put("cacheresoer", null);
            this.getModel().deleteEntryData("resoentry");
            this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
            this.getModel().setValue(RESOERF7, "");
            this.getPageCache().put("cacheresoer", null);
            this.getModel().deleteEntryData("resoentry");
            this.FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), "resortxt");
        }
        // A successful save with resolver rows puts back the snapshot taken in beforeDoOperation.
        if ("save".equals(operateKey) && success
                && !CollectionUtils.isEmpty(this.getModel().getDataEntity().getDynamicObjectCollection("resoentry"))) {
            this.recoveryDate();
        }
        // Opens the review detail of the current examinentity row through its examineid.
        if (HRStringUtils.equals(operateKey, "viewdetails") && success) {
            this.showExamineForm("examinentity", "examineid");
        }
        if (HRStringUtils.equals(operateKey, "showresodetail") && success) {
            //业务关系显示
            DynamicObject cerAppealBill = this.getModel().getDataEntity().getDynamicObject("cerappeal");
            // The resolution bill is found by the appeal id, and its id opens the resolution
            // detail view.
            DynamicObject appResoBill = this.RESO_SERVICE.queryResoByAppealId("id", HRDyObjectPropUtil.getId(cerAppealBill));
            long resoBillId = appResoBill.getLong("id");
            this.examResoService.showAppResoDetail(this.getView(), resoBillId);
        }
        // Changing a judge opens the change picker by code. The pick then runs through
        // beforeF7Select, closedCallBack, propertyChanged and finally confirmCallBack.
        if (HRStringUtils.equals(operateKey, "changeexamer") && success) {
            //变更评委
            if (this.cerGroupIsNotEmpty()) {
                BasedataEdit personEntry = (BasedataEdit) this.getView().getControl(F7_EXAMERCHANGE);
                personEntry.click();
            } else {
                BasedataEdit bosPersonEntry = (BasedataEdit) this.getView().getControl(BOSF7_EXAMERCHANGE);
                bosPersonEntry.click();
            }
        }
        if (HRStringUtils.equals(operateKey, "changeresoer") && success) {
            //变更结果决议人
            this.getView().getPageCache().put("currentResoerName", this.cerGroupIsNotEmpty() ? this.getModel().getDataEntity().getString("resoerf7.membername") : this.getModel().getDataEntity().getString("bos_resoerf7.name"));
            if (this.cerGroupIsNotEmpty()) {
                BasedataEdit resoer = (BasedataEdit) this.getView().getControl(RESOERF7);
                resoer.click();
            } else {
                BasedataEdit bosResoer = (BasedataEdit) this.getControl(BOS_RESOERF7);
                bosResoer.click();
            }
        }
        // Runs after the resolver change is confirmed: reloads the resolution display and reports
        // success.
        if (HRStringUtils.equals(operateKey, "changeresoersure") && success) {
            this.showResoerInfo();
            this.getView().showSuccessNotification(ResManager.loadKDString("变更成功", "ExamArrangePlugin_4", "tdc-caqm-formplugin", new Object[0]));
        }
        // The appeal attachments are copied into this form's panel again after every operation.
        DynamicObject cerappealData = this.getModel().getDataEntity().getDynamicObject("cerappeal");
        //回填申诉附件
        (new AttachmentUtils()).panelDataToOtherPanel(this, "caqm_cerappealbill", cerappealData.get("id"), "attachmentpanel", "attachmentpanel");
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Lists helper, display and picker fields whose changes are not user edits of the bill.
        List<String> propertyNameList = Lists.newArrayList(new String[]{"resoername", "resoernum",
                "resoperson", "resoperson.id", "ratingresult", "resortxt", "empresoer",
                "examerchangef7", "bosexamerchangef7", "examer_entry", "bos_examer_entry",
                "resoer_entry", "bos_resoer_entry", "all_examer_entry", "all_resoer_entry","appealtime",
                "handletime", "processendtime","examerentity"});
        // Clears their changed state before the close check runs, so these fields do not raise the
        // unsaved-changes state.
        this.FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), propertyNameList.toArray(new String[0]));
    }

    private void recoveryDate() {
        // Reads the snapshot written by cacheResor; without one nothing is restored.
        String cache = this.getPageCache().get("cacheresoer");
        if (HRStringUtils.isEmpty(cache)) {
            return;
        }
        // cacheResor stores only name, number and person id for each row, so those are the values
        // this restore carries back into resoentry.
        List<Map<String, Object>> resoEntry = (List) SerializationUtils.deSerializeFromBase64(cache);
        CommonUtils.setDataForEntry(this.getView(), "resoentry", new String[]{"resoername", "resoernum", "resoperson", "resoemployee", "resoctteeper"}, resoEntry);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only form operations are inspected; other sources pass through untouched.
        if (source instanceof FormOperate) {
            FormOperate button = (FormOperate) source;
            String operateKey = button.getOperateKey();
            // Before a start or save, an empty resolver entry clears resoerf7. Otherwise the rows
            // are snapshotted here so that afterDoOperation can restore them with recoveryDate.
            if (HRStringUtils.equals(operateKey, "startarrdo") || HRStringUtils.equals(operateKey, "save")) {
                if (CollectionUtils.isEmpty(this.getModel().getDataEntity(true).getDynamicObjectCollection("resoentry"))) {
                    this.getModel().setValue(RESOERF7, null);
                } else {
                    this.cacheResor();
                }
            }
        }
    }

    /**
     * Serializes the resolver rows to Base64 under "cacheresoer". When the entry is empty it
     * returns without writing, so an older snapshot stays in the cache.
     */
    private void cacheResor() {
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("resoentry");
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        List<Map<String, Object>> list = Lists.newArrayList();
        Iterator iterator = dynamicObjects.iterator();

        while (iterator.hasNext()) {
            DynamicObject reso = (DynamicObject) iterator.next();
            Map<String, Object> map = new HashMap(8);
            map.put("resoername", reso.get("resoername"));
            map.put("resoernum", reso.get("resoernum"));
            map.put("resoperson", reso.get("resoperson.id"));
            list.add(map);
        }

        this.getPageCache().put("cacheresoer", SerializationUtils.serializeToBase64(list));
    }

    private void showExamineForm(String entryName, String idParm) {
        // Takes the review bill id from the selected row of the given entry and opens
        // caqm_arrangedetail as a read-only modal, tagged so the detail form knows it was opened
        // for an appeal.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        long examineBillId = ((DynamicObject) entryEntity.get(entryCurrentRowIndex)).getLong(idParm);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_appeal");
        formShowParameter.setCaption(ResManager.loadKDString("复核详情", "CerAppealArrangePlugin_5", "tdc-caqm-formplugin", new Object[0]));
        formShowParameter.setFormId("caqm_arrangedetail");
        formShowParameter.setCustomParam("id", examineBillId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // A confirmed judge change first re-checks the review bill. Only a still-unreviewed bill
        // can be reassigned, since its judge has not yet evaluated.
        if (BEGINCHANGEJUDGE.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("examinentity");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("examinentity");
            long examineBillId = ((DynamicObject) entryEntity.get(entryCurrentRowIndex)).getLong("examineid");
            DynamicObject examDy = this.EXAM_SERVICE.queryOneById("id,appealexamstatus", examineBillId);
            // When the bill exists and is no longer unreviewed, the error names the old judge
            // cached by propertyChanged and nothing is changed.
            if (!HRObjectUtils.isEmpty(examDy) && !AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(examDy.getString("appealexamstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("变更失败，“{0}”已完成复核评价。", "CerAppealArrangePlugin_3", "tdc-caqm-formplugin", new Object[]{this.getView().getPageCache().get("oldJudgeName")}));
                return;
            } else {
                List<String> nameList = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity").stream().map((dynamicObject) -> dynamicObject.getString("examername")).collect(Collectors.toList());
                this.getView().getModel().setValue("examertxt", nameList.stream().collect(Collectors.joining(";")));
            }

            // Without the parameter map cached by closedCallBack there is no new judge to apply,
            // so the method stops here.
            String entryCache = this.getPageCache().get("cacheEntry");
            if (HRStringUtils.isEmpty(entryCache)) {
                return;
            }
            Map<String, String> parms = (Map) SerializationUtils.deSerializeFromBase64(entryCache);
            // The new handler user comes from bosuserid when present (plain users or committee
            // members). Otherwise it is looked up from the employee id through HrpiService; when
            // no user is found the change stops. If neither is set, handlerId stays 0.
            long handlerId = 0L;
            if (!HRStringUtils.isEmpty(parms.get("bosuserid"))) {
                handlerId = Long.parseLong(parms.get("bosuserid"));
            } else if (!HRStringUtils.isEmpty(parms.get("examemployee"))) {
                Map<String, List<Long>> idMaps = new HashMap(16);
                List<Long> pids = new ArrayList();
                pids.add(Long.parseLong(parms.get("examemployee")));
                idMaps.put("employee", pids);
                List<Long> userId = this.HRPI_SERVICE.getUserIdByPersonInfo(idMaps);
                if (CollectionUtils.isEmpty(userId)) {
                    return;
                }
                handlerId = (Long) userId.get(0);
            }

            // With a group, the picker values are rebuilt from the review rows: each row's
            // cergroupentryid, or, when it is 0, the stored judge's cergroupviewid at the same
            // index. This relies on review rows and stored judge rows lining up by position.
            if (this.cerGroupIsNotEmpty()) {
                Long[] newEntryIds = new Long[entryEntity.size()];
                List<Map<String, Object>> examerData = this.getAppealExamerData();
                //得到认证组中的id
                List<Long> cergroupviewidList = (List) examerData.stream().map((v) -> (Long) v.get("cergroupviewid")).collect(Collectors.toList());

                for (int i = 0; i < entryEntity.size(); ++i) {
                    long id = ((DynamicObject) entryEntity.get(i)).getLong("cergroupentryid");
                    if (id == 0L) {
                        newEntryIds[i] = (Long) cergroupviewidList.get(i);
                    } else {
                        newEntryIds[i] = id;
                    }
                }
                this.getModel().setValue(EXAMERF7, newEntryIds);
            }

            // Writes the handle time, new judge name and number, and the unique key onto the
            // current examinentity row; judgenameold takes the new name so the next change shows
            // it as the old one.
            this.getModel().setValue("handletime", new Date());
            this.getModel().setValue("judgename", this.getView().getPageCache().get(JUDGENAME));
            this.getModel().setValue("judgenum", this.getView().getPageCache().get(JUDGENUM));
            this.getModel().setValue("judgenameold", this.getView().getPageCache().get(JUDGENAME));
            this.getModel().setValue("examerukview", parms.get("uniquekey"));

            // The stored arrangement update and the review bill's handler update share one
            // transaction. Any exception is logged and rolls both back.
            TXHandle txHandle = TX.required();
            boolean handlerChanged = false;
            try {
                DynamicObject arrBill = this.APPEALARR_SERVICE.queryOneById("id,examertxt,examerentity,examerentity.examperson, examerentity.examemployee,examerentity.ctteeper,examerentity.isemp,examerentity.cergroupviewid,examerentity.examernum,examerentity.examername,examerentity.entityexamerbosuser,examerentity.exameruk", this.getModel().getDataEntity().getPkValue());
                DynamicObjectCollection examerEntry = arrBill.getDynamicObjectCollection("examerentity");
                String newExamerTxt = "";
                List<String> examerNameList = Lists.newArrayListWithCapacity(examerEntry.size());

                for (int i = 0; i < examerEntry.size(); ++i) {
                    DynamicObject examerDy = (DynamicObject) examerEntry.get(i);
                    // Only the stored judge row at the same index as the selected review row is
                    // replaced with the cached pick; the other rows keep their names for the
                    // summary.
                    if (entryCurrentRowIndex == i) {
                        // Ids that arrive as empty strings are stored as 0.
                        examerDy.set("examperson", HRStringUtils.isEmpty(parms.get("examperson")) ? 0L : parms.get("examperson"));
                        examerDy.set("examemployee", HRStringUtils.isEmpty(parms.get("examemployee")) ? 0L : parms.get("examemployee"));
                        examerDy.set("ctteeper", HRStringUtils.isEmpty(parms.get("ctteeper")) ? 0L : parms.get("ctteeper"));
                        examerDy.set("isemp", parms.get("isemp"));
                        examerDy.set("cergroupviewid", HRStringUtils.isEmpty(parms.get("cergroupviewid")) ? 0L : parms.get("cergroupviewid"));
                        examerDy.set("examernum", parms.get("examernum"));
                        examerDy.set("examername", parms.get("examername"));
                        examerDy.set("entityexamerbosuser", HRStringUtils.isEmpty(parms.get("bosuserid")) ? 0L : parms.get("bosuserid"));
                        examerDy.set("exameruk", parms.get("uniquekey"));
                        examerNameList.add(parms.get("examername"));
                    } else {
                        examerNameList.add(examerDy.getString("examername"));
                    }

                    // Here the summary is joined with commas, e.g. "A,B" for two names or "A" for
                    // one. It is rebuilt on every pass, so the last pass holds the full list.
                    if (examerNameList.size() > 1) {
                        newExamerTxt = StringUtils.join((String[]) examerNameList.toArray(new String[0]), ",");
                    } else if (examerNameList.size() == 1) {
                        newExamerTxt = (String) examerNameList.get(0);
                    } else {
                        newExamerTxt = "";
                    }
                }

                // The new summary goes both into the form and into the stored bill before saving,
                // so both show the same text.
                this.getModel().setValue("examertxt", newExamerTxt);
                arrBill.set("examertxt", newExamerTxt);
                this.APPEALARR_SERVICE.updateDate(arrBill);
                this.EXAM_SERVICE.updateExamineHandler(examineBillId, handlerId);
                this.getView().showSuccessNotification(ResManager.loadKDString("变更成功", "ExamArrangePlugin_4", "tdc-caqm-formplugin", new Object[0]));
                handlerChanged = true;
            } catch (Exception exception) {
                logger.error(exception);
                txHandle.markRollback();
            } finally {
                txHandle.close();
            }

            // On failure the user sees an error and the page refreshes to drop the unsaved display
            // changes; the message step is skipped.
            this.getModel().setDataChanged(false);
            if (!handlerChanged) {
                this.getView().showErrorNotification(ResManager.loadKDString("变更失败。", "CerAppealArrangePlugin_7", "tdc-caqm-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
                return;
            }
            // Only after a committed change: the old review message is dismissed and the
            // arrangement message is sent to the new handler.
            this.resendMessage(examineBillId, handlerId);
        }

        // On Cancel the change field is blanked without firing a change event, so propertyChanged
        // does not ask again, and the field is not counted as edited.
        if (BEGINCHANGEJUDGE.equals(callBackId) && MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            if (this.cerGroupIsNotEmpty()) {
                CommUtils.setValueNoChangedEvent(this.getView(), F7_EXAMERCHANGE, "");
            } else {
                CommUtils.setValueNoChangedEvent(this.getView(), BOSF7_EXAMERCHANGE, "");
            }
            FORM_SERVICE.setPropertyNotDataChanged(getModel(), BOSF7_EXAMERCHANGE, F7_EXAMERCHANGE);
        }

        // A Yes on the start confirm runs the real start operation; afterDoOperation then
        // refreshes the page and restores the resolver rows.
        if ("startarr".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getView().invokeOperation("startarrdo");
        }

        // A confirmed resolver change re-reads the resolution of the application. With no
        // resolution bill, the old resolver is put back and the user is told to reopen the page.
        if ("beginChangeResoer".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            Long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
            DynamicObject[] resyDy = this.RESO_SERVICE.queryDataByApplyIds("id,appealresoresult,appealresostatus,handler,opinion", Lists.newArrayList(applyId));
            if (HRArrayUtils.isEmpty(resyDy)) {
                this.recoverResoerValue(Boolean.TRUE);
                this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamArrangePlugin_6", "tdc-caqm-formplugin", new Object[0]));
                return;
            }

            String resoerStatus = resyDy[0].getString("appealresostatus");
            // A resolution that is done or stopped can no longer change hands; the old resolver is
            // restored, the error names it, and the page refreshes.
            if (AppealResoStatusEnum.RESOLUTION_DONE.getNumber().equals(resoerStatus) || AppealResoStatusEnum.RESOLUTION_STOP.getNumber().equals(resoerStatus)) {
                Map<String, Object>  changeResoerMap = this.recoverResoerValue(Boolean.TRUE);
                this.getView().showErrorNotification(ResManager.loadKDString("变更失败，“{0}”已完成结果决议或单据已终止。", "ExamArrangePlugin_7", "tdc-caqm-formplugin", new Object[]{changeResoerMap.get("oldResoerName")}));
                this.getView().invokeOperation("refresh");
                return;
            } else {
                OperateOption operateOption = OperateOption.create();
                // Otherwise the cached change map is passed as the option variable
                // changeResoerMapStr to changeresoersure, which performs the change.
                operateOption.setVariableValue("changeResoerMapStr", this.getView().getPageCache().get("changeResoerMapStr"));
                this.getView().invokeOperation("changeresoersure", operateOption);
            }
        }

        // Cancel puts the previous resolver back into its picker.
        if ("beginChangeResoer".equals(callBackId) && MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            this.recoverResoerValue(Boolean.TRUE);
        }
        // Runs after every callback, so none of the values set above count as unsaved edits.
        this.getModel().setDataChanged(false);
    }

    // 回显之前缓存的值
    private Map<String, Object> recoverResoerValue(Boolean iscover) {
        IPageCache pageCache = this.getView().getPageCache();
        String changeResoerMapStr = pageCache.get("changeResoerMapStr");
        Map<String, Object> changeResoerMap = (Map)SerializationUtils.deSerializeFromBase64(changeResoerMapStr);
        if(iscover){
            // The value is set inside init mode so that restoring it does not fire propertyChanged
            // and start another confirm.
            this.getModel().beginInit();
            if(changeResoerMap.get("resoerf7")!=null){
                this.getModel().setValue(RESOERF7, changeResoerMap.get("oldResoerId"));
            } else if (changeResoerMap.get("bos_resoerf7") != null) {
                this.getModel().setValue(BOS_RESOERF7, changeResoerMap.get("oldResoerId"));
            }
        }
        this.getModel().endInit();
        return changeResoerMap;
    }

    /**
     * A group id of 0 counts as no group. This one check routes every picker, row builder and
     * judge change between group members and plain users.
     */
    private boolean cerGroupIsNotEmpty() {
        Long groupId = this.getModel().getDataEntity().getLong("appealgroup.id");
        if (groupId != null && groupId != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Dismisses the existing review message for the review bill before the arrangement service
     * sends a new one to the new handler.
     */
    private void resendMessage(long examineBillId, long userId) {
        MSG_SERVICE.dismissingMsg(examineBillId, "caqm_appealexambill", "caqm_appealexam");
        APPEALARR_SERVICE.resendArrangeMessage(examineBillId, userId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        //获取控件的锁定状态
        String lock = control.getLock();
        //判断当前表单状态
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String opStatus = "";
        boolean isLock = false;
        if (!HRObjectUtils.isEmpty(operationStatus)) {
            opStatus = operationStatus.toString();
        }
        //判断当前的lock有没有包含当前单据状态
        if (StringUtils.containsIgnoreCase(lock, opStatus)) {
            isLock = true;
        }
        // The confirm button returns the ids of the people in entryentity to the parent form with
        // isClose set, then closes this form.
        if(HRStringUtils.equals("btnok", control.getKey())){
            Map<String, Object> returnMap = Maps.newHashMap();
            returnMap.put("isClose", true);
            List<Long> idList = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity").stream()
                    .map(dynamicObject -> dynamicObject.getLong("person.id"))
                    .collect(Collectors.toList());
            returnMap.put("personids" , idList);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
            return;
        }

        // Adding judges first refreshes the picker with the current rows so they show as selected,
        // then opens the group or user picker; the choice goes to closedCallBack.
        if(("addexamer".equals(control.getKey())||"examervector".equals(control.getKey())||"addexamerlabel".equals(control.getKey()))&&!isLock) {
            DynamicObjectCollection matchItemEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(
                    "examerentity");
            if(this.cerGroupIsNotEmpty()){
                this.updateEntryMaterials(matchItemEntry, EXAMERF7, "cergroupviewid");
                BasedataEdit employee = this.getView().getControl(EXAMERF7);
                employee.click();
            } else {
                this.updateEntryMaterials(matchItemEntry, BOS_EXAMERF7, "entityexamerbosuser.id");
                BasedataEdit BosEmployee = this.getView().getControl(BOS_EXAMERF7);
                BosEmployee.click();
            }
        }

        // Adding a resolver works the same way on resoentry; the plain-user path keys the rows by
        // entityresoerrbosuser.id.
        if("addresoer".equals(control.getKey())||"resorvector".equals(control.getKey())||"addresoerlabel".equals(control.getKey())){
            DynamicObjectCollection matchItemEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(
                    "resoentry");
            if(this.cerGroupIsNotEmpty()){
                this.updateEntryMaterials(matchItemEntry, RESOERF7, "cergroupviewid");
                BasedataEdit employee = this.getView().getControl(RESOERF7);
                employee.click();
            } else {
                this.updateEntryMaterials(matchItemEntry, BOS_RESOERF7, "entityresoerrbosuser.id");
                BasedataEdit employee = this.getView().getControl(BOS_RESOERF7);
                employee.click();
            }
        }

    }

    /**
     * Shows the add card while the entry has fewer rows than size, and hides it at or above size.
     * Example: 19 judges keeps it shown, 20 hides it; one resolver hides the resolver card.
     */
    private void setAddLapView(int size, String entieyKey, String ctrlKey) {
        DynamicObjectCollection personColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(entieyKey);
        if (!CollectionUtils.isEmpty(personColl) && personColl.size() >= size) {
            this.getView().setVisible(Boolean.FALSE, new String[]{ctrlKey});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{ctrlKey});
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Both group pickers need a chosen appeal group. Without one the user gets a tip and the
        // list does not open.
        if (EXAMERF7.equals(key) || RESOERF7.equals(key)) {
            DynamicObject cerGroup = this.getModel().getDataEntity().getDynamicObject("appealgroup");
            if (cerGroup == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择认证组。", "CerAppealArrangePlugin_0", "tdc-caqm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (EXAMERF7.equals(key)){
                // The judge list is limited to members of the current group plus the filter
                // ArrangeService.filterExamer builds for that group; the result returns under
                // examerf7.
                QFilter qFilter = new QFilter(EXAMER_BOID, "=", cerGroup.getLong("id"));
                List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
                qFilters.add(qFilter);
                qFilters.add(ArrangeService.filterExamer((Long) cerGroup.getLong("id")));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, EXAMERF7));
            }
            if (RESOERF7.equals(key)) {
                // A resolver who is already set is left out of the list by its boentryid, so the
                // user cannot "change" to the same person.
                DynamicObject resoer = this.getModel().getDataEntity().getDynamicObject(RESOERF7);
                List<Long> ids = new ArrayList<>(8);
                if (!HRObjectUtils.isEmpty(resoer)) {
                    ids.add((Long) resoer.getLong("id"));
                    List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
                    QFilter filterGroup = new QFilter(EXAMER_BOID, "=", cerGroup.getLong("id"));
                    QFilter filterSelf = new QFilter("boentryid", "not in", ids);
                    qFilters.add(filterGroup);
                    qFilters.add(filterSelf);
                    qFilters.add(ArrangeService.filterExamer((Long) cerGroup.getLong("id")));
                } else {
                    List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
                    QFilter filterGroup = new QFilter(EXAMER_BOID, "=", cerGroup.getLong("id"));
                    qFilters.add(filterGroup);
                    qFilters.add(ArrangeService.filterExamer((Long) cerGroup.getLong("id")));
                }
                String arrageStatus = this.getModel().getDataEntity().getString("arrangestatus");
                // Before start the pick goes to generateResoer as a first choice; after start it
                // goes to the changeresoer flow, which caches the change and asks for
                // confirmation.
                String actionId = AppealArrangeStatusEnum.START_NO.getNumber().equals(arrageStatus) ? RESOERF7 : "changeresoer";
                formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
            }
        }

        // The judge-change list leaves out every judge already stored on the arrangement and keeps
        // only members of the current group; when examinentity yields a name/number filter, that
        // is added too.
        if (F7_EXAMERCHANGE.equals(key)) {
            Long[] examerEntryIds = this.getExamerEntryIds();
            QFilter filterGroup = new QFilter(EXAMER_BOID, "=", this.getModel().getDataEntity().getLong("appealgroup.id"));
            QFilter filterSelf = new QFilter("boentryid", "not in", Arrays.asList(examerEntryIds));
            List<QFilter> listFilter = formShowParameter.getListFilterParameter().getQFilters();
            listFilter.add(filterGroup);
            listFilter.add(filterSelf);
            DynamicObject cerGroup = this.getModel().getDataEntity().getDynamicObject("appealgroup");
            listFilter.add(ArrangeService.filterExamer((Long) cerGroup.getLong("id")));
            QFilter empNumberFilter = ArrangeService.buildFilterByEmpNameAndNumber(this.getModel().getDataEntity().getDynamicObjectCollection("examinentity"));
            if (null != empNumberFilter) {
                listFilter.add(empNumberFilter);
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, F7_EXAMERCHANGE));
        }

        // Plain resolver picks exclude forbidden users. As with the group path, the callback id
        // depends on whether the arrangement has started.
        if (BOS_RESOERF7.equals(key)){
            QFilter statusQFilter = new QFilter("isforbidden", "=", false);
            beforeF7SelectEvent.addCustomQFilter(statusQFilter);
            String actionId;
            String arrageStatus = this.getModel().getDataEntity().getString("arrangestatus");
            actionId = AppealArrangeStatusEnum.START_NO.getNumber().equals(arrageStatus) ? BOS_RESOERF7:"changebosresoer";
            formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        }

        // Plain judge picks exclude forbidden users, and the ids return to closedCallBack under
        // bos_examerf7.
        if (BOS_EXAMERF7.equals(key)){
            QFilter statusQFilter = new QFilter("isforbidden", "=", false);
            beforeF7SelectEvent.addCustomQFilter(statusQFilter);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, BOS_EXAMERF7));
        }
        // The plain judge-change list leaves out users already stored as judges on the
        // arrangement.
        if (BOSF7_EXAMERCHANGE.equals(key)) {
            List<Long> list = this.getBosExamerEntryIds();
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id", "not in", list));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, BOSF7_EXAMERCHANGE));
        }
    }

    private Long[] getExamerEntryIds() {
        // Reads the judges' group entry ids from the stored bill, not the form.
        DynamicObject arrBill = this.APPEALARR_SERVICE.queryOneById("id,examerentity,examerentity.cergroupviewid", this.getModel().getDataEntity().getPkValue());
        DynamicObjectCollection examerEntry = arrBill.getDynamicObjectCollection("examerentity");
        if (HRCollUtil.isEmpty(examerEntry)) {
            // With no stored judges it returns a single 0 instead of an empty array, so the "not
            // in" filter built from it always has a value.
            return new Long[]{0L};
        }
        return (Long[]) ((List) examerEntry.stream().map((v) -> v.getLong("cergroupviewid")).collect(Collectors.toList())).toArray(new Long[0]);
    }


    private List<Long> getBosExamerEntryIds() {
        // Same as getExamerEntryIds, but returns the judges' plain-user ids and a single-0 list
        // when there are none.
        DynamicObject arrBill = this.APPEALARR_SERVICE.queryOneById("id,examerentity,examerentity.entityexamerbosuser", this.getModel().getDataEntity().getPkValue());
        DynamicObjectCollection examerEntry = arrBill.getDynamicObjectCollection("examerentity");
        if (HRCollUtil.isEmpty(examerEntry)) {
            return Lists.newArrayList(new Long[]{0L});
        }
        return (List<Long>) examerEntry.stream().map((v) -> v.getLong("entityexamerbosuser.id")).collect(Collectors.toList());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        List<Object> primaryIds;
        // Dispatches on the callback id set in beforeF7Select; only the first two ids use helper
        // methods, and the rest are handled inline below.
        if (EXAMERF7.equals(actionId)) {
            this.generateExamer(closedCallBackEvent);
        } else if (RESOERF7.equals(actionId)) {
            this.generateResoer(closedCallBackEvent);
        } else {
            if (F7_EXAMERCHANGE.equals(actionId)) {
                Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
                if (HRObjectUtils.isEmpty(returnData)) {
                    return;
                }
                // Without a selected primary key there is nothing to change, so the pick is
                // dropped.
                Object[] pkIds = (Object[]) returnData.get("pkIds");
                if (pkIds.length == 0) {
                    return;
                }
                List<Map<String, String>> employeeList = (List) returnData.get("employee");
                List<Map<String, String>> ctteeperList = (List) returnData.get("ctteeper");
                logger.info("return data employeeList  ========= " + employeeList);
                logger.info("return data ctteeperList  ========= " + ctteeperList);
                // Builds the change parameters from the first selected member: employee rows
                // first, then committee rows. An employee gets isemp "1" and an empty bosuserid,
                // so confirmCallBack finds the user by employee id; a committee member gets isemp
                // "0" and its own user id.
                Map<String, String> parmas = Maps.newHashMapWithExpectedSize(16);
                parmas.put("ids", String.valueOf(pkIds[0]));
                if (!CollectionUtils.isEmpty(employeeList)) {
                    parmas.put("examperson", employeeList.get(0).get("personId") == null ? "" : (String) employeeList.get(0).get("personId"));
                    parmas.put("examemployee", employeeList.get(0).get("employee") == null ? "" : (String) employeeList.get(0).get("employee"));
                    parmas.put("examername", employeeList.get(0).get("empLoyeeName") == null ? "" : (String) employeeList.get(0).get("empLoyeeName"));
                    parmas.put("examernum", employeeList.get(0).get("empLoyeeNum") == null ? "" : (String) employeeList.get(0).get("empLoyeeNum"));
                    parmas.put("isemp", "1");
                    parmas.put("cergroupviewid", employeeList.get(0).get("entryid") == null ? "" : (String) employeeList.get(0).get("entryid"));
                    parmas.put("bosuserid", "");
                    parmas.put("uniquekey", employeeList.get(0).get("uniquekey"));
                } else if (!CollectionUtils.isEmpty(ctteeperList)) {
                    parmas.put("ctteeper", ctteeperList.get(0).get("ctteeper") == null ? "" : (String) ctteeperList.get(0).get("ctteeper"));
                    parmas.put("examername", ctteeperList.get(0).get("ctteeperName") == null ? "" : (String) ctteeperList.get(0).get("ctteeperName"));
                    parmas.put("examernum", ctteeperList.get(0).get("ctteeperNum") == null ? "" : (String) ctteeperList.get(0).get("ctteeperNum"));
                    parmas.put("isemp", "0");
                    parmas.put("cergroupviewid", ctteeperList.get(0).get("entryid") == null ? "" : (String) ctteeperList.get(0).get("entryid"));
                    parmas.put("bosuserid", ctteeperList.get(0).get("ctteeperBosUserId") == null ? "" : (String) ctteeperList.get(0).get("ctteeperBosUserId"));
                    parmas.put("ctteeperEmpId", ctteeperList.get(0).get("ctteeperEmpId") == null ? "" : (String) ctteeperList.get(0).get("ctteeperEmpId"));
                }

                // The parameters are cached before the field is set, because setting it fires
                // propertyChanged and the confirm, and the Yes handler reads them.
                getPageCache().put(CACHE_ENTRY, SerializationUtils.serializeToBase64(parmas));
                String resoerName = (String) returnData.get("name");
                // Semicolons are removed from the returned name, e.g. "A;" becomes "A", so the
                // confirm text and the judge column hold a bare name.
                resoerName = resoerName.replace(";", "");
                this.getView().getPageCache().put(JUDGENAME, resoerName);
                this.getView().getPageCache().put(JUDGENUM, (String) returnData.get("number"));
                // Only a pick confirmed with btnok sets the field. That starts the confirm dialog,
                // and the field is also flagged business-changed.
                if ("btnok".equals(returnData.get("btn"))) {
                    this.getModel().setValue(F7_EXAMERCHANGE, pkIds[0]);
                    this.getModel().getDataEntity().getDynamicObject(F7_EXAMERCHANGE).getDataEntityState().setBizChanged(true);
                    this.getModel().getDataEntity().getDynamicObject(F7_EXAMERCHANGE).getDataEntityState().setBizChangeFlags(new long[]{1L});
                }
            }

            if (BOS_EXAMERF7.equals(actionId) || BOS_RESOERF7.equals(actionId)) {
                // Both plain pickers return a list of selected user ids; an empty pick changes
                // nothing.
                primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
                if (HRCollUtil.isEmpty(primaryIds)) {
                    return;
                }
                List<Map<String, Object>> newExamerList = new ArrayList(8);
                if (BOS_EXAMERF7.equals(actionId)) {
                    // More than 20 plain judges is refused outright with a tip, and the existing
                    // judge rows stay as they were.
                    if (primaryIds.size() > EXAMERCOUNT_LIMIT) {
                        this.getView().showTipNotification(ResManager.loadKDString("最多可安排{0}位评委。", "CerAppealArrangePlugin_4", "tdc-caqm-formplugin", new Object[]{EXAMERCOUNT_LIMIT}));
                        return;
                    }
                    this.getView().getModel().setValue(BOS_EXAMERF7, primaryIds.toArray(new Long[0]));
                    DynamicObjectCollection bosExamerColl = this.getModel().getDataEntity().getDynamicObjectCollection(BOS_EXAMERF7);
                    String appendName = "";

                    Map map;
                    String name;
                    // The summary grows in the loop's update step after each row is built: A, then
                    // "A;B", then "A;B;C" for three users.
                    for (Iterator iterator = bosExamerColl.iterator(); iterator.hasNext(); appendName = HRStringUtils.isEmpty(appendName) ? name : CommUtils.appendStr(new String[]{appendName, ";", name})) {
                        DynamicObject dynamicObject = (DynamicObject) iterator.next();
                        map = new HashMap(3);
                        name = dynamicObject.getDynamicObject("fbasedataid").getString("name");
                        map.put("examername", name);
                        map.put("examernum", dynamicObject.getDynamicObject("fbasedataid").getString("number"));
                        map.put("isemp", "0");
                        map.put("entityexamerbosuser", dynamicObject.getLong("fbasedataid_id"));
                        newExamerList.add(map);
                    }

                    // Writes the judge rows as non-employee rows keyed by the user id, then
                    // refreshes the add card and the summary text.
                    CommonUtils.setDataForEntry(this.getView(), "examerentity", new String[]{"examername", "examernum", "isemp", "entityexamerbosuser"}, newExamerList);
                    this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
                    this.getView().getModel().setValue("examertxt", appendName);
                    this.FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), "examertxt");
                } else {
                    // A plain resolver pick sets the field first, because noGroupInitResoentry
                    // builds the row from the value in that field.
                    this.getView().getModel().setValue(BOS_RESOERF7, primaryIds.get(0));
                    DynamicObject dynamicObject = this.noGroupInitResoentry();
                    if (dynamicObject != null) {
                        this.getModel().setValue("resortxt", dynamicObject.getString("name"));
                    }

                    this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
                }
            }

            if (BOSF7_EXAMERCHANGE.equals(actionId)) {
                // A plain judge change caches the chosen user's name, number and id before setting
                // the field. Setting it fires propertyChanged, which reads JUDGENAME for the
                // confirm.
                List<Object> primaryIds1 = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
                if (HRCollUtil.isEmpty(primaryIds1)) {
                    return;
                }
                Map<String, String> parmas = Maps.newHashMapWithExpectedSize(16);
                DynamicObject dynamicObject = BOS_SERVICE.getNameByUserId("id,name,number", (Long) primaryIds1.get(0));
                parmas.put("examername", dynamicObject.getString("name"));
                parmas.put("examernum", dynamicObject.getString("number"));
                parmas.put("isemp", "0");
                parmas.put("bosuserid", dynamicObject.getString("id"));
                this.getView().getPageCache().put(JUDGENAME, dynamicObject.getString("name"));
                this.getView().getPageCache().put(JUDGENUM, dynamicObject.getString("number"));
                this.getView().getPageCache().put("handlingtime", "1");
                this.getPageCache().put(CACHE_ENTRY, SerializationUtils.serializeToBase64(parmas));
                this.getView().getModel().setValue(BOSF7_EXAMERCHANGE, primaryIds1.get(0));
            }

            // A resolver change after start is recorded, not applied. The employee or committee
            // id, the picked member id and the display text are cached as changeResoerMapStr, and
            // then the field is set so propertyChanged can add the old values and ask for
            // confirmation.
            if ("changeresoer".equals(actionId)) {
                Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
                if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
                    return;
                }
                List<Map<String, String>> employeeList = (List) returnData.get("employee");
                List<Map<String, String>> ctteeperList = (List) returnData.get("ctteeper");
                Map<String, Object> changeResoerMap = new HashMap();
                String resoerTxt = "";
                if (HRCollUtil.isNotEmpty(employeeList)) {
                    resoerTxt = (String) employeeList.get(0).get("empLoyeeName");
                    changeResoerMap.put("empresoer", employeeList.get(0).get("employee"));
                }

                // When both lists hold a row, the committee member's name wins the text because it
                // is assigned last.
                if (HRCollUtil.isNotEmpty(ctteeperList)) {
                    resoerTxt = (String) ctteeperList.get(0).get("ctteeperName");
                    changeResoerMap.put("cttresoer", ctteeperList.get(0).get("ctteeper"));
                }

                Object[] pkIdArray = (Object[]) returnData.get("pkIds");
                if (HRArrayUtils.isEmpty(pkIdArray)) {
                    return;
                }

                changeResoerMap.put(RESOERF7, pkIdArray[0]);
                changeResoerMap.put("resortxt", resoerTxt);
                String changeResoerMapStr = SerializationUtils.serializeToBase64(changeResoerMap);
                this.getView().getPageCache().put("changeResoerMapStr", changeResoerMapStr);
                this.getModel().setValue(RESOERF7, pkIdArray[0]);
            }

            // A plain resolver change needs a current resolver to replace. Its map holds only the
            // new id under bos_resoerf7, the key recoverResoerValue checks to restore the old
            // value.
            if ("changebosresoer".equals(actionId)) {
                primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
                if (HRCollUtil.isEmpty(primaryIds)) {
                    return;
                }
                DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject(BOS_RESOERF7);
                if (dynamicObject == null) {
                    return;
                }

                Map<String, Object> changeBosResoerMap = new HashMap();
                changeBosResoerMap.put(BOS_RESOERF7, primaryIds.get(0));
                String changeBosResoerMapStr = SerializationUtils.serializeToBase64(changeBosResoerMap);
                this.getView().getPageCache().put("changeResoerMapStr", changeBosResoerMapStr);
                this.getView().getModel().setValue(BOS_RESOERF7, primaryIds.get(0));
            }

        }
    }

    /**
     * Builds the single resolver row from the plain user in bos_resoerf7 and returns that user.
     * When the field is empty, it returns null and the entry is left untouched.
     */
    private DynamicObject noGroupInitResoentry() {
        List<Map<String, Object>> newExamerList = new ArrayList(8);
        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("bos_resoerf7");
        if (dynamicObject == null) {
            return null;
        }
        Map<String, Object> map = new HashMap(3);
        map.put("resoername", dynamicObject.getString("name"));
        map.put("resoernum", dynamicObject.getString("number"));
        map.put("entityresoerrbosuser", dynamicObject.getLong("id"));
        newExamerList.add(map);
        CommonUtils.setDataForEntry(this.getView(), "resoentry", new String[]{"resoername", "resoernum", "entityresoerrbosuser"}, newExamerList);
        return dynamicObject;
    }

    /**
     * Turns a first resolver pick on the group path into rows. An employee pick also sets
     * empresoer, and a committee pick sets cttresoer; if both lists have entries, both rows are
     * written and the text takes the committee name.
     */
    private void generateResoer(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
        if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
            return;
        }
        List<Map<String, String>> employeeList = (List) returnData.get("employee");
        List<Map<String, String>> ctteeperList = (List) returnData.get("ctteeper");
        List<Map<String, Object>> newExamerList = new ArrayList();
        String resoerTxt = "";
        Map map;
        if (!CollectionUtils.isEmpty(employeeList)) {
            map = new HashMap(16);
            map.put("resoperson", employeeList.get(0).get("personId"));
            map.put("resoemployee", employeeList.get(0).get("employee"));
            map.put("resoername", employeeList.get(0).get("empLoyeeName"));
            map.put("resoernum", employeeList.get(0).get("empLoyeeNum"));
            this.getModel().setValue("empresoer", employeeList.get(0).get("employee"));
            resoerTxt = employeeList.get(0).get("empLoyeeName");
            newExamerList.add(map);
        }

        if (!CollectionUtils.isEmpty(ctteeperList)) {
            map = new HashMap<>(16);
            map.put("resoctteeper", ctteeperList.get(0).get("ctteeper"));
            map.put("resoername", ctteeperList.get(0).get("ctteeperName"));
            map.put("resoernum", ctteeperList.get(0).get("ctteeperNum"));
            resoerTxt = ctteeperList.get(0).get("ctteeperName");
            newExamerList.add(map);
            this.getModel().setValue("cttresoer", ctteeperList.get(0).get("ctteeper"));
        }
        Object[] pkIdArray = (Object[]) returnData.get("pkIds");
        // The first picked primary key becomes the resolver picker value when one is returned.
        if (!ArrayUtils.isEmpty(pkIdArray)) {
            this.getModel().setValue(RESOERF7, pkIdArray[0]);
        }
        this.getModel().setValue("resortxt", resoerTxt);
        CommonUtils.setDataForEntry(this.getView(), "resoentry", new String[]{"resoperson", "resoemployee", "resoctteeper", "resoername", "resoernum"}, newExamerList);
        this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
        // The helper fields set here are then marked as not changed.
        this.FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"resortxt", "empresoer", "cttresoer"});
    }

    private void generateExamer(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
        if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
            return;
        }
        // The picker takes every returned key as is. A pick over 20 only raises the tip; the rows
        // themselves are capped further down.
        this.getView().getModel().setValue(EXAMERF7, returnData.get("pkIds"));
        if (returnData.get("pkIds") != null) {
            Object[] pkIds = (Object[]) ((Object[]) returnData.get("pkIds"));
            if (pkIds.length > EXAMERCOUNT_LIMIT) {
                this.getView().showTipNotification(ResManager.loadKDString("最多可安排{0}位评委。", "CerAppealArrangePlugin_4", "tdc-caqm-formplugin", new Object[]{EXAMERCOUNT_LIMIT}));
                pkIds = (Object[]) ArrayUtils.subarray(pkIds, 0, EXAMERCOUNT_LIMIT);
            }
        }

        List<Map<String, String>> employeeList = (List) returnData.get("employee");
        List<Map<String, String>> ctteeperList = (List) returnData.get("ctteeper");
        logger.info("return data employeeList  ========= " + employeeList);
        logger.info("return data ctteeperList  ========= " + ctteeperList);
        // Employee rows come first, then committee rows, each carrying its group entry id and
        // unique key for the picker refresh and review lookups.
        List<Map<String, Object>> newExamerList = new ArrayList(32);
        Iterator iterator = employeeList.iterator();

        Map map;
        while (iterator.hasNext()) {
            Map<String, String> employee = (Map) iterator.next();
            map = new HashMap(16);
            map.put("examperson", employee.get("personId"));
            map.put("examemployee", employee.get("employee"));
            map.put("examername", employee.get("empLoyeeName"));
            map.put("examernum", employee.get("empLoyeeNum"));
            map.put("isemp", "1");
            map.put("cergroupviewid", employee.get("entryid"));
            map.put("exameruk", employee.get("uniquekey"));
            newExamerList.add(map);
        }

        iterator = ctteeperList.iterator();

        while (iterator.hasNext()) {
            Map<String, String> stringStringMap = (Map) iterator.next();
            map = new HashMap(16);
            map.put("ctteeper", stringStringMap.get("ctteeper"));
            map.put("examername", stringStringMap.get("ctteeperName"));
            map.put("examernum", stringStringMap.get("ctteeperNum"));
            map.put("isemp", "0");
            map.put("cergroupviewid", stringStringMap.get("entryid"));
            map.put("exameruk", stringStringMap.get("uniquekey"));
            newExamerList.add(map);
        }

        // The combined rows are cut to the first 20. Example: 15 employees and 8 committee members
        // keep all 15 employees and the first 5 committee members.
        if (newExamerList.size() > EXAMERCOUNT_LIMIT) {
            newExamerList = newExamerList.subList(0, EXAMERCOUNT_LIMIT);
        }

        // The summary joins the non-empty judge names with ";".
        this.getView().getModel().setValue("examertxt", newExamerList.stream().map((m) -> (String) m.get("examername")).filter((n) -> !HRStringUtils.isEmpty(n)).collect(Collectors.joining(";")));
        CommonUtils.setDataForEntry(this.getView(), "examerentity", new String[]{"examperson", "examemployee", "ctteeper", "isemp", "cergroupviewid", "examernum", "examername", "exameruk"}, newExamerList);
        this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
        this.FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"examertxt"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();
        // Both judge and resolver lists depend on the group, so changing the group clears every
        // judge and resolver value and row.
        if (HRStringUtils.equals(changeName, "appealgroup")) {
            this.resetExamerMsg();
            this.getModel().setValue(RESOERF7, "");
            this.getModel().setValue(BOS_RESOERF7, "");
            this.getModel().setValue("resortxt", "");
            this.getModel().setValue("cttresoer", "");
            this.getModel().setValue("empresoer", "");
            this.getModel().deleteEntryData("resoentry");
            this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
        }

        // Any change of a judge-change picker asks for confirmation. The "from" name is the
        // current review row's judgenameold, also cached for the failure message; the "to" name
        // was cached by closedCallBack.
        if (HRStringUtils.equals(changeName, F7_EXAMERCHANGE) || HRStringUtils.equals(changeName, BOSF7_EXAMERCHANGE)) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("examinentity");
            String judgeNameOld = ((DynamicObject) this.getModel().getEntryEntity("examinentity").get(entryCurrentRowIndex)).getString("judgenameold"); //变更前的评委名字
            this.getView().getPageCache().put(OLDJUDGENAME, judgeNameOld);
            String judgeNameNew = this.getView().getPageCache().get(JUDGENAME); // 变更为的评委名字
            this.getView().showConfirm(ResManager.loadKDString("将要对评委进行以下人员变更：{0} -> {1}，请确认是否继续？", "CerAppealArrangePlugin_2", "tdc-caqm-formplugin", new Object[]{judgeNameOld, judgeNameNew}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("beginChangeJudge"));
        }

        // Emptying the plain judge picker also removes all judge rows, so the two stay in step.
        if (BOS_EXAMERF7.equals(changeName)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection newCollection = (MulBasedataDynamicObjectCollection) newValue;
                if (HRCollUtil.isEmpty(newCollection)) {
                    AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
                    model.deleteEntryData("examerentity");
                }
            }

        }

        // Only a change from one set resolver to another asks for confirmation; a first pick from
        // empty goes straight through. The old name is the one cached before the picker opened.
        if ((HRStringUtils.equals(changeName, RESOERF7) || HRStringUtils.equals(changeName, BOS_RESOERF7)) && !HRObjectUtils.isEmpty(e.getChangeSet()[0].getNewValue())) {
            ChangeData[] changeSet = e.getChangeSet();
            DynamicObject oldValue = (DynamicObject) changeSet[0].getOldValue();
            DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
            if (!HRObjectUtils.isEmpty(oldValue) && !HRObjectUtils.isEmpty(newValue)) {
                String oldName = this.getView().getPageCache().get("currentResoerName");
                if (HRStringUtils.isEmpty(oldName)) {
                    oldName = "";
                }

                String newName = this.cerGroupIsNotEmpty() ? newValue.getString("membername") : newValue.getString("name");
                this.getView().showConfirm(ResManager.loadKDString("将要对评委进行以下人员变更：{0} -> {1}，请确认是否继续？", "CerAppealArrangePlugin_2", "tdc-caqm-formplugin", new Object[]{oldName, newName}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("beginChangeResoer"));
                // Adds the old id, old name and a default text to the map cached by
                // closedCallBack. This requires that map to exist already, and the confirm
                // handlers read it back.
                IPageCache pageCache = this.getView().getPageCache();
                String changeResoerMapStr = pageCache.get("changeResoerMapStr");
                Map<String, Object> changeResoerMap = (Map) SerializationUtils.deSerializeFromBase64(changeResoerMapStr);
                changeResoerMap.put("oldResoerId", oldValue.getLong("id"));
                changeResoerMap.put("oldResoerName", oldName);
                if (changeResoerMap.get("resortxt") == null) {
                    changeResoerMap.put("resortxt", newName);
                }
                changeResoerMapStr = SerializationUtils.serializeToBase64(changeResoerMap);
                pageCache.put("changeResoerMapStr", changeResoerMapStr);
            }
        }
        // Toggling judge evaluation clears all judges and shows or hides the judge block to match.
        if (HRStringUtils.equals(changeName, "judgeseval")) {
            this.resetExamerMsg();
            boolean needExamer = this.getModel().getDataEntity().getBoolean("judgeseval");
            this.getView().setVisible(needExamer, "examertitleflex", "examerentryflex");
        }

    }

    /**
     * Clears both judge pickers, both change pickers, the summary and the rows, then shows the add
     * card again; the rows are marked as not changed.
     */
    private void resetExamerMsg() {
        this.getModel().setValue(EXAMERF7, "");
        this.getModel().setValue(BOS_EXAMERF7, "");
        this.getModel().setValue("examertxt", "");

        this.getModel().setValue(F7_EXAMERCHANGE, "");
        this.getModel().setValue(BOSF7_EXAMERCHANGE, "");
        this.getModel().deleteEntryData("examerentity");
        this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
        this.FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), "examerentity");
    }

    /**
     * 用分录中已选的人员回填多选基础资料字段的值
     */
    private void updateEntryMaterials(DynamicObjectCollection matchItemEntry, String updateControlName, String selectControlName) {
        List<Long> alllist = new ArrayList<>(5);
        Long groupId = this.getModel().getDataEntity().getLong("appealgroup.id");
        List<Long> uniqueIdList = new ArrayList<>(5);

        // With a group set, employee rows (isemp "1") are matched by their unique key within the
        // current group, and the matching record ids are collected first.
        if (HRCollUtil.isNotEmpty(matchItemEntry) && groupId != 0L) {
            //过滤出在职人员
            List<String> examerukList = matchItemEntry.stream()
                    .filter(s -> "1".equals(s.getString("isemp")))
                    .map(s -> s.getString("exameruk"))
                    .collect(Collectors.toList());
            if(HRCollUtil.isNotEmpty(examerukList)){
                //在当前认证组过滤出来
                DynamicObject[] dynamicObjects = this.ARRANGE_SERVICE.queryByUniqueKey("id", groupId, examerukList);
                if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
                     uniqueIdList = Arrays.stream(dynamicObjects)
                            .map(d -> d.getLong("id"))
                            .collect(Collectors.toList());
                }
            }
        }
        if (HRCollUtil.isNotEmpty(uniqueIdList)) {
            alllist.addAll(uniqueIdList);
        }
        // Each row's value under selectControlName is then appended, e.g. cergroupviewid on the
        // group path or the user id on the plain path.
        List<Long> subList = matchItemEntry.stream().map(item -> item.getLong(selectControlName)).collect(Collectors.toList());
        if (HRCollUtil.isNotEmpty(subList)) {
            alllist.addAll(subList);
        }
        // An empty result sets null, which clears the picker; otherwise the collected ids become
        // its selected values.
        Long[] Id = HRCollUtil.isEmpty(alllist) ? null : alllist.toArray(new Long[0]);
        this.getModel().setValue(updateControlName, Id);
    }

    private void showHeadInfo(DynamicObject applyBill) {
        // Fills the standard header values, then renders the bill header card and the person card
        // from the application bill.
        AppealFormService.setHeadStandMsg(this, this.getModel());
        this.FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_appealhead", "caqm_appealarrange", "billinfopaneledit");
        this.FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", applyBill, "personinfocardedit");
    }
}
