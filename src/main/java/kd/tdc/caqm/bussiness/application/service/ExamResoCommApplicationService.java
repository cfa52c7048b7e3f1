package kd.tdc.caqm.bussiness.application.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.formservice.common.CerStandardInfoService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import java.util.Arrays;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.domain.qualification.QualiStandardDomainService;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.appeal.AssessFormFromService;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;

/**
 * Shared services of the examination and resolution bills of applications and appeals.
 */
public class ExamResoCommApplicationService {

    /**
     * Opens the read-only detail of a certification resolution bill (caqm_arrangedetail, tag reso_detail_tag_apply).
     */
    public void showCerResoDetail(IFormView view, Long resoBillId) {
        showResoDetail(view, "reso_detail_tag_apply", resoBillId);
    }

    /**
     * Opens the read-only detail of an appeal resolution bill (caqm_arrangedetail, tag reso_detail_tag_appeal).
     */
    public void showAppResoDetail(IFormView view, Long resoBillId) {
        showResoDetail(view, "reso_detail_tag_appeal", resoBillId);
    }

    private void showResoDetail(IFormView view, String tag, Long resoBillId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("caqm_arrangedetail");
        parameter.setCustomParam("exdetail_tag", tag);
        parameter.setCustomParam("id", resoBillId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * The data of the resolution control: one map per root group of the examiner-assessed items of the rank
     * (topGroupId, topGroupName, topGroupNumber, capItems), each item with its id, name, number, group path, whether
     * it can be changed (editable) and the resolved answer of the item (itemResoResMap, formatted by the assessment
     * form as entityValue).
     */
    public List<Map<String, Object>> buildResoCusCtrlData(Long standId, Long levelId, DynamicObject assessForm, boolean editable,
        Map<Long, String> itemResoResMap) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (CapGroupInfo group : CerStandardInfoService.queryQualiCapRankEntry(standId, levelId, "isexaminerassess")) {
            Map<String, Object> groupData = new HashMap<>(8);
            groupData.put("topGroupId", String.valueOf(group.getCapacityGroupId()));
            groupData.put("topGroupName", group.getGroupMap().get("name"));
            groupData.put("topGroupNumber", group.getGroupMap().get("number"));
            List<Map<String, Object>> items = new ArrayList<>();
            for (CapItemInfo item : group.getCapItemInfos()) {
                Map<String, Object> itemData = new HashMap<>(8);
                itemData.put("itemId", String.valueOf(item.getCapItemId()));
                itemData.put("itemName", item.getItemMap().get("name"));
                itemData.put("itemNumber", item.getItemMap().get("number"));
                itemData.put("itemGroupLongName", item.getGroupInheritPathName());
                itemData.put("editable", editable);
                Map<String, Object> value = new HashMap<>(8);
                CerApplyFormService.formatSelfOrExamTextShow(assessForm, itemResoResMap.get(item.getCapItemId()), value, false);
                itemData.put("entityValue", value);
                items.add(itemData);
            }
            groupData.put("capItems", items);
            data.add(groupData);
        }
        return data;
    }

    /**
     * The columns of the judges' item control: dimension and item, then the target level and its definition for
     * groups of type "1" or the definition for others, the employee's self-assessment (under the key type) when there
     * is one, the earlier ratings (under the key type) when history is asked for, and last the result (under
     * resultKey).
     */
    public List<Map<String, Object>> getFieldList(String topGroupType, String selfRes, String type, String resultKey, boolean history) {
        List<String[]> columns = new ArrayList<>(Arrays.asList(
            new String[] {ResManager.loadKDString("能力素质维度", "CerExaminePlugin_0", "tdc-caqm-formplugin"), "itemGroupLongName"},
            new String[] {ResManager.loadKDString("能力素质项", "CerExaminePlugin_1", "tdc-caqm-formplugin"), "itemName"}));
        if ("1".equals(topGroupType)) {
            columns.add(new String[] {ResManager.loadKDString("目标等级", "CerExaminePlugin_2", "tdc-caqm-formplugin"), "applyLevel"});
            columns.add(new String[] {ResManager.loadKDString("目标等级定义", "CerExaminePlugin_3", "tdc-caqm-formplugin"),
                "defination"});
        } else {
            columns.add(new String[] {ResManager.loadKDString("定义", "CerExaminePlugin_9", "tdc-caqm-formplugin"), "defination"});
        }
        if (history) {
            columns.add(new String[] {ResManager.loadKDString("历次评级结果", "CerAppealExamPlugin_1", "tdc-caqm-formplugin"),
                type});
        } else if (selfRes != null && !selfRes.isEmpty()) {
            columns.add(new String[] {ResManager.loadKDString("自评结果", "CerExaminePlugin_4", "tdc-caqm-formplugin"), type});
        }
        columns.add(new String[] {ResManager.loadKDString("评价结果", "CerExaminePlugin_8", "tdc-caqm-formplugin"), resultKey});
        List<Map<String, Object>> fields = new ArrayList<>(columns.size());
        for (String[] column : columns) {
            Map<String, Object> field = new HashMap<>(4);
            field.put("name", column[0]);
            field.put("code", column[1]);
            fields.add(field);
        }
        return fields;
    }

    /**
     * The stored answer of a value picked in the item control: a score (form type 20) stays as it is, a tag (10, 30)
     * becomes its 1-based position in the form's tags; a value that is no tag stays as it is.
     */
    public String getValue(String value, Long assessFormId) {
        Map<String, Object> form = AssessFormFromService.commonFormatReviewType(String.valueOf(assessFormId));
        List<?> tags = (List<?>) form.getOrDefault("tags", new ArrayList<>());
        if (AssessFormTypeEnum.SCORE.getReviewType().equals(form.get("reviewType")) || !tags.contains(value)) {
            return value;
        }
        return String.valueOf(tags.indexOf(value) + 1);
    }

    /**
     * Shows the items the processor resolves (the examiner-assessed items of the bill's standard and level) with the
     * answers of the bill (itemresoentry: resoitem, option) in the control customcontrolap, editable on a draft bill
     * (billstatus "A") that is not viewed; the assessment form of the level goes to the page cache (assessFormId).
     */
    public void loadRequireResoItems(AbstractFormPlugin plugin, DynamicObject bill) {
        IFormView view = plugin.getView();
        Long standId = bill.getLong("cerstand.id");
        Long levelId = bill.getLong("cerlevel.id");
        DynamicObject require = new QualiStandardDomainService().queryQualiRequireEntity(standId, levelId);
        DynamicObject assessForm = require == null ? null : require.getDynamicObject("assessform");
        if (assessForm == null) {
            view.setVisible(Boolean.FALSE, "customcontrolap");
            return;
        }
        view.getPageCache().put("assessFormId", String.valueOf(assessForm.getLong("id")));
        Map<Long, String> answers = new HashMap<>(16);
        for (DynamicObject row : bill.getDynamicObjectCollection("itemresoentry")) {
            answers.put(row.getLong("resoitem.id"), row.getString("option"));
        }
        boolean editable = "A".equals(bill.getString("billstatus")) && view.getFormShowParameter().getStatus() != OperationStatus.VIEW;
        Map<String, Object> data = new HashMap<>(4);
        data.put("data", buildResoCusCtrlData(standId, levelId, assessForm, editable, answers));
        data.put("pageStatus", editable ? "edit" : "view");
        CustomControl control = view.getControl("customcontrolap");
        control.setData(data);
    }

    /**
     * Events of the resolution's item control: viewItemDetail (an item id) shows the item; changeCurrentValue
     * ({itemId, value}) stores the answer of the item in itemresoentry.
     */
    public void handleCustomEvent(CustomEventArgs e, AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        if ("viewItemDetail".equals(e.getEventName())) {
            ServiceFactory.getService(CaqmFormService.class).showItemDetail(Long.parseLong(e.getEventArgs()), view);
        } else if ("changeCurrentValue".equals(e.getEventName())) {
            Map<String, String> args = SerializationUtils.fromJsonString(e.getEventArgs(), Map.class);
            String assessFormId = view.getPageCache().get("assessFormId");
            String option = assessFormId == null ? args.get("value") : getValue(args.get("value"), Long.parseLong(assessFormId));
            long itemId = Long.parseLong(args.get("itemId"));
            DynamicObjectCollection rows = view.getModel().getEntryEntity("itemresoentry");
            DynamicObject row = rows.stream().filter(r -> r.getLong("resoitem.id") == itemId).findFirst().orElse(null);
            if (row == null) {
                row = rows.addNew();
                row.set("resoitem", new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hbss_capacityitem")
                    .loadDynamicObject(itemId));
            }
            row.set("option", option);
        }
    }
}
