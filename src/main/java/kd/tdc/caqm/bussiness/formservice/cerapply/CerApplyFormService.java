package kd.tdc.caqm.bussiness.formservice.cerapply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;
import kd.tdc.caqm.bussiness.domain.qualification.QualiStandardDomainService;
import kd.tdc.caqm.bussiness.formservice.common.CerStandardInfoService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.enums.assessform.AssessFormDecimalScaleEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;

/**
 * Form-side helpers of the certification applications.
 */
public class CerApplyFormService {

    /**
     * Colours the text of a field in the rows of an entry whose value of that field is the given one.
     */
    public static void changeEntryEntityColor(AbstractFormPlugin plugin, DynamicObjectCollection rows, String entryKey,
        String value, String fieldKey, String color) {
        List<CellStyle> styles = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (value.equals(rows.get(i).getString(fieldKey))) {
                CellStyle style = new CellStyle();
                style.setRow(i);
                style.setFieldKey(fieldKey);
                style.setForeColor(color);
                styles.add(style);
            }
        }
        if (!styles.isEmpty()) {
            EntryGrid grid = plugin.getView().getControl(entryKey);
            grid.setCellStyle(styles);
        }
    }

    /**
     * Gives a field of the form another caption.
     */
    public static void changeTitleName(AbstractFormPlugin plugin, String fieldKey, LocaleString caption) {
        Control control = plugin.getView().getControl(fieldKey);
        control.setCaption(caption);
    }

    /**
     * Shows the standard and level of the bill in the head label "headstandlabel" ("standard - level").
     */
    public static void setHeadStandMsg(AbstractFormPlugin plugin, IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        String stand = bill.getString("cerstand.name");
        String level = bill.getString("cerlevel.name");
        Label label = plugin.getView().getControl("headstandlabel");
        label.setText((stand == null ? "" : stand) + (level == null ? "" : " - " + level));
    }

    /**
     * Embeds the application's self-assessment (caqm_empselfassview as a self-assessment page, pagesource
     * caqm_selfassess, with applyId and iscurrent: whether the self-assessment is the current step) in the
     * container, when the application has self-assessment rows (selfassentry). Answers whether it was shown.
     */
    public static Boolean showSelfAssEntity(Long applyId, boolean current, AbstractFormPlugin plugin, String containerKey) {
        DynamicObject apply = ServiceFactory.getService(ApplyApplicationService.class)
            .queryApplyById("id,cerstand,cerlevel,selfassentry", applyId);
        if (apply == null || apply.getDynamicObjectCollection("selfassentry").isEmpty()) {
            return Boolean.FALSE;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("caqm_empselfassview");
        parameter.setCustomParam("pagesource", "caqm_selfassess");
        parameter.setCustomParam("applyId", applyId);
        parameter.setCustomParam("iscurrent", current);
        parameter.setCustomParam("data", SerializationUtils.serializeToBase64(new ArrayList<>(selfAssGroupInfos(apply))));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(containerKey);
        plugin.getView().showForm(parameter);
        return Boolean.TRUE;
    }

    /**
     * The self-assessed items of the application's standard and level by root group, each with the employee's answer
     * (formatSelfOrExamTextShow of the form of the level, plus selfsummary, the attachment ids under attachmentfield and
     * their count attachmentfieldNum), and the columns item, level, self result and summary.
     */
    public static List<CapGroupInfo> selfAssGroupInfos(DynamicObject apply) {
        Long standId = apply.getLong("cerstand.id");
        Long levelId = apply.getLong("cerlevel.id");
        List<CapGroupInfo> groups = CerStandardInfoService.queryQualiCapRankEntry(standId, levelId, "isselfassess");
        DynamicObject require = new QualiStandardDomainService().queryQualiRequireEntity(standId, levelId);
        DynamicObject assessForm = require == null ? null : require.getDynamicObject("assessform");
        String selfField = assessForm == null ? "selfassres"
            : AssessFormTypeEnum.getEnumByReviewType(assessForm.getString("reviewtype")).getSelfField();
        Map<Long, DynamicObject> rows = new HashMap<>();
        apply.getDynamicObjectCollection("selfassentry").forEach(row -> rows.put(row.getLong("abilityitem.id"), row));
        String[][] columns = {{"itemName", "能力素质项"}, {"applyLevel", "目标水平"}, {"selfAssResTop", "自评结果"},
            {"selfAssSumTop", "自评小结"}};
        for (CapGroupInfo group : groups) {
            for (String[] column : columns) {
                Map<String, String> field = new HashMap<>(2);
                field.put("code", column[0]);
                field.put("name", column[1]);
                group.getFieldNames().add(field);
            }
            for (CapItemInfo item : group.getCapItemInfos()) {
                DynamicObject row = rows.get(item.getCapItemId());
                if (row == null) {
                    continue;
                }
                Map<String, Object> value = new HashMap<>(16);
                formatSelfOrExamTextShow(assessForm, row.getString(selfField), value, true);
                value.put("selfsummary", row.getString("selfsummary"));
                List<Long> files = new ArrayList<>();
                row.getDynamicObjectCollection("attachmentfield").forEach(file -> files.add(file.getLong("fbasedataid_id")));
                value.put("attachmentfield", files);
                value.put("attachmentfieldNum", files.size());
                item.setEntityValue(value);
            }
        }
        return groups;
    }

    /**
     * Whether the application's resolution (its first one) is decided and can be shown: it is saved (billstatus not
     * "A"), not waiting (resostatus not RESOLUTION_NO) and has a result. Otherwise the result panel
     * (controlMap "resultflex") is hidden.
     */
    public static boolean isShowResoMsg(AbstractFormPlugin plugin, Long applyId, Map<String, String> controlMap) {
        DynamicObject[] resos = ServiceFactory.getService(ResoApplicationService.class)
            .queryDatasByBillNo("id,resoresult,resostatus,billstatus", applyId);
        boolean show = resos.length > 0 && !"A".equals(resos[0].getString("billstatus"))
            && !ResolutionStatusEnum.RESOLUTION_NO.getNumber().equals(resos[0].getString("resostatus"))
            && resos[0].getString("resoresult") != null && !resos[0].getString("resoresult").isEmpty();
        if (!show) {
            plugin.getView().setVisible(Boolean.FALSE, controlMap.get("resultflex"));
        }
        return show;
    }

    /**
     * Fills the resolution fields of the view (controlMap keys handler, resoresult, opinion) from the application's
     * first resolution, without change events, and shows the result panel (controlMap "resultflex").
     */
    public static void showApplyResolution(AbstractFormPlugin plugin, Long applyId, Map<String, String> controlMap) {
        DynamicObject[] resos = ServiceFactory.getService(ResoApplicationService.class)
            .queryDatasByBillNo("id,handler,resoresult,opinion", applyId);
        if (resos.length == 0) {
            return;
        }
        IDataModel model = plugin.getView().getModel();
        model.setValueNoChangedEvent(controlMap.get("handler"), resos[0].getDynamicObject("handler"));
        model.setValueNoChangedEvent(controlMap.get("resoresult"), resos[0].getString("resoresult"));
        model.setValueNoChangedEvent(controlMap.get("opinion"), resos[0].getString("opinion"));
        plugin.getView().setVisible(Boolean.TRUE, controlMap.get("resultflex"));
    }

    /**
     * Puts the answer of an item on the assessment form into the map, as the assessment views show it: reviewType;
     * for options (10) the option's tag as name and the value; for scores (20) the decimal places, the score range
     * (low/high columns of the decimal places) and currentValue; for stars (30) currentValue and starEntry (Base64 of
     * the tags by star count). An empty answer leaves name and currentValue empty. A self-assessment (isSelf) keeps
     * the raw value under selfassres, also when the level has no assessment form.
     */
    public static void formatSelfOrExamTextShow(DynamicObject assessForm, String value, Map<String, Object> map, boolean isSelf) {
        if (isSelf) {
            map.put("selfassres", value);
        }
        if (assessForm == null) {
            return;
        }
        String reviewType = assessForm.getString("reviewtype");
        DynamicObjectCollection tags = assessForm.getDynamicObjectCollection("entryentity");
        boolean empty = value == null || value.isEmpty();
        map.put("reviewType", reviewType);
        if (AssessFormTypeEnum.OPTION.getReviewType().equals(reviewType)) {
            int index = empty ? -1 : Integer.parseInt(value) - 1;
            map.put("name", index >= 0 && index < tags.size() ? tags.get(index).getString("scoretag") : "");
            map.put("value", empty ? "" : value);
        } else if (AssessFormTypeEnum.SCORE.getReviewType().equals(reviewType)) {
            String decimal = AssessFormDecimalScaleEnum.getNameByValue(assessForm.getString("decimal"));
            map.put("decimal", decimal);
            map.put("scoreLow", assessForm.get("low" + decimal));
            map.put("scoreHigh", assessForm.get("high" + decimal));
            map.put("currentValue", empty ? "" : value);
        } else if (AssessFormTypeEnum.STAR_OPTION.getReviewType().equals(reviewType)) {
            Map<String, String> stars = new LinkedHashMap<>();
            for (int i = 0; i < tags.size(); i++) {
                stars.put(tags.get(i).getString("scoretag"), String.valueOf(i + 1));
            }
            map.put("currentValue", empty ? "" : value);
            map.put("starEntry", SerializationUtils.serializeToBase64(stars));
        }
    }

    /**
     * Gives a button its border and text colours.
     */
    public static void setBorderColorAndForeColor(AbstractFormPlugin plugin, String key, String borderColor, String foreColor) {
        Map<String, Object> style = new HashMap<>(4);
        Map<String, Object> border = new HashMap<>(4);
        border.put("border", "1px solid " + borderColor);
        style.put("b", border);
        style.put("fc", foreColor);
        plugin.getView().updateControlMetadata(key, style);
    }
}
