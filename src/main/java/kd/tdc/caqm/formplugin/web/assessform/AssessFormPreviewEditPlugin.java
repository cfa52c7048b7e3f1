/*
 * Drives a preview popup for one assessment item in one of three answer modes: radio options
 * ("10"), a decimal score within a range ("20") or a star rating ("30"). While control metadata
 * loads, it reads the assessment form by id and copies mode settings into the "params"
 * custom-parameter map. For the score mode it also builds a decimal field panel at runtime, and
 * getEntityType and onGetControl back that field with a property and a control. After new data is
 * created, it hides the other modes' panels and fills in captions, star texts and any earlier
 * value. Radio, decimal and rate edits write the answer into the parent page's JSON caches, flag
 * the item finished or not, then ask the parent to refresh.
 */
package kd.tdc.caqm.formplugin.web.assessform;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Rate;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.RadioEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hbp.common.control.HRFieldAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.caqm.bussiness.application.service.AssessFormApplicationService;
import kd.tdc.caqm.common.enums.assessform.AssessFormDecimalScaleEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormStarEntityEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 预览其它题型弹窗插件
 */
public class AssessFormPreviewEditPlugin extends HRDynamicFormBasePlugin implements RateListener {

    /**
     * Used only to log option tag lists while the options and captions are built.
     */
    private static final Log LOG = LogFactory.getLog(AssessFormPreviewEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Eight rate controls, ratebutton3 to ratebutton10, all report clicks to update(); each
        // key must resolve to a Rate control or the cast fails.
        for (int i = 3; i <= 10; i++) {
            final Rate rateScore = (Rate) this.getControl("ratebutton" + i);
            rateScore.addRateListener(this);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The params map is filled by getParamsByAssessForm before loadPreScore reads its
        // reviewtype, so these two calls must stay in this order.
        final FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        final Map<String, Object> customParams = (Map) formShowParameter.getCustomParam("params");
        getParamsByAssessForm(customParams);
        // For non-score modes this adds an empty map.
        e.getItems().add(loadPreScore(customParams));
    }

    private void getParamsByAssessForm(Map<String, Object> customParams) {
        String assessFormId = MapUtils.getString(customParams, "assessFormId");
        // Without an assessFormId the map is left as the caller passed it, so later steps rely on
        // any reviewtype and settings already in it.
        if (HRStringUtils.isEmpty(assessFormId)) {
            return;
        }
        String.join(",", "reviewtype", "decimal");
        DynamicObject assessForm = AssessFormApplicationService.getInstance().queryOneById("", Long.parseLong(assessFormId));
        String assessFormType = assessForm.getString("reviewtype");
        customParams.put("reviewtype", assessFormType);
        // Each entry row's localized scoretag becomes one label, in row order; three rows give
        // three labels.
        DynamicObjectCollection collection = assessForm.getDynamicObjectCollection("entryentity");
        List<String> optionTags = collection.stream()
                .map(row -> row.getLocaleString("scoretag").getLocaleValue())
                .collect(Collectors.toList());
        LOG.info("optionTags: {}", optionTags);
        switch (assessFormType) {
            case "10":
                // Stored as JSON text; formatPreviewOptionCombo parses it back into a list.
                customParams.put("optionTags", SerializationUtils.toJsonString(optionTags));
                break;
            case "20":
                // The decimal code is mapped to a numeric scale later, in loadPreScore.
                customParams.put("decimal", assessForm.getString("decimal"));
                customParams.put("rangelow", assessForm.get("rangelow"));
                customParams.put("rangehigh", assessForm.get("rangehigh"));
                break;
            case "30":
                // The same row labels serve as the star texts for the rate control.
                customParams.put("starTexts", SerializationUtils.toJsonString(optionTags));
                customParams.put("starnum", assessForm.get("starnum"));
                break;
            default:
        }
    }

    private Map<String, Object> loadPreScore(Map<String, Object> customParams) {
        String reviewType = (String) customParams.get("reviewtype");
        // Any mode other than the SCORE enum's review type gets this empty map and no score field.
        Map<String, Object> flexMap = new HashMap<>(4);
        if (!HRStringUtils.equals(reviewType, AssessFormTypeEnum.SCORE.getReviewType())) {
            return flexMap;
        }
        String decimal = (String) customParams.get("decimal");
        Object lowValue = customParams.get("rangelow");
        Object highValue = customParams.get("rangehigh");
        // The decimal code is turned into an enum name, which must be numeric text because it is
        // parsed as the scale.
        int scale = Integer.parseInt(AssessFormDecimalScaleEnum.getNameByValue(decimal));
        // A missing bound counts as 0, and a present one is cast straight to int. With rangelow 0
        // and rangehigh 100 the scope becomes "[0,100]".
        int low = lowValue == null ? 0 : (int) lowValue;
        int high = highValue == null ? 0 : (int) highValue;
        String scope = "[" + low + "," + high + "]";
        FlexPanelAp flexPanelAp = this.formatLoadPreScore(scale, scope);
        flexMap.put("id", "previewscore");
        // Only the built panel's item list is sent, under id previewscore, the panel key that
        // afterCreateNewData shows or hides.
        flexMap.put("items", flexPanelAp.createControl().get("items"));
        return flexMap;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = (Map) this.getView().getFormShowParameter().getCustomParam("params");
        String reviewType = (String) customParams.get("reviewtype");
        if (HRStringUtils.isEmpty(reviewType)) {
            return;
        }
        // Each mode hides the two panels of the other modes: flexpanelap1 holds options,
        // previewscore holds the score, and flexpanelap3 holds the stars.
        switch (reviewType) {
            case "10":
                this.getView().setVisible(false, new String[]{"previewscore", "flexpanelap3"});
                formatPreviewOptionCombo(customParams);
                break;
            case "20":
                this.getView().setVisible(false, new String[]{"flexpanelap1", "flexpanelap3"});
                setDecimalValue(customParams);
                break;
            case "30":
                this.getView().setVisible(false, new String[]{"flexpanelap1", "previewscore"});
                starOptionTagChange(customParams);
                break;
            default:
        }
        // When the parent form is caqm_empapplybill or caqm_empselfassess, the flexpanelap panel
        // is hidden as well.
        String parentFormName = this.getView().getParentView().getFormShowParameter().getFormId();
        if (HRStringUtils.equals(parentFormName, "caqm_empapplybill") || HRStringUtils.equals(parentFormName, "caqm_empselfassess")) {
            this.getView().setVisible(false, new String[]{"flexpanelap"});
        }
    }

    /**
     * 获取预览得分控件
     */
    private FlexPanelAp formatLoadPreScore(int scale, String dataScope) {
        FieldAp fieldAp = new HRFieldAp.Builder("decimalfield")
                .setName(ResManager.loadKDString("得分：", "AssessFormPreviewEditPlugin_0", "tdc-caqm-formplugin"))
                .build();
        // Firing update events makes each score edit reach propertyChanged and then changeDecimal.
        fieldAp.setFireUpdEvt(Boolean.TRUE);
        fieldAp.setFieldStyle(2);
        fieldAp.setWidth(new LocaleString("150px"));
        fieldAp.setLabelWidth(new LocaleString("40px"));
        fieldAp.setLabelDirection("h");
        DecimalField decimalField = new DecimalField();
        decimalField.setScale(scale);
        // Precision is scale plus 13, which leaves 13 integer digits; scale 2 gives precision 15.
        decimalField.setPrecision(13 + scale);
        decimalField.setDataScope(dataScope);
        // The field's own name stays empty because the label text comes from the field
        // appearance's "得分：" name.
        decimalField.setName(new LocaleString(""));
        decimalField.setZeroShow(true);
        fieldAp.setField(decimalField);
        fieldAp.setStyle(createMarginBottomStyle());
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder("previewscore").setName("previewscore").build();
        flexPanelAp.getItems().add(fieldAp);
        return flexPanelAp;
    }

    /**
     * 设置控件与其它控件间隔为0
     */
    private Style createMarginBottomStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("0px");
        style.setMargin(margin);
        return style;
    }

    /**
     * 格式化预览选项
     */
    private void formatPreviewOptionCombo(Map<String, Object> customParams) {
        List<String> optionTags = (List<String>) SerializationUtils.fromJsonString((String) customParams.get("optionTags"), List.class);
        LOG.info("optionTags: {}", optionTags);
        // All ten radio fields are hidden first, then the i-th tag is shown as the caption of
        // radiofield i.
        String[] arr = new String[10];
        for (int i = 1; i <= 10; i++) {
            arr[i - 1] = "radiofield" + i;
        }
        this.getView().setVisible(false, arr);
        for (int i = 1; i <= optionTags.size(); i++) {
            String radioAp = "radiofield" + i;
            this.getView().setVisible(true, new String[]{radioAp});
            RadioEdit radioEdit = (RadioEdit) this.getControl(radioAp);
            String optionTag = optionTags.get(i - 1);
            LOG.info("optionTag: {}", optionTag);
            radioEdit.setCaption(new LocaleString(optionTag));
        }
        // A saved answer is selected without firing a change event, so opening the preview does
        // not write back to the parent caches.
        String value = MapUtils.getString(customParams, "value");
        if (HRStringUtils.isNotEmpty(value)) {
            CommUtils.setValueNoChangedEvent(this.getView(), "radiogroupfield", value);
        }
    }

    /**
     * 设置值
     */
    private void setDecimalValue(Map<String, Object> customParams) {
        String value = MapUtils.getString(customParams, "value");
        if (HRStringUtils.isNotEmpty(value)) {
            // The saved value must be numeric text for BigDecimal.
            CommUtils.setValueNoChangedEvent(this.getView(), "decimalfield", new BigDecimal(value));
        }
    }

    /**
     * 显示评星标签
     */
    private void starOptionTagChange(Map<String, Object> customParams) {
        // All eight rate controls are hidden, and only the one matching starnum is shown again.
        String[] arr = new String[8];
        for (int i = 3; i <= 10; i++) {
            arr[i - 3] = "ratebutton" + i;
        }
        this.getView().setVisible(false, arr);
        // starnum must be an Integer. The control key is the STAR_OPTION rate prefix followed by
        // the number, so 5 stars select the prefix plus "5".
        int starNum = (int) customParams.get("starnum");
        List<String> texts = (List<String>) SerializationUtils.fromJsonString((String) customParams.get("starTexts"), List.class);
        String rateAp = AssessFormStarEntityEnum.STAR_OPTION.getRateApPrefix() + starNum;
        this.getView().setVisible(true, new String[]{rateAp});
        Rate rate = (Rate) this.getControl(rateAp);
        // If no control exists for that key, the texts and value are not applied, even though the
        // key was set visible.
        if (rate == null) {
            return;
        }
        rate.setRateTexts(texts);
        String value = MapUtils.getString(customParams, "value");
        if (HRStringUtils.isNotEmpty(value)) {
            // A saved answer is shown as the current star score.
            rate.setRateScore(new BigDecimal(value));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Radio and decimal edits arrive here; star clicks come through update() instead.
        switch (key) {
            case "radiogroupfield":
                changeSelfValue(e.getChangeSet());
                break;
            case "decimalfield":
                changeDecimal(e.getChangeSet());
                break;
            default:
        }
    }

    /**
     * 得分
     */
    private void changeDecimal(ChangeData[] changeData) {
        // Only the first change entry is used, and its new value is turned into text by string
        // concatenation.
        String newValue = changeData[0].getNewValue() + "";
        Map<String, Object> customParams = (Map) this.getView().getFormShowParameter().getCustomParam("params");
        Object lowValue = customParams.get("rangelow");
        Object highValue = customParams.get("rangehigh");
        int low = lowValue == null ? 0 : (int) lowValue;
        int high = highValue == null ? 0 : (int) highValue;
        BigDecimal newValueBig = new BigDecimal(newValue);
        // The range check includes both ends. With bounds 0 and 100, a score of 100 is stored,
        // while 101 stores nothing and marks the item unfinished.
        if (newValueBig.compareTo(new BigDecimal(low)) >= 0 && newValueBig.compareTo(new BigDecimal(high)) <= 0) {
            changeSelfValue(newValue);
        } else {
            updateParentCache(Boolean.FALSE);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (HRStringUtils.equals(key, "decimalfield")) {
            // The score field is created at runtime, so its DecimalEdit control is built here and
            // bound to this view.
            DecimalEdit decimalEdit = new DecimalEdit();
            decimalEdit.setKey(key);
            decimalEdit.setView(this.getView());
            e.setControl(decimalEdit);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // The entity type is cloned so the original stays unchanged. A clone failure is
            // rethrown as a KDException whose error code is this class's simple name.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException cloneException) {
            throw new KDException(cloneException, new ErrorCode(this.getClass().getSimpleName(), cloneException.getMessage()), new Object[0]);
        }
        // Registers the property behind the runtime "decimalfield", so the model can hold its
        // value and raise property changes.
        addFieldProp(newMainType, "decimalfield", "decimal");
        e.setNewEntityType(newMainType);
    }

    private static void addFieldProp(DynamicObjectType mainType, String fieldName, String displayName) {
        FieldProp fieldProp = new DecimalProp();
        fieldProp.setName(fieldName);
        fieldProp.setDisplayName(new LocaleString(displayName));
        // The property is not stored in the database and does not accept null.
        fieldProp.setDbIgnore(true);
        fieldProp.setEnableNull(false);
        mainType.registerSimpleProperty((DynamicSimpleProperty) fieldProp);
    }

    private void changeSelfValue(ChangeData[] changeData) {
        // Turns the first change's new value into text, then stores it like any other answer.
        String newValue = changeData[0].getNewValue() + "";
        changeSelfValue(newValue);
    }

    /**
     * 保存选中单项值
     */
    private void changeSelfValue(String newValue) {
        // Without a current item in the parent cache, nothing is stored.
        String currItemId = (String) this.getView().getParentView().getPageCache().get("currItemId");
        if (HRStringUtils.isEmpty(currItemId)) {
            return;
        }
        String itemCache = (String) this.getView().getParentView().getPageCache().get("itemCache");
        // itemCache is a JSON map from item id to item details; the answer goes under "value" for
        // the current item.
        Map<String, Map<String, Object>> itemsMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        Map<String, Object> itemDetail = itemsMap.get(currItemId);
        itemDetail.put("value", newValue);
        // The finished flag is updated in the "data" cache first; itemCache is then written back
        // with the new value.
        updateParentCache(Boolean.TRUE);
        this.getView().getParentView().getPageCache().put("itemCache", SerializationUtils.toJsonString(itemsMap));
    }

    /**
     * 更新父页面缓存
     */
    private void updateParentCache(boolean finished) {
        String currItemId = (String) this.getView().getParentView().getPageCache().get("currItemId");
        if (HRStringUtils.isEmpty(currItemId)) {
            return;
        }
        String currRootGroupId = (String) this.getView().getParentView().getPageCache().get("currRootGroupId");
        String data = (String) this.getView().getParentView().getPageCache().get("data");
        // data is a JSON list of top groups, each with a capItems list. The group whose topGroupId
        // equals currRootGroupId is found, and its items with the current itemId are flagged. If
        // no group matches, get() throws NoSuchElementException.
        List<Map<String, Object>> dataList = (List) SerializationUtils.fromJsonString(data, List.class);
        ((List<Map<String, Object>>) dataList.stream()
                .filter(row -> HRStringUtils.equals(row.get("topGroupId"), currRootGroupId))
                .map(row -> row.get("capItems"))
                .findFirst()
                .get())
                .stream()
                .filter(row -> HRStringUtils.equals(row.get("itemId"), currItemId))
                .forEach(row -> row.put("finished", finished));
        // The whole list is written back as JSON, because the parsed copy is what was changed.
        this.getView().getParentView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));
        // The parent refreshes itself through its updateself operation. Its pending actions are
        // then sent because the change starts in this popup.
        this.getView().getParentView().invokeOperation("updateself");
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    public void update(RateEvent rateEvent) {
        Number rateScore = rateEvent.getRateScore();
        // intValue drops any fraction, so a score of 3.5 is stored as "3".
        int score = rateScore.intValue();
        changeSelfValue(String.valueOf(score));
    }
}
