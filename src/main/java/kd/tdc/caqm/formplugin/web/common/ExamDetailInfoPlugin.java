/*
 * Fills a read-only detail page for one examination or resolution bill, chosen by the
 * "exdetail_tag" custom parameter and loaded by the "id" parameter. The two examination tags
 * (apply and appeal) load the bill, fill the header through setHeadMsg, map each ability item to
 * its chosen option, attach the formatted value to every item of the standard's capability groups
 * and open a child view for them in a new panel. The two resolution tags build the data of a
 * custom control from the resolution items instead. keyMap maps the generic keys "result",
 * "opinion" and "status" to each bill type's own field names so setHeadMsg can serve all four
 * paths.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineResultEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.bussiness.domain.qualification.QualiStandardDomainService;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.formservice.common.CerStandardInfoService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;

public class ExamDetailInfoPlugin extends HRDataBaseEdit {

    private final ExamineApplicationService EXAMINE_SERVICE = ServiceFactory.getService(ExamineApplicationService.class);
    private final AppealExamApplicationService APPEALEXAMINE_SERVICE = ServiceFactory.getService(AppealExamApplicationService.class);
    private final ArrangeApplicationService ARRANGE_SERVICE = ServiceFactory.getService(ArrangeApplicationService.class);
    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);
    private static final AppealArrangeApplicationService APPEAL_ARRANGE_SERVICE = ServiceFactory.getService(AppealArrangeApplicationService.class);
    private final ExamResoCommApplicationService examResoService = ServiceFactory
            .getService(ExamResoCommApplicationService.class);
    private final ResoApplicationService resoService = ServiceFactory.getService(ResoApplicationService.class);
    private final AppealResoApplicationService appResoService = ServiceFactory.getService(AppealResoApplicationService.class);
    private static final String[] fields = {"examabilityitem", "goallevel", "examratingresult"};
    private static final String ENTITYENTRY = "entryentity";
    private static final String EXAM_ABILITYITEM = "examabilityitem";
    private static final String GOAL_LEVEL = "goallevel";
    private static final String EXAM_RATINGRESULT = "examratingresult";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // A missing tag becomes the string "null", which matches no branch, so the page stays
        // unfilled.
        String tag = String.valueOf(customParams.get("exdetail_tag"));
        Object billId = customParams.get("id");
        // The checks are separate ifs, but the four tags are distinct strings, so at most one
        // branch runs.
        if ("exdetail_tag_appeal".equals(tag)) {
            setAppealExamDetailData(billId);
            Label resultLabAp = this.getControl("labelap2");
            // Appeal examinations relabel the two header labels with the review wording; the
            // resolution branch sets its own wording, and the apply branch keeps the form's
            // labels.
            resultLabAp.setText(ResManager.loadKDString("复核结果:", "ExamDetailInfoPlugin_0", "tdc-caqm-formplugin"));
            Label opinionLabAp = this.getControl("labelap3");
            opinionLabAp.setText(ResManager.loadKDString("复核意见:", "ExamDetailInfoPlugin_1", "tdc-caqm-formplugin"));
        }
        if ("exdetail_tag_apply".equals(tag)) {
            setApplyExamDetailData(billId);
        }
        if ("reso_detail_tag_apply".equals(tag) || "reso_detail_tag_appeal".equals(tag)) {
            Map<String, String> keyMap = new HashMap<>(16);
            DynamicObject resoBill;
            String type;
            if ("reso_detail_tag_apply".equals(tag)) {
                // The type is passed through setHeadMsg to getJudgeInfo; this branch uses "CM" and
                // the appeal branch "APP", the same codes the examination paths use.
                type = "CM";
                keyMap.put("result", "resoresult");
                keyMap.put("opinion", "opinion");
                keyMap.put("status", "resostatus");
                resoBill = resoService.queryOne("cerstand,cerlevel,cerapply,handler,resoresult,opinion,resostatus,itemresoentry.resoitem,itemresoentry.option", billId);
            } else {
                type = "APP";
                keyMap.put("result", "appealresoresult");
                keyMap.put("opinion", "opinion");
                keyMap.put("status", "appealresostatus");
                resoBill = appResoService.queryOneById("cerstand,cerlevel,cerapply,handler,appealresoresult,opinion,appealresostatus,itemresoentry.resoitem,itemresoentry.option", billId);
            }
            // Returning here also skips the relabelling below, so the labels keep whatever text
            // the form already has.
            if (resoBill == null)
                return;
            DynamicObjectCollection itemResoEntry = resoBill.getDynamicObjectCollection("itemresoentry");
            // The custom control is filled only when the bill has resolution items; the header and
            // labels below are set either way.
            if (itemResoEntry.size() > 0) {
                // <resoItemId, option>
                Map<Long, String> itemResoResMap = (Map<Long, String>) itemResoEntry.stream().collect(
                        Collectors.toMap(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("resoitem")), row -> row.getString("option")));

                // Unlike the examination paths, the standard and level come straight from the
                // resolution bill rather than through its application.
                Long standId = resoBill.getLong("cerstand.id");
                Long levelId = resoBill.getLong("cerlevel.id");
                // The requirement entry for this standard and level supplies the assessment form
                // used to format each option.
                DynamicObject requireEntityObj = new QualiStandardDomainService().queryQualiRequireEntity(standId, levelId);
                DynamicObject assessForm = requireEntityObj.getDynamicObject("assessform");
                List<Map<String, Object>> list = examResoService
                        .buildResoCusCtrlData(standId, levelId, assessForm, false, itemResoResMap);

                Map<String, Object> map = new HashMap<>(16);
                map.put("data", list);
                map.put("pageStatus", "view");
                CustomControl customControl = this.getControl("customcontrolap");
                customControl.setData(map);
            }

            // 填充表头数据
            setHeadMsg(resoBill, type, keyMap);
            Label resultLabAp = this.getControl("labelap2");
            resultLabAp.setText(ResManager.loadKDString("决议结果:", "ExamDetailInfoPlugin_2", "tdc-caqm-formplugin"));
            Label opinionLabAp = this.getControl("labelap3");
            opinionLabAp.setText(ResManager.loadKDString("综合意见:", "ExamDetailInfoPlugin_3", "tdc-caqm-formplugin"));
        }
    }

    /**
     * Appeal examination path: the appeal bill's own result, opinion and status fields feed the
     * header, and its appealexamentry rows feed the per-item values; a missing bill leaves the
     * page empty.
     */
    private void setAppealExamDetailData(Object examineId) {
        DynamicObject appealExamineBill = APPEALEXAMINE_SERVICE
                .queryOneById("id,cerapply,cerapply.cerstand,cerapply.cerlevel,handler,appealexamentry,appealexamentry.examabilityitem,appealexamentry.goallevel,appealexamentry.examratingresult,appealexamentry.option,appealexamresult,appealexamopinion,appealexamstatus", examineId);
        if (appealExamineBill == null) {
            return;
        }

        Map<String, String> keyMap = new HashMap<>(3);
        keyMap.put("result", "appealexamresult");
        keyMap.put("opinion", "appealexamopinion");
        keyMap.put("status", "appealexamstatus");
        setHeadMsg(appealExamineBill, "APP", keyMap);

        // 设置得分
        Long standId = appealExamineBill.getLong("cerapply.cerstand.id");
        Long levelId = appealExamineBill.getLong("cerapply.cerlevel.id");
        DynamicObjectCollection dynamicObjectCollection = appealExamineBill.getDynamicObjectCollection("appealexamentry");
        Map<Long, String> examratingresultMap = new HashMap<>(dynamicObjectCollection.size());
        // While the bill's status equals EXAMINE_NO, every option is blanked below, the same rule
        // setHeadMsg applies to result and opinion.
        boolean waitExam = ExamineStatusEnum.EXAMINE_NO.getNumber().equals(appealExamineBill.getString(keyMap.get("status")));
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String examratingresult = dynamicObject.getString("option");
            // For example, option "A" with any other status stays "A"; with status EXAMINE_NO, or
            // an empty option, it becomes "".
            examratingresult = !StringUtils.isEmpty(examratingresult) && !waitExam ? examratingresult : "";
            // A later row for the same ability item overwrites an earlier one.
            examratingresultMap.put(dynamicObject.getLong("examabilityitem.id"), examratingresult);
        }
        // Only capability items flagged by "isexaminerassess" are loaded, so entry rows for other
        // items are not shown.
        List<CapGroupInfo> capGroupInfoList = CerStandardInfoService.queryQualiCapRankEntry(standId, levelId, "isexaminerassess");
        setExamResultValue(examratingresultMap, capGroupInfoList, standId, levelId);
        showPage(capGroupInfoList);
    }

    /**
     * Walks every item across all groups and replaces its entity value with a fresh map built by
     * formatSelfOrExamTextShow from the assessment form and the item's option; an item with no
     * entry row looks up null. The list is changed in place, so this must run before showPage
     * serializes it.
     */
    private void setExamResultValue(Map<Long, String> examratingresultMap, List<CapGroupInfo> capGroupInfoList, Long standId, Long levelId) {
        DynamicObject requireEntityObj = new QualiStandardDomainService().queryQualiRequireEntity(standId, levelId);
        DynamicObject assessForm = requireEntityObj.getDynamicObject("assessform");
        capGroupInfoList.stream().flatMap(group -> group.getCapItemInfos().stream()).forEach(itemInfo -> {
            String ratingResult = examratingresultMap.get(itemInfo.getCapItemId());
            Map<String, Object> map = new HashMap<>(10);
            CerApplyFormService.formatSelfOrExamTextShow(assessForm, ratingResult, map, false);
            itemInfo.setEntityValue(map);
        });
    }

    /**
     * 设置申请中的考评明细数据
     *
     * @param examineId
     */
    private void setApplyExamDetailData(Object examineId) {
        DynamicObject examineBill = EXAMINE_SERVICE
                .queryOneById("id,cerapply,examinestatus,cerapply.cerstand,cerapply.cerlevel,handler,examineresult,examschedule.cergroup,examentry,examentry.examabilityitem,examentry.goallevel,examentry.examratingresult,examentry.option,examineopinion", examineId);
        if (examineBill == null) {
            return;
        }

        Map<String, String> keyMap = new HashMap<>(3);
        keyMap.put("result", "examineresult");
        keyMap.put("opinion", "examineopinion");
        keyMap.put("status", "examinestatus");
        // Uses "CM" and the ordinary examination field names; the remaining steps match the appeal
        // path.
        setHeadMsg(examineBill, "CM", keyMap);

        // 设置得分
        Long standId = examineBill.getLong("cerapply.cerstand.id");
        Long levelId = examineBill.getLong("cerapply.cerlevel.id");
        DynamicObjectCollection dynamicObjectCollection = examineBill.getDynamicObjectCollection("examentry");
        Map<Long, String> examratingresultMap = new HashMap<>(dynamicObjectCollection.size());
        boolean waitExam = ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineBill.getString(keyMap.get("status")));
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String examratingresult = dynamicObject.getString("option");
            examratingresult = !StringUtils.isEmpty(examratingresult) && !waitExam ? examratingresult : "";
            examratingresultMap.put(dynamicObject.getLong("examabilityitem.id"), examratingresult);
        }
        List<CapGroupInfo> capGroupInfoList = CerStandardInfoService.queryQualiCapRankEntry(standId, levelId, "isexaminerassess");
        setExamResultValue(examratingresultMap, capGroupInfoList, standId, levelId);
        showPage(capGroupInfoList);
    }

    /**
     * Fills the examiner's name and number from getJudgeInfo, keyed by the bill's cerapply id and
     * handler, then the result marker and opinion through the field names in keyMap.
     */
    private void setHeadMsg(DynamicObject dyObj, String type, Map<String, String> keyMap) {
        // 考评专家头信息视图
        DynamicObject bosUserIDym = dyObj.getDynamicObject("handler");
        Long applyId = dyObj.getLong("cerapply.id");
        Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, type);
        this.getModel().setValue("examername", judgeInfoMap.get("name"));
        this.getModel().setValue("examernum", judgeInfoMap.get("number"));
        // 设置考评结果&考评意见
        boolean waitExam = ExamineStatusEnum.EXAMINE_NO.getNumber().equals(dyObj.getString(keyMap.get("status")));
        // A waiting bill passes "-", which is not empty, so setResultVisible does not take its
        // noresult branch.
        String examineresult = waitExam ? "-" : dyObj.getString(keyMap.get("result"));
        setResultVisible(examineresult);
        String opinion = dyObj.getString(keyMap.get("opinion"));
        // Example: opinion "ok" on a finished bill shows "ok"; an empty opinion or a waiting bill
        // shows "-".
        opinion = HRStringUtils.isNotEmpty(opinion) && !waitExam ? opinion : "-";
        this.getModel().setValue("examineopinion", opinion);
    }

    /**
     * 显示考评能力详情——复用考评
     *
     * @param capGroupInfoList 能力组项信息
     */
    public void showPage(List<CapGroupInfo> capGroupInfoList) {
        // The child view caqm_empselfassview gets the groups as a Base64 string under "data" and
        // is opened in view mode inside this new panel; updateControlMetadata then sends the
        // panel's metadata to the page under the same key.
        FlexPanelAp allItemsPanel = CerStandardInfoService.newFlexPanelAp("examassview");
        Map<String, Object> customMap = new HashMap<>(2);
        customMap.put("pagesource", "caqm_cerexamine");
        customMap.put("data", SerializationUtils.serializeToBase64(capGroupInfoList));
        FORM_SERVICE.commShowForm("caqm_empselfassview", customMap, this, OperationStatus.VIEW, ShowType.InContainer, null, allItemsPanel.getKey(), new FormShowParameter());
        this.getView().updateControlMetadata(allItemsPanel.getKey(), allItemsPanel.createControl());
    }

    /**
     * 设置考评结果字段显示的可见性
     *
     * @param result 考评结果
     */
    private void setResultVisible(String result) {
        // All three markers are hidden first so at most one is shown; a non-empty result matching
        // neither PASS nor NO_PASS leaves all three hidden.
        this.getView().setVisible(Boolean.FALSE, new String[]{"nopass", "pass", "noresult"});
        if (HRStringUtils.isEmpty(result)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"noresult"});
        } else if (result.equals(ExamineResultEnum.PASS.getNumber())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"pass"});
        } else if (result.equals(ExamineResultEnum.NO_PASS.getNumber())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"nopass"});
        }

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        switch (eventName) {
            case "viewItemDetail":
                // The event argument must be a numeric item id; anything else makes Long.parseLong
                // throw NumberFormatException. Other event names are ignored.
                FORM_SERVICE.showItemDetail(Long.parseLong(e.getEventArgs()), this.getView());
                break;
            default:
                break;
        }
    }
}
