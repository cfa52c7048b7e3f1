/*
 * Fills a capability self-assessment form from parameters passed by the opening page, showing the
 * data in the entry grid "entryentity" and in the custom control "customcontrolap".
 * afterCreateNewData chooses a path from the "pagesource" custom parameter. For "caqm_cerexamine"
 * or "caqm_selfassess" it deserializes a Base64 list of CapGroupInfo. It passes that list to
 * showSelfEntry, which fills the grid, and to showCustomer, which builds the control's nested map
 * with help from initReviewTypeList. Any other page source falls through to reading the JSON
 * parameters "groupInfo" and "itemCache" and filling grid rows directly. Hyperlink clicks and the
 * "viewItemDetail" custom event open item details through CaqmFormService, and
 * "downloadSelfAssFileTop" opens the attachment view of the matching grid row.
 */
package kd.tdc.caqm.formplugin.web.apply.emp;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mservice.svc.attach.IAttachmentEdit;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 能力自评表单插件
 */
public class EmpSelfAssessView extends HRDataBaseEdit implements HyperLinkClickListener {
    /**
     * Fetched once per plugin instance and shared by hyperLinkClick and customEvent for opening
     * capability item details.
     */
    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the two examine view forms get the grid hyperlink listener, so on other forms
        // clicking an item does not reach hyperLinkClick.
        String formId = this.getView().getFormShowParameter().getFormId();
        if (HRStringUtils.equals(formId, "caqm_examineview") || HRStringUtils.equals(formId, "caqm_appeaexamineview")) {
            EntryGrid basedataEdit = this.getControl("entryentity");
            basedataEdit.addHyperClickListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 处理能力名词定义、状态是否显示
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Certificate examine page: the self-assessment columns are hidden and only the custom
        // control is filled, not the grid; when showCustomer returns false the entry view is not
        // refreshed.
        if (MapUtils.getString(customParams, "pagesource") != null && "caqm_cerexamine".equals(MapUtils.getString(customParams, "pagesource"))) {
            this.getView().setVisible(false, new String[]{"selfassres", "selfsummary", "attachmentfield"});
            Object data = customParams.get("data");
            if (data == null) {
                return;
            }
            final String dataBase64 = data.toString();
            // 反序列化能力组信息
            List<CapGroupInfo> capGroupInfos = SerializationUtils.deSerializeFromBase64(dataBase64);
            if (!showCustomer(capGroupInfos, "caqm_cerexamine")) {
                return;
            }
            this.getView().updateView("entryentity");
            return;
        } else if (MapUtils.getString(customParams, "pagesource") != null && "caqm_selfassess".equals(MapUtils.getString(customParams, "pagesource"))) {
            this.getView().setVisible(false, new String[]{"judgeassres"});
            Object data = customParams.get("data");
            if (data == null) {
                return;
            }
            final String dataBase64 = data.toString();
            // 反序列化能力组信息
            List<CapGroupInfo> capGroupInfos = SerializationUtils.deSerializeFromBase64(dataBase64);
            if (!showSelfEntry(capGroupInfos)) {
                return;
            }
            if (!showCustomer(capGroupInfos, "caqm_selfassess")) {
                return;
            }
            this.getView().updateView("entryentity");
            return;
        }


        // Fallback path: "groupInfo" is JSON holding "topGroupId" and a "capItems" list, and
        // "itemCache" is JSON mapping each item id string to a detail map.
        String formId = this.getView().getFormShowParameter().getFormId();
        this.getView().setVisible(false, new String[]{"judgeassres"});

        String groupInfo = this.getView().getFormShowParameter().getCustomParam("groupInfo");
        String itemCache = this.getView().getFormShowParameter().getCustomParam("itemCache");
        Object isExaminPersonObj = this.getView().getFormShowParameter().getCustomParam("isExaminPerson");
        // A missing or empty parameter means false; otherwise the value is cast directly to
        // boolean.
        boolean isExaminPerson = HRObjectUtils.isEmpty(isExaminPersonObj) ? false : (boolean) isExaminPersonObj;

        // 转化成对象
        Map groupInfoMap = SerializationUtils.fromJsonString(groupInfo, Map.class);
        Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        String topGroupId = MapUtils.getString(groupInfoMap, "topGroupId");
        // topGroupId must be present and numeric, since Long.parseLong throws
        // NumberFormatException otherwise.
        this.getModel().setValue("capacitygroup", Long.parseLong(topGroupId));

        // Stays true until the first row with a non-empty "valueText"; the examine view uses it to
        // decide whether the self-assessment column is shown.
        boolean isSelfIsEmpty = true;

        List<Map<String, Object>> capItems = (List<Map<String, Object>>) groupInfoMap.get("capItems");
        // 批量创建能力项
        int[] entryRow = this.getModel().batchCreateNewEntryRow("entryentity", capItems.size());
        for (int i = 0; i < entryRow.length; i++) {
            // 获取能力项信息
            Map<String, Object> capItem = capItems.get(i);
            String itemId = MapUtils.getString(capItem, "itemId");
            Map<String, Object> itemDetail = itemMap.get(itemId);
            if (itemDetail == null) {
                continue;
            }

            this.getModel().setValue("capacitygrouptxt", MapUtils.getString(itemDetail, "longgroupname"), entryRow[i]);
            this.getModel().setValue("capacityitem", Long.parseLong(itemId), entryRow[i]);

            String applyLevelId = MapUtils.getString(itemDetail, "applylevelId");
            if (HRStringUtils.isNotEmpty(applyLevelId)) {
                this.getModel().setValue("capaitementry", Long.parseLong(applyLevelId), entryRow[i]);
                // Visibility applies to the whole column, so hiding adds up across rows: if one
                // item has an apply level and another does not, "definition", "capaitementry" and
                // "keyword" all end up hidden.
                this.getView().setVisible(false, new String[]{"definition"});
            } else {
                this.getView().setVisible(false, new String[]{"capaitementry", "keyword"});
            }

            String selfAssRes = MapUtils.getString(itemDetail, "valueText");
            if (isSelfIsEmpty && HRStringUtils.isNotEmpty(selfAssRes)) {
                isSelfIsEmpty = false;
            }
            this.getModel().setValue("selfassres", selfAssRes, entryRow[i]);

            if (HRStringUtils.equals(formId, "caqm_empselfassview")) {
                this.getModel().setValue("selfsummary", MapUtils.getString(itemDetail, "selfsum"), entryRow[i]);
                // Attachment ids arrive as strings and are converted to Longs; an empty list
                // continues the loop, which also skips the visibility steps further down for that
                // row.
                List<String> attachIds = (List<String>) itemDetail.get("attachIds");
                if (CollectionUtils.isEmpty(attachIds)) {
                    continue;
                }
                this.getModel().setValue("attachmentfield", attachIds.stream().map(Long::parseLong).toArray(), entryRow[i]);
            } else if (HRStringUtils.equals(formId, "caqm_examineview") || HRStringUtils.equals(formId, "caqm_appeaexamineview")) {
                this.getModel().setValue("examassres", MapUtils.getString(itemDetail, "examValueText"), entryRow[i]);
            }

            if (CollectionUtils.isEmpty(capItems)) {
                return;
            }
            // On the appeal view the employee's self-assessment is shown only to the reviewer, as
            // flagged by isExaminPerson.
            if (HRStringUtils.equals(formId, "caqm_appeaexamineview")) {
                if (isExaminPerson) {// 审核人 专家
                    this.getView().setVisible(true, new String[]{"selfassres"});
                } else {// 申诉人 员工
                    this.getView().setVisible(false, new String[]{"selfassres"});
                }
            }

            // Recomputed on every row from the flag so far, so the final state shows the column
            // once any processed row had a self-assessment value.
            if (HRStringUtils.equals(formId, "caqm_examineview")) {
                // 当员工能力评价为空时不显示员工能力
                this.getView().setVisible(!isSelfIsEmpty, new String[]{"selfassres"});
            }

        }
    }

    /**
     * Returns false only for an empty list. Each group sets column visibility from its type, where
     * "1" keeps the level-based columns and hides the definition column. It writes the header
     * "capacitygroup", so with several groups the last one wins, and it appends that group's item
     * rows.
     */
    private boolean showSelfEntry(List<CapGroupInfo> capGroupInfos) {
        if (HRCollUtil.isEmpty(capGroupInfos)) {
            return false;
        }
        for (CapGroupInfo capGroupInfo : capGroupInfos) {
            final String type = capGroupInfo.getType();
            if ("1".equals(type)) {
                this.getView().setVisible(false, new String[]{"definition"});
            } else {
                this.getView().setVisible(false, new String[]{"capaitementry", "keyword"});
            }
            this.getModel().setValue("capacitygroup", capGroupInfo.getCapacityGroupId());
            List<CapItemInfo> capItemInfos = capGroupInfo.getCapItemInfos();
            if (HRCollUtil.isEmpty(capItemInfos)) {
                continue;
            }
            int[] entryRow = this.getModel().batchCreateNewEntryRow("entryentity", capItemInfos.size());
            for (int i = 0; i < entryRow.length; i++) {
                CapItemInfo capItemInfo = capItemInfos.get(i);
                Map<String, Object> entityValueMap = (Map<String, Object>) capItemInfo.getEntityValue();

                this.getModel().setValue("capacitygrouptxt", capItemInfo.getGroupInheritPathName(), entryRow[i]);
                this.getModel().setValue("capacityitem", capItemInfo.getCapItemId(), entryRow[i]);
                this.getModel().setValue("capaitementry", capItemInfo.getCapItemEntryId(), entryRow[i]);
                // Without an entity value the row keeps only the group path, item and item entry.
                if (entityValueMap == null) {
                    continue;
                }
                this.getModel().setValue("selfassres", entityValueMap.get("selfassres"), entryRow[i]);
                this.getModel().setValue("selfsummary", entityValueMap.get("selfsummary"), entryRow[i]);

                // The entity value map is expected to hold the attachment ids as a list under
                // "attachmentfield".
                List<Long> attachmentids = (List<Long>) entityValueMap.get("attachmentfield");
                this.getModel().setValue("attachmentfield", attachmentids.toArray(new Long[0]), entryRow[i]);
            }
        }
        return true;
    }


    /**
     * 客户定制能力自评表单
     *
     * @param capGroupInfos
     * @param pageSource
     * @return 能力组为空时返回false
     */
    private boolean showCustomer(List<CapGroupInfo> capGroupInfos, String pageSource) {
        // Builds {"data": list of groups, "pageStatus"} for the custom control; each group map
        // carries topGroup fields, "capItems" and "fieldList".
        if (HRCollUtil.isEmpty(capGroupInfos)) {
            return false;
        }

        List<Map<String, Object>> res = capGroupInfos.stream().map(x -> {
            Map<String, Object> map = new HashMap<>(16);
            map.put("topGroupName", x.getCapacityGroupName());
            map.put("topGroupNumber", x.getCapacityGroupName());
            map.put("topGroupId", String.valueOf(x.getCapacityGroupId()));
            String type = x.getType();
            List<Map<String, Object>> capItemList = x.getCapItemInfos().stream().map(k -> {
                Map<String, Object> capItemMap = new HashMap<>(16);
                capItemMap.put("itemId", String.valueOf(k.getCapItemId()));
                capItemMap.put("itemName", k.getCapItemName());
                capItemMap.put("itemNumber", k.getCapItemName());
                capItemMap.put("itemGroupLongName", k.getGroupInheritPathName());
                // Type "1" groups take the definition and apply-level name from the item entry
                // (level); other types use the item's own definition and have no applyLevel.
                if ("1".equals(type)) {
                    capItemMap.put("defination", k.getCapItemEntryDefinition());
                    capItemMap.put("applyLevel", k.getCapItemEntryName());
                } else {
                    capItemMap.put("defination", k.getCapItemDefinition());
                }
                Map<String, Object> entityValueMap = (Map<String, Object>) k.getEntityValue();
                if (entityValueMap == null) {
                    return capItemMap;
                } else {
                    // Self summary and attachment count are added only for the self-assessment
                    // page, not for certificate examination.
                    if ("caqm_selfassess".equals(pageSource)) {
                        capItemMap.put("selfAssSumTop", entityValueMap.get("selfsummary"));
                        capItemMap.put("fileNumTop", entityValueMap.get("attachmentfieldNum"));
                    }

                    Map<String, Object> resultMap = initReviewTypeList(entityValueMap);
                    // When a review type produced a key, the whole result map goes under
                    // "selfAssResTop", and for single-choice or score types the flat value is also
                    // copied. Items whose value map lacks a review type get an empty
                    // "selfAssResTopValue".
                    if (resultMap.get("selfAssKey") != null) {
                        if ("selfAssResTopValue".equals(resultMap.get("selfAssKey").toString())) {
                            capItemMap.put("selfAssResTopValue", resultMap.get("selfAssResTopValue"));
                        } else if ("selfAssResTop".equals(resultMap.get("selfAssKey").toString())) {
                        }
                        capItemMap.put("selfAssResTop", resultMap);
                    } else {
                        capItemMap.put("selfAssResTopValue", "");
                    }
                    return capItemMap;
                }
            }).collect(Collectors.toList());
            map.put("capItems", capItemList);
            List<Map<String, String>> fieldNames = x.getFieldNames();
            // Decided from the first item only. If it has a non-null "selfAssResTopValue"
            // (single-choice, score, or the empty-string case), the "selfAssResTop" column code is
            // renamed in place so the control reads the flat value. A star-type first item or one
            // with no entity value leaves the codes unchanged.
            if (HRCollUtil.isNotEmpty(capItemList) && capItemList.get(0).get("selfAssResTopValue") != null) {
                //字段名为自评
                for (Map<String, String> fieldName : fieldNames) {
                    if (fieldName.get("code") != null && "selfAssResTop".equals(fieldName.get("code"))) {
                        fieldName.put("code", "selfAssResTopValue");
                    }
                }
            }
            map.put("fieldList", fieldNames);
            return map;
        }).collect(Collectors.toList());
        Map<String, Object> map = new HashMap<>(16);
        map.put("data", res);
        // "view" when the form was opened in VIEW status, otherwise "edit".
        int operateStatus = getView().getFormShowParameter().getStatus().getValue();
        map.put("pageStatus", operateStatus == OperationStatus.VIEW.getValue() ? "view" : "edit");
        CustomControl customControl = this.getControl("customcontrolap");
        customControl.setData(map);
        return true;
    }

    /**
     * Returns an empty map when there is no "reviewType"; an unrecognised type yields only
     * "reviewType" with no "selfAssKey".
     */
    private Map<String, Object> initReviewTypeList(Map<String, Object> entityValueMap) {
        Map<String, Object> capItemMap = new HashMap<>(10);
        Object reviewTypeObj = entityValueMap.get("reviewType");
        if (reviewTypeObj == null) {
            return capItemMap;
        }
        String reviewType = reviewTypeObj.toString();
        capItemMap.put("reviewType", reviewType);
        switch (reviewType) {
            // Single choice: one option tag built from the stored name and value, with the name as
            // the displayed result.
            case "10"://单选
                Map optionTagsMap = new HashMap<>(3);
                optionTagsMap.put("name", entityValueMap.get("name"));
                optionTagsMap.put("value", entityValueMap.get("value"));
                capItemMap.put("optionTags", Lists.newArrayList(optionTagsMap));
                capItemMap.put("selfAssKey", "selfAssResTopValue");
                capItemMap.put("selfAssResTopValue", entityValueMap.get("name"));
                break;
            // Score: passes the decimal places and the low/high range, with the current value as
            // the displayed result.
            case "20"://分数
                capItemMap.put("decimal", entityValueMap.get("decimal"));
                capItemMap.put("scoreLow", entityValueMap.get("scoreLow"));
                capItemMap.put("scoreHigh", entityValueMap.get("scoreHigh"));
                capItemMap.put("selfAssKey", "selfAssResTopValue");
                capItemMap.put("selfAssResTopValue", entityValueMap.get("currentValue"));
                break;
            // Stars: the result is keyed under "selfAssResTop" rather than a flat value, and star
            // tags come from a Base64-serialized name-to-value map when present.
            case "30"://星星
                capItemMap.put("selfAssKey", "selfAssResTop");
                capItemMap.put("currentValue", entityValueMap.get("currentValue"));
                Object starEntryObj = entityValueMap.get("starEntry");
                if (starEntryObj == null) {
                    break;
                }
                List starList = new ArrayList();
                Map<String,String> starNameMap = SerializationUtils.deSerializeFromBase64(starEntryObj.toString());
                starNameMap.forEach((k,v)->{
                    Map<String, Object> starTagsMap = new HashMap<>(2);
                    starTagsMap.put("name", k);
                    starTagsMap.put("value",v);
                    starList.add(starTagsMap);
                });
                capItemMap.put("starTags", starList);
                break;
            default:
                break;
        }
        return capItemMap;
    }

    /**
     * 能力项单击
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The clicked row's index picks the entry row, and the item id is read through the
        // "capacityitem" base data reference.
        int index = hyperLinkClickEvent.getRowIndex();
        DynamicObject dyn = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(index);
        if (dyn == null) {
            return;
        }
        long itemId = dyn.getLong("capacityitem.id");
        FORM_SERVICE.showItemDetail(itemId, this.getView());
    }

    /**
     * 自定义事件处理
     *
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        final String eventName = e.getEventName();
        switch (eventName) {
            case "viewItemDetail":
                // Event arguments carry the item id as a decimal string.
                FORM_SERVICE.showItemDetail(Long.parseLong(e.getEventArgs()), this.getView());
                break;
            case "downloadSelfAssFileTop":
                downloadSelfAssFile(e.getEventArgs());
                break;
            default:
                break;
        }
    }

    private void downloadSelfAssFile(String eventArgs) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (HRCollUtil.isEmpty(entryentity)) {
            return;
        }
        // Finds a row whose item id string equals the event argument and takes its 1-based "seq";
        // when none matches, no upload view opens.
        Integer seq = entryentity.stream().filter(row -> HRStringUtils.equals(eventArgs, row.getString("capacityitem.id"))).map(row -> row.getInt("seq")).findAny().orElse(null);
        if (seq == null) {
            return;
        }
        IAttachmentEdit attachmentEdit = this.getView().getControl("attachmentfield");
        // 第几行附件，下标从0开始
        int entryIndex = seq - 1;
        attachmentEdit.openEntryUploadView(entryIndex, true);
    }
}
