/*
 * Drives the form for resolving a certification application: when data is bound it loads the
 * linked application and fills self-assessment, examine results, plan pass rates, material
 * templates and attachments. It then shows either the read-only resolution result or the editable
 * pass/no-pass choice. Clicking the pass or nopass label writes resoresult and restyles both
 * labels. Examine rows and material or attachment lists are serialized into the page cache.
 * recovery() reads that cache after every operation to refill the examine grid, the material grid
 * or the attachment panel. Submitting consents the activity instance and refreshes, saving
 * refreshes, and closing the form sends the display fields to setPropertyNotDataChanged.
 */
package kd.tdc.caqm.formplugin.web.examine;

import com.google.common.collect.Lists;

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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineResultEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;

/**
 * @description:认证申请清退
 */
public class CerResolutionPlugin extends HRDataBaseEdit implements HyperLinkClickListener {
    /**
     * Service handles resolved from ServiceFactory when the plugin instance is built; every query,
     * grid fill and card display below goes through one of these fields.
     */
    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);
    private final ExamineApplicationService EXAMINE_SERVICE = ServiceFactory.getService(ExamineApplicationService.class);
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);
    private final ActvGenerateExtService ACTV_EXTSERVICE = ServiceFactory.getService(ActvGenerateExtService.class);
    private final ScheduleApplicationService PLAN_EXTSERVICE = ServiceFactory.getService(ScheduleApplicationService.class);
    private final EmpSelfApplicationService EMPSELF_SERVICE = ServiceFactory.getService(EmpSelfApplicationService.class);
    private final ArrangeApplicationService ARRANGE_SERVICE = ServiceFactory.getService(ArrangeApplicationService.class);
    private final ExamResoCommApplicationService examResoService = ServiceFactory.getService(ExamResoCommApplicationService.class);
    private static final Log logger = LogFactory.getLog(CerResolutionPlugin.class);
    /**
     * Column keys of the entryentity material grid; both the first fill in initCerMaterial and the
     * refill in recovery() read row maps by these keys, so they must match the keys of the
     * attachment data rows.
     */
    private static final String[] CERSCHEME_FIELD = {"cermaterial", "materialdesc", "materialid", "templatename", "ismustupload", "templateurl", "attachname", "attachurl", "submitmsg"};
    /**
     * Column keys of the examentry grid; showExamineEntry puts every one of these keys into each
     * row map it builds, and recovery() reuses the same array for the cached rows.
     */
    private static final String[] examineEntryFields = {"examineid", "examinestatus", "examinename", "exernum", "cergroup", "examineresult", "examineopinion"};
    /**
     * Page cache keys: the examability key holds the Base64-serialized examine rows, the material
     * key holds either material grid rows or panel attachments, and the ismaterial key records
     * which of the two is stored ("0" grid, "1" panel).
     */
    private static final String CACHE_EXAMABILITY = "examability";
    private static final String CACHE_MATERIAL = "material";
    private static final String CACHE_SELF = "cacheself";
    private static final String EXAM_ENTRY = "examentry";
    private static final String CACHE_ISMATEPANEL = "ismaterial";
    private static final String MATERIALPANEL = "attachmentpanel";

    @Override
    public void registerListener(EventObject e) {
        // The null checks let the same plugin run on a layout where the entry grid or the
        // plandetail label is absent; grid hyperlinks go to hyperLinkClick and label clicks go to
        // click().
        super.registerListener(e);
        // 注册附件模板下载处理clickListener
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        //注册标签事件
        Label viewStdLabel = (Label) getView().getControl("plandetail");
        if (viewStdLabel != null) {
            viewStdLabel.addClickListener(this);
        }
        // The pass and nopass controls are handled in click(), and the advcontoolbarap toolbar
        // items are handled in itemClick().
        addClickListeners("pass", "nopass");
        addItemClickListeners("advcontoolbarap");
    }


    /**
     * 功能描述: 点击事件
     **/
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes every click source reaching this plugin is a Control; the key then
        // selects one of three independent branches, of which at most one can match.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 认证计划点击
        if ("plandetail".equals(key)) {
            // 点击事件查看认证计划
            BillShowParameter showParameter = new BillShowParameter();
            // Opens the linked certification plan read-only in a modal window; the plan id travels
            // as the custom parameter "formPkId" rather than as the primary key, the same pattern
            // loadCustomControlMetas below reads.
            showParameter.setFormId("caqm_cerplan");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCustomParam("formPkId", this.getModel().getDataEntity().getString("cerapply.cerplan.id"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }

        if (HRStringUtils.equals("pass", key)) {
            // Stores the PASS enum number in resoresult and recolors both labels so that only pass
            // is highlighted; the nopass branch mirrors this with the NO_PASS number.
            this.getModel().setValue("resoresult", ExamineResultEnum.PASS.getNumber());
            this.passBtnStyle();

        }
        if (HRStringUtils.equals("nopass", key)) {
            this.getModel().setValue("resoresult", ExamineResultEnum.NO_PASS.getNumber());
            this.noPassBtnStyle();
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Copies the "formPkId" custom parameter into the primary key so the bill opens on that
        // record; when the parameter is missing or empty the primary key is left as the caller set
        // it.
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置表头标准信息
        CerApplyFormService.setHeadStandMsg(this, this.getModel());
        // 申请单状态为申请清退或清退完成，则布局设为不可编辑
        String resoStatus = this.getModel().getDataEntity().getString("resostatus");
        // An application that is resolution-stopped or resolution-done is locked: the view
        // switches to view mode, the edit, submit and baritemap toolbar items are hidden, and the
        // result, opinion and both entry grids are disabled.
        if (ResolutionStatusEnum.RESOLUTION_STOP.getNumber().equals(resoStatus) || ResolutionStatusEnum.RESOLUTION_DONE.getNumber().equals(resoStatus)) {
            getView().setStatus(OperationStatus.VIEW);
            getView().setVisible(Boolean.FALSE, "bar_edit","bar_submit");
            getView().setVisible(Boolean.FALSE, "bar_edit","baritemap");
            getView().setEnable(Boolean.FALSE, "resoresult","opinion","entryentity","examentry");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 默认显示申报信息
        Tab arrangetabap = this.getControl("resolutiontabap");
        // The resolution tab is activated first, so it is shown even when the early return below
        // skips the rest of the binding.
        arrangetabap.activeTab("resolutiontab");
        // 根据申请单号查询申请单
        long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        // Without a linked application (id 0) nothing further is queried; only the tab activation
        // and the header set in beforeBindData remain, and the id is logged.
        if (applyId == 0L) {
            logger.info(MessageFormat.format("CerResolutionPlugin afterBindData is fail, applyId is {0}", applyId));
            return;
        }

        // 查询申请单自评
        DynamicObject[] applyInfo = APPLY_SERVICE.querysApplyByFilter("id,selfassentry.id", applyId);
        // Only the self-assessment entry of the first returned application is checked; the panel
        // is shown when that entry has at least one row, and hidden when no application or no row
        // comes back.
        List<DynamicObjectCollection> selfassentry = Arrays.stream(applyInfo).map(apply -> apply.getDynamicObjectCollection("selfassentry")).collect(Collectors.toList());
        if (!HRCollUtil.isEmpty(selfassentry) && selfassentry.get(0).size() != 0) {
            this.getView().setVisible(Boolean.TRUE, "selfassesspanel");
            CerApplyFormService.showSelfAssEntity(applyId, false, this, "examassview");
        } else {
            this.getView().setVisible(Boolean.FALSE, "selfassesspanel");
        }

        // 查询申请单
        DynamicObject applyBill = APPLY_SERVICE.queryApplyById(
                "id,person,isempcer,employee,actvchain,selfassresult,description," +
                        "entryentity,entryentity.materialdesc,entryentity.ismustupload,entryentity.cermaterial,entryentity.attachname,entryentity.attachurl,entryentity.size,entryentity.templatename,entryentity.attachmentfield,entryentity.templateurl,terminater,terminatetime", applyId);
        // 呈现基础信息
        this.showHeadInfo(applyBill);

        // 评委是否已经安排过
        Boolean judgesEval = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);

        // 查询考试信息
        DynamicObject[] examineArrays = EXAMINE_SERVICE.queryOriginalArrayForApply("id,cerapply," +
                " examinestatus, handler.name, handler.number, " +
                "examineresult, examineopinion, examschedule.cergroup",applyId);
        // 判断考试信息是否需要呈现
        if (judgesEval && !HRArrayUtils.isEmpty(examineArrays)) {
            // Reached only when judges have already been arranged for the application and at least
            // one examine record exists; otherwise the whole examine block stays hidden.
            this.getView().setVisible(Boolean.TRUE, "examineinfo");
            showExamineEntry(examineArrays);
        } else {
            this.getView().setVisible(Boolean.FALSE, "examineinfo");
        }
        // 呈现考试标准信息
        if (HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("cerapply.cerplan.id"))) {
            // Without a plan the float panel is hidden; with one, showPlanInfo receives the
            // examine records even when the examine block above was hidden, because its counts do
            // not depend on the judges check.
            this.getView().setVisible(Boolean.FALSE, "floatflex");
        } else {
            showPlanInfo(examineArrays);
        }

        // 呈现申请单附件资料标准
        this.initCerMaterial(applyBill);
        //呈现计划
        FORM_SERVICE.showCerPlan(this.getModel(),this.getView());

        // 呈现申请清退处理结果
        String resoStatus = this.getModel().getDataEntity().getString("resostatus");
        // Both result layouts are hidden first so that exactly one is shown afterwards: resultflex
        // for stopped or done applications, filled by showApplyResolution, and resultflexedit for
        // every other status.
        this.getView().setVisible(Boolean.FALSE, "resultflexedit", "resultflex"); // 隐藏两个布局
        if (ResolutionStatusEnum.RESOLUTION_DONE.getNumber().equals(resoStatus) ||
                ResolutionStatusEnum.RESOLUTION_STOP.getNumber().equals(resoStatus)) { //清退完成 或 申请清退，呈现结果
            this.getView().setVisible(Boolean.TRUE, "resultflex");
            // Maps source field names to the view control keys that showApplyResolution should
            // fill; the four entries cover handler, result, opinion and the containing panel.
            Map<String, String> controlMap = new HashMap<>(3);
            controlMap.put("handler", "resoerperson");
            controlMap.put("resoresult", "resoresultview");
            controlMap.put("opinion", "opinionview");
            controlMap.put("resultflex", "resultflex");
            CerApplyFormService.showApplyResolution(this, applyId, controlMap);
        } else { // 呈现可编辑布局
            this.getView().setVisible(Boolean.TRUE, "resultflexedit");
        }
        // 呈现申请清退处理流程前后标签信息
        this.showBillMsgFlex();
        // 回传单选框选中态
        String resoResult = this.getModel().getDataEntity().getString("resoresult");
        // Restores the label highlight from the saved resoresult; an empty value or one that
        // matches neither enum number leaves both labels in their default style.
        if (HRStringUtils.isNotEmpty(resoResult) && ExamineResultEnum.PASS.getNumber().equals(resoResult)) {
            this.passBtnStyle();
        } else if (HRStringUtils.isNotEmpty(resoResult) && ExamineResultEnum.NO_PASS.getNumber().equals(resoResult)) {
            this.noPassBtnStyle();
        }
        // 加载申请清退写入表单的校验和赋值
        examResoService.loadRequireResoItems(this,this.getModel().getDataEntity(true));
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Custom events are delegated to the same service that loadRequireResoItems prepared at
        // the end of afterBindData.
        examResoService.handleCustomEvent(e,this);
    }

    /**
     * 功能描述: 呈现申请清退处理流程前后标签信息
     **/
    private void showBillMsgFlex() {
        // Reads submit and terminate details from the linked application; when no application is
        // found the flex panel is left as it was.
        Long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        DynamicObject applyObj = APPLY_SERVICE.queryApplyById("submiter,submittime,terminater,terminatetime,terreason", applyId);
        if (HRObjectUtils.isEmpty(applyObj)) {
            return;
        }
        String resoStatus = this.getModel().getDataEntity().getString("resostatus");
        // An empty resolution status hides the whole message panel and skips the field handling
        // below.
        if (HRStringUtils.isEmpty(resoStatus)) {
            this.getView().setVisible(Boolean.FALSE, "billmsgflex");
            return;
        } else {
            this.getView().setVisible(Boolean.TRUE, "billmsgflex");
        }

        // All seven fields are hidden first, then only the group for the current status is shown.
        // RESOLUTION_NO copies the submitter fields from the application, RESOLUTION_DONE shows
        // handler fields already on this bill, and RESOLUTION_STOP copies the terminator fields.
        this.getView().setVisible(Boolean.FALSE, "submiter", "submittime", "handler", "handletime", "terminater", "terminatetime", "terreason");
        if (ResolutionStatusEnum.RESOLUTION_NO.getNumber().equals(resoStatus)) {
            this.getModel().setValue("submiter", applyObj.get("submiter"));
            this.getModel().setValue("submittime", applyObj.get("submittime"));
            this.getView().setVisible(Boolean.TRUE, "submiter", "submittime");
            return;
        } else if (ResolutionStatusEnum.RESOLUTION_DONE.getNumber().equals(resoStatus)) {
            this.getView().setVisible(Boolean.TRUE, "handler", "handletime");
        } else if (ResolutionStatusEnum.RESOLUTION_STOP.getNumber().equals(resoStatus)) {
            this.getModel().setValue("terminater", applyObj.get("terminater"));
            this.getModel().setValue("terminatetime", applyObj.get("terminatetime"));
            this.getModel().setValue("terreason", applyObj.get("terreason"));
            this.getView().setVisible(Boolean.TRUE, "terminater", "terminatetime", "terreason");
        }
    }

    /**
     * 功能描述: 通过按钮的样式(选中/未选中)
     * <p>
     * 1.对于选中状态，字体和边框都显示绿色
     * 2.未选中状态，统一样式 边框灰色#c8ccd4，字体默认#333333
     **/
    public void passBtnStyle() {
        // Selected label gets a green border and green text while the other is reset to the
        // neutral grey border and dark text, so the two labels never look selected at the same
        // time.
        CerApplyFormService.setBorderColorAndForeColor(this, "pass", "#1ba854", "#1ba854");
        CerApplyFormService. setBorderColorAndForeColor(this, "nopass", "#c8ccd4", "#333333");
    }

    /**
     * 功能描述: 不通过按钮的样式（选中/未选中）
     **/
    public void noPassBtnStyle() {
        // Mirror of passBtnStyle with a red highlight on nopass and the neutral style on pass.
        CerApplyFormService. setBorderColorAndForeColor(this, "nopass", "#FB2323", "#FB2323");
        CerApplyFormService. setBorderColorAndForeColor(this, "pass", "#c8ccd4", "#333333");
    }

    /**
     * 功能描述: 查询申请单附件资料模板（初始化时走这个逻辑）
     **/
    private void initCerMaterial(DynamicObject applyBill) {
        // 更换附件模板信息
        this.getView().setVisible(Boolean.FALSE, "entryentity");
        // The grid stays hidden unless the application returns attachment data rows; those rows
        // are cached with flag "0" so recovery() can refill the grid.
        long applyId = applyBill.getLong("id");
        List<Map<String, Object>> list = APPLY_SERVICE.selectApplyAttachData(applyId);
        if (!CollectionUtils.isEmpty(list)) {
            this.getView().setVisible(Boolean.TRUE, "entryentity");
            APPLY_SERVICE.setDataForEntry(this.getView(), "entryentity", CERSCHEME_FIELD, list);
            this.getPageCache().put(CACHE_MATERIAL, SerializationUtils.serializeToBase64(list));
            this.getPageCache().put(CACHE_ISMATEPANEL, "0"); // 初始化时默认拿申请单的实体分录
        }
        // The attachment panel is always shown, and bindAttachMent may then replace the cached
        // grid rows with panel attachments and flag "1".
        this.getView().setVisible(Boolean.TRUE, MATERIALPANEL);
        // 绑定申请单附件
        bindAttachMent();

    }

    /**
     * 功能描述: 绑定申请单附件
     **/
    private void bindAttachMent() {
        // 根据申请单id查出当前 面板上的附件信息
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerapplybill", this.getModel().getDataEntity().get("cerapply.id"), MATERIALPANEL);
        // The cache is overwritten only when the application has panel attachments. Otherwise the
        // material rows cached by initCerMaterial remain, and recovery() refills the grid.
        if (attachments.size() != 0) {
            AttachmentPanel attachmentPanel = this.getView().getControl(MATERIALPANEL);
            attachmentPanel.bindData(attachments);
            this.getPageCache().put(CACHE_MATERIAL, SerializationUtils.serializeToBase64(attachments));
            // The flag "1" makes recovery() rebind the cached list to the attachment panel rather
            // than the grid.
            this.getPageCache().put(CACHE_ISMATEPANEL, "1");
        }
    }


    /**
     * 功能描述: 查看标准，绑定申请单附件
     **/
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("viewstandard".equals(evt.getItemKey())) {
            this.bindAttachMent();
        }
    }

    /**
     * 功能描述: 查询认证计划，认证标准，通过率并呈现
     **/
    public void showPlanInfo(DynamicObject[] examineArrays) {
        // Counts the examine records whose examineresult equals the PASS enum number, for example
        // three records with two passes gives 2.
        long passNum = Arrays.stream(examineArrays).filter(dy -> ExamineResultEnum.PASS.getNumber().equals(dy.getString("examineresult"))).count();

        long planId = this.getModel().getDataEntity().getLong("cerapply.cerplan.id");
        DynamicObject planDy = PLAN_EXTSERVICE.queryById("id,cerstandardentry,cerstandardentry.epassrate,cerstandardentry.cerstand,cerstandardentry.celevel", planId);
        // A missing plan blanks the expected pass-rate label, while a plan with an empty standard
        // entry leaves that label unchanged.
        if (planDy != null) {
            DynamicObjectCollection cersandColl = planDy.getDynamicObjectCollection("cerstandardentry");
            if (!CollectionUtils.isEmpty(cersandColl)) {
                long cerstandId = this.getModel().getDataEntity().getLong("cerstand.id");
                long cerLevelId = this.getModel().getDataEntity().getDynamicObject("cerlevel").getLong("id");
                // Keeps the standard rows whose standard id equals the bill's cerstand id and
                // whose celevel.qualirankinfo equals the bill's cerlevel id, then joins their
                // epassrate strings. One match of "80" shows "80%"; no match shows "-".
                String rateStr = cersandColl.stream().filter(cerinfo -> cerinfo.getLong("cerstand.id") == cerstandId && cerinfo.getLong("celevel.qualirankinfo") == cerLevelId).map(cerinfo -> cerinfo.getString("epassrate")).collect(Collectors.joining());
                CommonUtils.setLableVal(this.getView(), "labelpassradio", HRStringUtils.isEmpty(rateStr) ? "-" : rateStr + "%");
            }
        } else {
            CommonUtils.setLableVal(this.getView(), "labelpassradio", "");
        }
        CommonUtils.setLableVal(this.getView(), "passnum", String.valueOf(passNum));
        // The current pass rate comes from CommonUtils.caculateRadio over all examine records, not
        // from passNum computed above.
        CommonUtils.setLableVal(this.getView(), "labelcurrpassradio", CommonUtils.caculateRadio(Arrays.asList(examineArrays)));
    }


    /**
     * 功能描述: 查询考试信息
     **/
    private void showExamineEntry(DynamicObject[] examineArrays) {
        // Builds one map per examine record, keyed by examineEntryFields, as the grid rows and as
        // the serializable cache content.
        List<Map<String, Object>> paramsList = new ArrayList<>();
        Arrays.stream(examineArrays).forEach(dynamicObject -> {
            Map<String, Object> parmsMap = new HashMap<>(8);
            DynamicObject cerGroupObj = dynamicObject.getDynamicObject("examschedule.cergroup");
            DynamicObject bosObj = dynamicObject.getDynamicObject("handler");
            Long applyId =  dynamicObject.getLong("cerapply.id");
            // Examiner name and number come from getJudgeInfo for the record's application and
            // handler rather than directly from the handler fields.
            Map<String,String>  judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId,bosObj,"CM");
            parmsMap.put("examinename", judgeInfoMap.get("name"));
            parmsMap.put("exernum", judgeInfoMap.get("number"));

            // A record whose schedule has no certification group gets 0 in the cergroup column.
            if (!HRObjectUtils.isEmpty(cerGroupObj)) {
                parmsMap.put("cergroup", cerGroupObj.getLong("id"));
            } else {
                parmsMap.put("cergroup", 0L);
            }
            parmsMap.put("examinestatus", dynamicObject.get("examinestatus"));
            parmsMap.put("examineresult", dynamicObject.get("examineresult"));
            parmsMap.put("examineopinion", dynamicObject.get("examineopinion"));
            parmsMap.put("examineid", dynamicObject.get("id"));
            paramsList.add(parmsMap);
        });
        long passNum = Arrays.stream(examineArrays).filter(dynamicObject -> ExamineResultEnum.PASS.getNumber().equals(dynamicObject.getString("examineresult"))).count();
        CommonUtils.setLableVal(this.getView(), "labpassrate", CommonUtils.caculateRadio(Arrays.asList(examineArrays)));
        CommonUtils.setLableVal(this.getView(), "labexmnum", String.valueOf(this.getModel().getDataEntity().get("examinenum")));
        CommonUtils.setLableVal(this.getView(), "labpasser", String.valueOf(passNum));
        // Fills the examine grid and caches the same rows, so recovery() can rebuild the grid
        // after an operation.
        APPLY_SERVICE.setDataForEntry(this.getView(), EXAM_ENTRY, examineEntryFields, paramsList);
        this.getPageCache().put(CACHE_EXAMABILITY, SerializationUtils.serializeToBase64(paramsList));

        // 改变分录颜色
        DynamicObjectCollection examentry = this.getModel().getDataEntity(true).getDynamicObjectCollection(EXAM_ENTRY);
        CerApplyFormService.  changeEntryEntityColor(this, examentry, EXAM_ENTRY, ExamineResultEnum.PASS.getNumber(),
                "examineresult", "#1ba854");
    }

    /**
     * 功能描述: 呈现申请单基础信息
     **/
    private void showHeadInfo(DynamicObject applyBill) {
        // Shows the header area and renders the bill header card and the person card built from
        // the application into their edit panels.
        this.getView().setVisible(Boolean.TRUE, "headbillinfo", "headbillinfo");
        FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_headbillinfo", "caqm_cerresolution", "billinfopaneledit");
        FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", applyBill, "personinfocardedit");
    }

    /**
     * 功能描述: 超链接下载（申请单模板）
     **/
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Reads templateurl of the clicked row; an empty value does nothing, otherwise the full
        // attachment URL plus this form's id and the caqm app id is downloaded.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String templateUrl = ((DynamicObject) entryEntity.get(hyperLinkClickEvent.getRowIndex())).getString("templateurl");
        if (!HRObjectUtils.isEmpty(templateUrl)) {
            String urlText = UrlService.getAttachmentFullUrl(templateUrl);
            this.getView().download(urlText + "&fId=" + "caqm_cerresolution" + "&appId=caqm");
        }
    }

    private void recovery() {
        // A missing examine cache yields an empty list, and nothing is refilled in that case.
        List<Map<String, Object>> examabilityList = this.getPageCache().get(CACHE_EXAMABILITY) == null ? new ArrayList<>() :
                (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_EXAMABILITY));
        if (!CollectionUtils.isEmpty(examabilityList)) {
            CommonUtils.setDataForEntry(this.getView(), "examentry", examineEntryFields, examabilityList);
        }

        // 附件更换
        String serialMaterial = this.getPageCache().get(CACHE_MATERIAL);
        // Without cached material there is nothing to restore for the grid or the panel.
        if (HRStringUtils.isEmpty(serialMaterial)) {
            return;
        }
        List<Map<String, Object>> materialList = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(serialMaterial);
        if (!CollectionUtils.isEmpty(materialList)) {
            // Flag "1" rebinds the attachment panel and any other value refills the material grid
            // with the cached rows.
            if ("1".equals(this.getPageCache().get(CACHE_ISMATEPANEL))) {
                AttachmentPanel attachmentPanel = this.getView().getControl(MATERIALPANEL);
                // 只绑定带有大小信息的附件
                List<Map<String, Object>> bindMaterialList = new ArrayList<>(materialList.size());
                for (Map<String, Object> material : materialList) {
                    // Entries without a size value are dropped; if none remain, the panel is not
                    // rebound at all.
                    if (material.get("size") == null) {
                        continue;
                    }
                    bindMaterialList.add(material);
                }
                if (HRCollUtil.isNotEmpty(bindMaterialList)) {
                    attachmentPanel.bindData(bindMaterialList);
                }
            } else {
                CommonUtils.setDataForEntry(this.getView(), "entryentity", CERSCHEME_FIELD, materialList);
            }
        }
    }


    /**
     * 功能描述: 操作完成后的处理
     **/
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 提交操作
        if (afterDoOperationEventArgs.getOperateKey().equals("submit") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // After a successful submit the workflow instance stored in instanceid is consented,
            // and then the form reloads.
            ACTV_EXTSERVICE.consentActv(this.getModel().getDataEntity().getLong("instanceid")); // 同意
            this.getView().invokeOperation("refresh");
        }

        // 保存
        if (afterDoOperationEventArgs.getOperateKey().equals("resosave") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }

        // On success the panel attachments are rebound first, then the examine detail opens for
        // the current examentry row.
        if (afterDoOperationEventArgs.getOperateKey().equals("watchexamdetail") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 绑定附件面板
            bindAttachMent();

            /**
             * 查看考试详情
             */
            showExamineForm(EXAM_ENTRY, "examineid");

        }

        // 恢复状态
        this.recovery();
        // recovery() above runs after every operation, successful or not; the pass coloring is
        // reapplied only when the examine entry has rows.
        DynamicObjectCollection examentry = this.getModel().getDataEntity(true).getDynamicObjectCollection(EXAM_ENTRY);
        if (HRCollUtil.isNotEmpty(examentry)) {
            // 改变颜色
            CerApplyFormService.changeEntryEntityColor(this, examentry, EXAM_ENTRY, ExamineResultEnum.PASS.getNumber(),
                    "examineresult", "#1ba854");
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The listed names cover the display and entry fields this plugin fills itself during
        // binding, and they are passed to setPropertyNotDataChanged before the form closes.
        List<String> propertyNameList = Lists.newArrayList("abilityitem", "selfassentry", "selfsummary", "cermaterial",
                "materialdesc", "materialid", "templatename", "ismustupload", "templateurl", "attachname", "attachurl",
                "entryentity", "examentry", "examinestatus", "examinename", "exernum", "cergroup", "examineresult",
                "examineopinion", "examineid", "ratingresult", "empgoallevel", "submiter", "submittime",
                "applytypeview", "cerstandview", "resoresult", "cerplanview", "terminater", "terminatetime",
                "terreason");
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), propertyNameList.toArray(new String[0]));
    }

    /**
     * 功能描述: 查看考试详情
     **/
    private void showExamineForm(String entryName, String idParm) {
        // Uses the current row of the given entry and reads its id column; the arrange detail form
        // opens read-only and modal with that id and the "exdetail_tag_apply" tag as custom
        // parameters.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        long examineBillId = ((DynamicObject) entryEntity.get(entryCurrentRowIndex)).getLong(idParm);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_apply");
        formShowParameter.setFormId("caqm_arrangedetail");
        formShowParameter.setCustomParam("id", examineBillId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }
}
