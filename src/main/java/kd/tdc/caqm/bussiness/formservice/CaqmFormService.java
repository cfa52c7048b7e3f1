package kd.tdc.caqm.bussiness.formservice;

import kd.tdc.caqm.common.exception.NoDataException;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoResultEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealCommStatusEnum;
import java.util.HashMap;
import java.util.Date;
import java.util.function.Function;

import kd.bos.base.BaseShowParameter;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealDealStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoStatusEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.ActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.bussiness.domain.selfass.enums.EmpSelfStatusEnum;
import kd.tdc.caqm.bussiness.domain.qual.QualExamStatusEnum;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;

/**
 * Form-side helpers shared by the certification plug-ins.
 */
public class CaqmFormService {

    /** The bill type names shown on the head cards. */
    private static final Map<String, String> HEAD_BILL_NAMES = Map.ofEntries(Map.entry("caqm_cerappealbill", "认证申诉单"),
        Map.entry("caqm_appealdealbill", "申诉处理单"), Map.entry("caqm_appealcommbill", "申诉沟通单"),
        Map.entry("caqm_appealarrange", "申诉安排单"), Map.entry("caqm_appealexambill", "申诉复核单"),
        Map.entry("caqm_appealresobill", "申诉决议单"), Map.entry("caqm_cerapplybill", "认证申请单"),
        Map.entry("caqm_empapplybill", "员工认证申请单"), Map.entry("caqm_qualexamine", "资格审查单"),
        Map.entry("caqm_examschedule", "考评安排单"), Map.entry("caqm_cerresolution", "认证决议单"),
        Map.entry("caqm_empselfassess", "员工自评单"), Map.entry("caqm_cerexamine", "考评单"));


    /**
     * Fixes the named columns of a list at its left edge, so that they stay in sight while the list scrolls.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args, List<String> fieldKeys) {
        for (IListColumn column : args.getListColumns()) {
            if (fieldKeys.contains(column.getListFieldKey())) {
                column.setFixed(true);
            }
        }
    }

    /**
     * Opens a record of a bill in a new main tab, to be viewed.
     */
    public void showDetailForm(IFormView view, String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * Opens a new record of a bill in a new main tab.
     */
    public void showAddNewForm(IFormView view, String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * Shows a form from a plug-in: the given parameter gets the form id, the custom parameters (if any), the status,
     * the show type and target container, and a close call-back to the plug-in under callBackId (if any).
     */
    public void commShowForm(String formId, Map<String, Object> params, AbstractFormPlugin plugin, OperationStatus status,
        ShowType showType, String callBackId, String targetKey, FormShowParameter parameter) {
        parameter.setFormId(formId);
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(showType);
        if (targetKey != null) {
            parameter.getOpenStyle().setTargetKey(targetKey);
        }
        if (callBackId != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * Tells the user that data the form rests on has changed (form caqm_datachange, modal, param textContent); its
     * closing calls back the plug-in under actionId.
     */
    public void showDataChangeForm(String content, AbstractFormPlugin plugin, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("textContent", content);
        commShowForm("caqm_datachange", null, plugin, OperationStatus.ADDNEW, ShowType.Modal, actionId, null, parameter);
    }

    /**
     * Shows the list of a bill from a plug-in, with custom parameters.
     */
    public void commShowList(String billFormId, Map<String, Object> params, AbstractFormPlugin plugin, ShowType showType) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        parameter.getOpenStyle().setShowType(showType);
        plugin.getView().showForm(parameter);
    }

    /**
     * Puts the page of a form back to the state of its stored data: nothing on it counts as changed by the user. Data of
     * a form whose base-data setting enables it at once (enablestatus 10) without an audit stays editable: status "A".
     */
    public void setPageStatus(String formId, IDataModel model) {
        Map<String, Object> status = HRBaseDataConfigUtil.getStatus(formId);
        if ("10".equals(status.get("enablestatus")) && !(boolean) status.get("auditcheck")) {
            model.setValueNoChangedEvent("status", "A");
        }
        model.setDataChanged(false);
    }

    /**
     * Keeps values that code set on the named properties (an entry with its rows) from counting as changes of the
     * user; changes of other properties still count.
     */
    public void setPropertyNotDataChanged(IDataModel model, String... properties) {
        for (String property : properties) {
            model.setDataChanged(property, false);
        }
    }

    /**
     * Shows the users of a multi-select user field of a list row as "name(number)", joined with ";".
     */
    public void spliceNameNum(PackageDataEvent e, String field) {
        DynamicObjectCollection users = e.getRowData().getDynamicObjectCollection(field);
        e.setFormatValue(users.stream().map(u -> u.getDynamicObject("fbasedataid")).filter(u -> u != null)
            .map(u -> u.getString("name") + "(" + u.getString("number") + ")").collect(Collectors.joining(";")));
    }

    /**
     * Shows the head card of a bill (billtypename, billno, org, status and its tag statusTip, handler, handletime,
     * terreason, the name of actvstatus, on the appeal card the appeal's activity; "" for a missing value) in a
     * container of the view. Appeal bills take their status from appealstatus (10 draft, 20 in process, 30 passed,
     * 50 failed, 40 terminated) or, for a communication, from commstatus.
     */
    public void showHeadbillCard(IFormView view, String cardFormId, String billFormId, String targetKey) {
        DynamicObject bill = view.getModel().getDataEntity();
        Map<String, Object> params = new HashMap<>(16);
        params.put("billtypename", HEAD_BILL_NAMES.getOrDefault(billFormId, billFormId));
        params.put("billno", headText(bill.get("billno")));
        params.put("org", headText(bill.get("org.name")));
        // the qualification review keeps its handler and time in qualhandler / qualhandletime
        String handler = "caqm_qualexamine".equals(billFormId) ? "qual" : "";
        params.put("handlername", headText(bill.get(handler + "handler.name")));
        params.put("handletime", headText(bill.get(handler + "handletime")));
        params.put("terreason", headText(bill.get("refuseopinion")));
        params.put("actvstatus", "caqm_appealhead".equals(cardFormId)
            ? statusOf(bill.getString("actvstatus"), AppealActvStatusEnum.values(), AppealActvStatusEnum::getNumber,
            AppealActvStatusEnum::getName, "")[0]
            : statusOf(bill.getString("actvstatus"), ActvStatusEnum.values(), ActvStatusEnum::getNumber,
            ActvStatusEnum::getName, "")[0]);
        String appealStatus = bill.getString("appealstatus");
        String commStatus = bill.getString("commstatus");
        if (appealStatus != null && !appealStatus.isEmpty()) {
            for (EmpAppealStatusEnum e : EmpAppealStatusEnum.values()) {
                if (e.getNumber().equals(appealStatus)) {
                    params.put("status", e.getName());
                }
            }
            String pass = AppealResoResultEnum.PASS.getNumber().equals(bill.getString("appealresult")) ? "30" : "50";
            params.put("statusTip", EmpAppealStatusEnum.SUBMIT_NO.getNumber().equals(appealStatus) ? "10"
                : EmpAppealStatusEnum.APPEAL_IN.getNumber().equals(appealStatus) ? "20"
                : EmpAppealStatusEnum.APPEAL_DONE.getNumber().equals(appealStatus) ? pass : "40");
        } else if (commStatus != null && !commStatus.isEmpty()) {
            for (AppealCommStatusEnum e : AppealCommStatusEnum.values()) {
                if (e.getNumber().equals(commStatus)) {
                    params.put("status", e.getName());
                }
            }
            params.put("statusTip", AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(commStatus) ? "20"
                : AppealCommStatusEnum.APPEAL_DONE.getNumber().equals(commStatus) ? "30" : "40");
        }
        putOtherHeadParams(view, cardFormId, billFormId, bill, params);
        showCard(view, cardFormId, targetKey, params);
    }

    /**
     * The head parameters beyond the appeal ones: the application header (caqm_applyhead) gets submitter, terminator,
     * certification status, audit status, result, appeal flag, result icon and the form id;
     * the other bills without an appeal status get terminator, handler labels and their own status with its tag
     * (10 waiting, 20 in process, 30 done, 40 terminated, 50 refused).
     */
    private static void putOtherHeadParams(IFormView view, String cardFormId, String billFormId, DynamicObject bill,
        Map<String, Object> params) {
        if (bill.get("terreason") != null) {
            params.put("terreason", headText(bill.get("terreason")));
        }
        params.put("terminater", headText(bill.get("terminater.name")));
        params.put("terminatetime", headText(bill.get("terminatetime")));
        if ("caqm_applyhead".equals(cardFormId)) {
            params.put("submiter", headText(bill.get("submiter.name")));
            params.put("submittime", headText(bill.get("submittime")));
            for (String key : new String[] {"cerstatus", "cerauditstatus", "cerresult", "isappreal", "resulticon"}) {
                params.put(key, headText(bill.get(key)));
            }
            params.put("formid", view.getFormShowParameter().getFormId());
            return;
        }
        if (params.containsKey("statusTip")) {
            return;
        }
        params.put("personLabelTxt", "处理人");
        params.put("timeLabelTxt", "处理时间");
        String[] status;
        switch (billFormId) {
            case "caqm_qualexamine":
                status = statusOf(bill.getString("qualstatus"), QualExamStatusEnum.values(), QualExamStatusEnum::getNumber,
                    QualExamStatusEnum::getName, "20,30,40");
                break;
            case "caqm_examschedule":
                status = statusOf(bill.getString("examinestatus"), ExamineArrangeEnum.values(), ExamineArrangeEnum::getNumber,
                    ExamineArrangeEnum::getName, "10,20,20,30,40");
                break;
            case "caqm_cerexamine":
                status = statusOf(bill.getString("examinestatus"), ExamineStatusEnum.values(), ExamineStatusEnum::getNumber,
                    ExamineStatusEnum::getName, "20,30,40");
                break;
            case "caqm_empselfassess":
                status = statusOf(bill.getString("selfassstatus"), EmpSelfStatusEnum.values(), EmpSelfStatusEnum::getNumber,
                    EmpSelfStatusEnum::getName, "20,30,40");
                break;
            case "caqm_cerresolution":
                status = statusOf(bill.getString("resostatus"), ResolutionStatusEnum.values(), ResolutionStatusEnum::getNumber,
                    ResolutionStatusEnum::getName, "20,30,40");
                break;
            case "caqm_appealdealbill":
                status = statusOf(bill.getString("dealstatus"), AppealDealStatusEnum.values(), AppealDealStatusEnum::getNumber,
                    AppealDealStatusEnum::getName, "20,30,50");
                break;
            case "caqm_appealarrange":
                status = statusOf(bill.getString("arrangestatus"), AppealArrangeStatusEnum.values(),
                    AppealArrangeStatusEnum::getNumber, AppealArrangeStatusEnum::getName, "10,20,20,30,40");
                break;
            case "caqm_appealexambill":
                status = statusOf(bill.getString("appealexamstatus"), AppealExamStatusEnum.values(),
                    AppealExamStatusEnum::getNumber, AppealExamStatusEnum::getName, "20,30,40");
                break;
            case "caqm_appealresobill":
                status = statusOf(bill.getString("appealresostatus"), AppealResoStatusEnum.values(),
                    AppealResoStatusEnum::getNumber, AppealResoStatusEnum::getName, "20,30,40");
                break;
            default:
                return;
        }
        params.put("status", status[0]);
        params.put("statusTip", status[1]);
    }

    /** {name, tag} of a status code; the tags are given in the order of the enum's values. {"", ""} for no match. */
    private static <E extends Enum<E>> String[] statusOf(String code, E[] values, Function<E, String> number,
        Function<E, String> name, String tags) {
        String[] tagList = tags.split(",");
        for (E e : values) {
            if (number.apply(e).equals(code)) {
                return new String[] {name.apply(e), e.ordinal() < tagList.length ? tagList[e.ordinal()] : ""};
            }
        }
        return new String[] {"", ""};
    }

    /** A value as header text: "" for none, dates as yyyy-MM-dd HH:mm:ss. */
    private static String headText(Object value) {
        if (value instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Opens the read-only detail of a capability item (hbss_capacityitemdetail) in a dialog.
     */
    public void showItemDetail(Long itemId, IFormView view) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hbss_capacityitemdetail");
        parameter.setPkId(itemId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption("能力素质详情");
        view.showForm(parameter);
    }

    /**
     * Shows the person card (personid, employeeId, cerapply = the bill's id) of the view's bill in a container.
     */
    public void showPersonInfoCard(IFormView view, String cardFormId, String targetKey) {
        showPersonInfoCard(view, cardFormId, view.getModel().getDataEntity(), targetKey);
    }

    /**
     * Shows the person card of a bill (personid = person.id, employeeId = employee.id, cerapply = the bill's id) in a
     * container of the view.
     */
    public void showPersonInfoCard(IFormView view, String cardFormId, DynamicObject bill, String targetKey) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("personid", bill.getLong("person.id"));
        params.put("employeeId", bill.getLong("employee.id"));
        params.put("cerapply", bill.getLong("id"));
        showCard(view, cardFormId, targetKey, params);
    }

    /**
     * Shows the card of the application of the view's bill (cerApplyNo, cerStandName, cerLevelName, cerApplyDate,
     * applyResultName) in a container.
     */
    public void showCerApplyInfo(IFormView view, String cardFormId, String targetKey, String applyResultName) {
        DynamicObject apply = view.getModel().getDataEntity().getDynamicObject("cerapply");
        Map<String, Object> params = new HashMap<>(8);
        if (apply != null) {
            params.put("cerApplyNo", apply.getString("billno"));
            params.put("cerStandName", apply.getString("cerstand.name"));
            params.put("cerLevelName", apply.getString("cerlevel.name"));
            params.put("cerApplyDate", apply.getDate("submittime") == null ? ""
                : new java.text.SimpleDateFormat("yyyy-MM-dd").format(apply.getDate("submittime")));
        }
        params.put("applyResultName", applyResultName);
        showCard(view, cardFormId, targetKey, params);
    }

    /**
     * The parameters of the resolution result card: result, resolver text, opinion, kind ("CM" certification, "APP"
     * appeal) and the resolution's id.
     */
    public Map<String, Object> buildNeedShowResoInfo(String cerResult, String resoer, String opinion, String type, Long billId) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("cerResultStr", cerResult);
        params.put("resoerStr", resoer);
        params.put("opinionStr", opinion);
        params.put("type", type);
        params.put("billId", billId);
        return params;
    }

    /**
     * Shows the resolution result card with its parameters in a container of the view.
     */
    public void showResoInfo(IFormView view, String cardFormId, String targetKey, Map<String, Object> params) {
        showCard(view, cardFormId, targetKey, params);
    }

    private static void showCard(IFormView view, String cardFormId, String targetKey, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(cardFormId);
        parameter.getCustomParams().putAll(params);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        view.showForm(parameter);
    }

    /**
     * Opens the dialog that asks for the reason to terminate an application (caqm_certerminate, modal, parameter
     * personName); its data goes back to the plug-in class named, with the call-back id "termination".
     */
    public void showTerminateDialog(IFormView view, long applyId, String personName, String className) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("caqm_certerminate");
        parameter.setCustomParam("applyId", applyId);
        parameter.setCustomParam("personName", personName);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(className, "termination"));
        view.showForm(parameter);
    }

    /**
     * The entries of a map whose keys are of the given type, or null when the data is no map.
     */
    public <K> Map<K, Object> castMap(Object data, Class<K> keyType) {
        if (!(data instanceof Map)) {
            return null;
        }
        Map<K, Object> result = new HashMap<>();
        ((Map<?, ?>) data).forEach((k, v) -> {
            if (keyType.isInstance(k)) {
                result.put(keyType.cast(k), v);
            }
        });
        return result;
    }

    /**
     * Shows the bill's certification plan as text (cerplanview = the plan's name); the text is hidden without a plan.
     */
    public void showCerPlan(IDataModel model, IFormView view) {
        DynamicObject plan = model.getDataEntity().getDynamicObject("cerplan");
        boolean hasPlan = plan != null && plan.getLong("id") != 0L;
        view.setVisible(hasPlan, "cerplanview");
        if (hasPlan) {
            model.setValueNoChangedEvent("cerplanview", plan.getString("name"));
        }
    }

    /**
     * Takes the requirements of the bill's standard for its level (the qualirequireentity row of the level:
     * islimitexdate, directapply, limitlowtenure) and the standard's source (cerstdsorid = boid) into the bill, without
     * change events. Nothing happens while the stand or the level is empty.
     *
     * @throws NoDataException with the standard's name when the standard has no requirement row for the level
     */
    public void buildStandInfo(IDataModel model) throws NoDataException {
        DynamicObject stand = model.getDataEntity().getDynamicObject("cerstand");
        DynamicObject level = model.getDataEntity().getDynamicObject("cerlevel");
        if (stand == null || level == null) {
            return;
        }
        DynamicObjectCollection rows = stand.getDynamicObjectCollection("qualirequireentity");
        DynamicObject row = rows.stream().filter(r -> r.getLong("qualirankinfoid") == level.getLong("id")).findFirst().orElse(null);
        if (row == null) {
            throw new NoDataException(stand.getString("name"));
        }
        model.setValueNoChangedEvent("limitexdate", row.get("islimitexdate"));
        model.setValueNoChangedEvent("directapply", row.get("directapply"));
        model.setValueNoChangedEvent("limitlowtenure", row.get("limitlowtenure"));
        model.setValueNoChangedEvent("cerstdsorid", stand.getLong("boid"));
    }
}
