/*
 * Drives the edit form of an assessment form whose reviewtype picks one of three editing entries:
 * "10" uses entryoption, "20" builds score ranges in entryscore, and "30" uses entrystaroption.
 * entryentity is the one entry carried between load and save. Loading or binding copies
 * entryentity rows into the current type's entry, and before save, submit and the change-confirm
 * operations entryentity is cleared and refilled from that entry. Switching reviewtype once it has
 * a value takes two steps: beforePropertyChanged caches the old and new types and asks for
 * confirmation, then confirmCallBack either resets the configuration and applies the switch or
 * restores the old type. The decimal field picks which low/high field pair of entryscore is shown
 * and read, and rangelow, rangehigh and partition set how many score rows exist and their outer
 * bounds.
 */
package kd.tdc.caqm.formplugin.web.assessform;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.common.constants.assessform.AssessFormConstants;
import kd.tdc.caqm.common.enums.assessform.AssessFormDecimalScaleEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormIsScoreEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormScoreExpEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormStarEntityEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.formplugin.web.common.FormCommonService;

/**
 * 认证考核形式编辑页面
 *
 */
public class AssessFormEditPlugin extends HRDataBaseEdit implements TipsListener {

    /**
     * Registers this plugin as the tips listener of both preview buttons, so opening either
     * button's tip runs beforeShowTips below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button previewOptionBtn = (Button)this.getControl("btn_previewoption");
        previewOptionBtn.addTipsListener(this);
        Button previewScoreBtn = (Button)this.getControl("btn_previewscore");
        previewScoreBtn.addTipsListener(this);
    }

    /**
     * Fills the tip form's parameters from the live model. ctlKey tells the tip which button
     * opened it, and params holds reviewtype plus the settings of that type. Any type other than
     * 10, 20 or 30 sends only reviewtype.
     */
    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        Control source = (Control) beforeShowTipsEvent.getSource();
        FormShowParameter formshowParameter = beforeShowTipsEvent.getFormshowParameter();
        // The event may carry no show parameter yet, so one is created to hold the custom
        // parameters set below.
        if (formshowParameter == null) {
            formshowParameter = new FormShowParameter();
        }
        formshowParameter.setCustomParam("ctlKey", source.getKey());
        String reviewType = this.getModel().getDataEntity().getString("reviewtype");
        Map<String,Object> customParams = new HashMap<>(16);
        customParams.put("reviewtype",reviewType);
        switch (reviewType){
            case "10":
                this.formatOptionParams(customParams);
                break;
            case "20":
                this.formatScoreParams(customParams);
                break;
            case "30":
                this.formatStarOptionParams(customParams);
                break;
            default:break;
        }
        formshowParameter.setCustomParam("params",customParams);
        beforeShowTipsEvent.setFormshowParameter(formshowParameter);
    }

    /**
     * Sends each option row's localized tag, in row order, as one JSON string list.
     */
    private void formatOptionParams(Map<String, Object> customParams) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryoption");
        List<String> optionTags = collection.stream().map(row -> row.getLocaleString("optiontag").getLocaleValue()).collect(Collectors.toList());
        customParams.put("optionTags", SerializationUtils.toJsonString(optionTags));
    }

    /**
     * Passes the score settings as read from the model: decimal as a string, and the range bounds
     * as untyped objects that may be null.
     */
    private void formatScoreParams(Map<String, Object> customParams) {
        String decimal = (String) this.getModel().getValue("decimal");
        Object lowValue = this.getModel().getValue("rangelow");
        Object highValue = this.getModel().getValue("rangehigh");
        customParams.put("decimal", decimal);
        customParams.put("rangelow", lowValue);
        customParams.put("rangehigh", highValue);
    }

    /**
     * Sends the star count and the star option tags. Each tag longer than 10 characters is cut to
     * its first 10 followed by "...", so a 12-character tag becomes 10 characters plus "...".
     * Empty or shorter tags pass through unchanged. The entry to read is resolved through
     * AssessFormStarEntityEnum by the "staroptiontag" key.
     */
    private void formatStarOptionParams(Map<String, Object> customParams) {
        int starNum = (int) this.getModel().getValue("starnum");
        customParams.put("starnum", starNum);
        AssessFormStarEntityEnum starEntity = AssessFormStarEntityEnum.getEnumByOperationKey("staroptiontag");
        DynamicObjectCollection collection = this.getModel().getEntryEntity(starEntity.getEntryEntity());
        List<String> texts = collection.stream().map(row -> {
            String tag = row.getString("staroptiontag");
            return HRStringUtils.isNotEmpty(tag) && tag.length() >10 ? tag.substring(0,10)+"..." : tag;
        }).collect(Collectors.toList());
        customParams.put("starTexts", SerializationUtils.toJsonString(texts));
    }

    /**
     * Left empty; it is only here to satisfy TipsListener.
     */
    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {}

    /**
     * Runs the shared load routine after the platform has loaded stored data. beforeBindData and
     * afterCreateNewData call the same routine.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.afterLoadData();
    }

    /**
     * 加载完毕(编辑单据、复制单据)
     */
    private void afterLoadData() {
        // 控制状态栏和计算公式
        this.initInvisible();
        // 初始化输入项
        this.initInputScore();
        // Passing an empty old type and isClear false shows the fields for the stored type without
        // forcing starnum back to 3.
        String reviewType = (String)this.getModel().getValue("reviewtype");
        this.reviewTypeChange(reviewType,"", Boolean.FALSE);
        // entryentity holds the stored rows. Each case below maps their generic fields (scoretag,
        // scoredescription, scorelow, scorehigh, entryboid) onto the editing entry of the stored
        // type.
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        switch (reviewType){
            case "10":
                this.initOptionEntryValue(collection);
                break;
            case "20":
                this.initScoreEntryValue(collection);
                break;
            case "30":
                this.initStarOptionEntryValue(collection);
                break;
            default:break;
        }
    }

    /**
     * 初始化星级选项项
     */
    private void initStarOptionEntryValue(DynamicObjectCollection dataCollection) {
        // Rebuilds entrystaroption from scratch and keeps each stored row's id and seq, so
        // beforeSave can write the same ids back into entryentity.
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entrystaroption");
        collection.clear();
        dataCollection.forEach(row -> {
            DynamicObject dyn = collection.addNew();
            dyn.set("id",row.get("id"));
            dyn.set("seq",row.get("seq"));
            dyn.set("entryboidstaroption",row.get("entryboid"));
            dyn.set("staroptiontag",row.get("scoretag"));
            dyn.set("staroptiondescription",row.get("scoredescription"));
            // Each rebuilt row is flagged as business-changed, dirty and push-changed so the model
            // treats it as modified data rather than untouched defaults.
            dyn.getDataEntityState().setBizChanged(Boolean.TRUE);
            dyn.getDataEntityState().setDirty(Boolean.TRUE);
            dyn.getDataEntityState().setPushChanged(Boolean.TRUE);
        });
        this.getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
        // Labels must be set after the copy because staroptionnum is derived from seq.
        // starNumChange then trims or extends the rows to the current starnum.
        this.initStarOptionCollection();
        this.starNumChange();
    }

    /**
     * 初始化评分项
     * @param dataCollection 数据
     */
    private void initScoreEntryValue(DynamicObjectCollection dataCollection) {
        // Unlike the other two loaders this does not clear the entry. It overwrites row i in
        // place, so entryscore must already hold at least as many rows as the stored entry.
        // initInputScore, called earlier in the load routine, builds those rows from partition.
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryscore");
        String lowAp = this.getScoreLowAp();
        String highAp = this.getScoreHighAp();
        for(int i=0;i< dataCollection.size();i++){
            DynamicObject row = dataCollection.get(i);
            DynamicObject dyn = collection.get(i);
            dyn.set("id",row.get("id"));
            dyn.set("seq",row.get("seq"));
            dyn.set("entryboidscore",row.get("entryboid"));
            // The stored bounds go into the field pair of the current decimal scale. For example,
            // if that scale's enum name is "2", they land in low2 and high2.
            dyn.set(lowAp,row.getBigDecimal("scorelow"));
            dyn.set(highAp,row.getBigDecimal("scorehigh"));
            dyn.set("scoreins",row.get("scoredescription"));
            dyn.getDataEntityState().setBizChanged(Boolean.TRUE);
            dyn.getDataEntityState().setDirty(Boolean.TRUE);
            dyn.getDataEntityState().setPushChanged(Boolean.TRUE);
        }
        this.getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    /**
     * 初始化选项项
     * @param dataCollection 数据
     */
    private void initOptionEntryValue(DynamicObjectCollection dataCollection) {
        // Same rebuild as the star loader, mapping onto the option fields. There is no label or
        // count adjustment because option rows are added freely, up to the limit in
        // beforeNewEntryOption.
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryoption");
        collection.clear();
        dataCollection.forEach(row -> {
            DynamicObject dyn = collection.addNew();
            dyn.set("id",row.get("id"));
            dyn.set("seq",row.get("seq"));
            dyn.set("entryboidoption",row.get("entryboid"));
            dyn.set("optiontag",row.get("scoretag"));
            dyn.set("optiondescription",row.get("scoredescription"));
            dyn.getDataEntityState().setBizChanged(Boolean.TRUE);
            dyn.getDataEntityState().setDirty(Boolean.TRUE);
            dyn.getDataEntityState().setPushChanged(Boolean.TRUE);
        });
        this.getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    /**
     * New data that already carries entryentity rows takes the full load path. Otherwise only the
     * hidden controls and the score table are set up.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The same flag is also written in beforeBindData. Both entry paths set it before any
        // entry rows are touched.
        this.getPageCache().put("skipValidateVersionChange", "1");
        DynamicObjectCollection dataCollection = this.getModel().getEntryEntity("entryentity");
        if(CollectionUtils.isNotEmpty(dataCollection)){
            this.afterLoadData();
        }else {
            this.afterCreateNewData();
        }
    }

    /**
     * 新增页面初始化
     */
    private void afterCreateNewData() {
        // 控制状态栏和计算公式
        this.initInvisible();
        // 初始化输入项
        this.initInputScore();
    }


    /**
     * 初始化输入项的表格
     */
    private void initInputScore() {
        // Uses the scale-0 value as the "old" scale, so the scale-0 pair is hidden first and then
        // the current pair is shown. When the current scale is also 0, the show step runs last and
        // the pair stays visible. decimalScaleChange then rebuilds the score rows.
        String decimalScale = (String)this.getModel().getValue("decimal");
        this.decimalScaleChange(decimalScale,AssessFormDecimalScaleEnum.SCALE_0.getValue());
    }

    /**
     * 控制状态栏和计算公式
     */
    private void initInvisible() {
        // Fills 14 slots in one pass. For i from 4 to 10, ratebutton{i} goes to index i-4 (0 to 6)
        // and rateapscore{i} to index i+3 (7 to 13). For example, i=4 fills index 0 and 7, and
        // i=10 fills index 6 and 13.
        String[] arr = new String[14];
        for(int i=4;i <= 10;i++){
            arr[i-4] = "ratebutton"+i;
            arr[i+3] = "rateapscore"+i;
        }
        this.getView().setVisible(Boolean.FALSE,arr);
        // Reuses the name for 9 slots: radiofield2 to radiofield10 go to index 0 to 8.
        arr = new String[9];
        for(int i=2;i<=10;i++){
            arr[i-2] = "radiofield"+i;
        }
        this.getView().setVisible(Boolean.FALSE,arr);
        this.getView().setVisible(Boolean.FALSE, AssessFormConstants.INIT_VISIBLE_FALSE);
    }

    /**
     * 初始化评分单据体
     */
    private void initScoreEntity() {
        // Regenerates entryscore from partition and the range bounds, writing into the low/high
        // pair of the current decimal scale.
        String decimal = (String)this.getModel().getValue("decimal");
        int scale = Integer.parseInt(AssessFormDecimalScaleEnum.getNameByValue(decimal));
        String lowAp = "low"+scale;
        String highAp = "high"+scale;
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryscore");
        int partition = (int)this.getModel().getValue("partition");
        // Outside 1 to 10 the existing rows are kept, and only the high cell of the current last
        // row is locked.
        if(partition < 1 || partition > 10){
            this.getView().setEnable(Boolean.FALSE,collection.size()-1, new String[]{highAp});
            return;
        }
        Integer rangeHigh = (Integer) this.getModel().getValue("rangehigh");
        Integer rangeLow = (Integer)this.getModel().getValue("rangelow");
        // A missing bound or one outside 0 to 1000 likewise leaves the rows alone and only locks
        // the last high cell.
        if(rangeHigh == null
                || rangeLow == null
                || rangeHigh < 0
                || rangeHigh > 1000
                || rangeLow < 0
                || rangeLow > 1000){
            this.getView().setEnable(Boolean.FALSE,collection.size()-1, new String[]{highAp});
            return;
        }
        // All rows are recreated, so inner bounds typed earlier are lost. Every row starts as a
        // closed-open interval.
        collection.clear();
        for(int i=1;i<=partition;i++){
            DynamicObject dyn = collection.addNew();
            dyn.set("seq",i);
            dyn.set("expression", AssessFormScoreExpEnum.CLOSED_INTERVAL_OPEN.getValue());
        }
        // Only the outer bounds are filled. For example, partition 3 with range 0 to 100 gives row
        // 1 low 0 and row 3 high 100, locked and closed-closed. The inner bounds are left for the
        // user, and scoreHighChange chains them row to row.
        collection.get(0).set(lowAp,rangeLow);
        this.getView().setEnable(Boolean.FALSE,partition-1, new String[]{highAp});
        collection.get(partition-1).set(highAp,rangeHigh);
        collection.get(partition-1).set("expression", AssessFormScoreExpEnum.CLOSED_INTERVAL_CLOSED.getValue());
        this.getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }


    /**
     * 初始化几星选项分录
     */
    private void initStarOptionCollection() {
        // Rewrites the star count labels, then pushes the entry to the model cache and redraws it
        // so the labels appear.
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entrystaroption");
        this.formatStarOptionNum(collection);
        this.getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    /**
     * 格式化星级选项颗数
     */
    private void formatStarOptionNum(DynamicObjectCollection collection) {
        collection.forEach(row -> {
            // Each label comes from the row's seq through the localized "%s颗" pattern, so seq 3
            // yields "3颗" with the default resource text.
            String num = String.format(Locale.ROOT, ResManager.loadKDString("%s颗", "AssessFormEditPlugin_0", "tdc-caqm-formplugin"),row.getString("seq"));
            row.set("staroptionnum",num);
            row.getDataEntityState().setBizChanged(Boolean.TRUE);
            row.getDataEntityState().setDirty(Boolean.TRUE);
            row.getDataEntityState().setPushChanged(Boolean.TRUE);
        });
    }

    /**
     * Runs only for save, confirmchangenoaudit, submit and audit, and only when the operation
     * succeeded. A failed operation leaves the model's changed state as it was.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key){
            case "save":
            case "confirmchangenoaudit":
            case "submit":
            case "audit":{
                boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
                if(!isSuccess){
                    return;
                }
                this.afterSave();
                break;
            }
            default:break;
        }
    }

    /**
     * 保存后将数据模型修改为未改变状态
     */
    private void afterSave() {
        // Entry rows are flagged dirty during load and before save, so the data-changed flag is
        // reset explicitly here after success.
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The title shows the record name for any status other than ADDNEW, and for an add-new
        // page opened with his_action "open_insert_data_page".
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
        if(status.getValue() != OperationStatus.ADDNEW.getValue()
                || HRStringUtils.equals(action,"open_insert_data_page") ){
            this.getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString( "认证考核形式-%s", "AssessFormEditPlugin_6", "tdc-caqm-formplugin"), this.getModel().getValue("name"))));
        }
        this.getPageCache().put("skipValidateVersionChange", "1");
        DynamicObjectCollection dataCollection = this.getModel().getEntryEntity("entryentity");
        // Binding also runs the load routine when stored rows exist, so the type-specific entry is
        // filled before the view binds.
        if(CollectionUtils.isNotEmpty(dataCollection)){
            this.afterLoadData();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // newentry enforces the option limit. The save-like keys rebuild entryentity before the
        // platform runs the operation, so the operation sees the current editing entry's contents.
        String key = ((FormOperate) args.getSource()).getOperateKey();
        switch (key){
            case "newentry":
                this.beforeNewEntryOption(args);
                break;
            case "save":
            case "confirmchangenoaudit":
            case "confirmchange":
            case "submit":
                this.beforeSave();
                break;
            default:break;
        }
    }

    /**
     * 保存时，新建认证考核项数据
     */
    private void beforeSave() {
        // entryentity is always cleared first, so after this it holds only rows from the current
        // type's entry. An unrecognized type leaves it empty.
        String reviewType = (String)this.getModel().getValue("reviewtype");
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        collection.clear();
        switch (reviewType){
            case "10":
                this.formatOptionEntry(collection);
                break;
            case "20":
                this.formatScoreEntry(collection);
                break;
            case "30":
                this.formatStarOptionEntry(collection);
                break;
            default:break;
        }
        this.getModel().updateEntryCache(collection);
    }

    /**
     * 处理星级选项
     * @param collection 数据
     */
    private void formatStarOptionEntry(DynamicObjectCollection collection) {
        // If the star entry is empty, it is refilled only when starnum is 3, because isClear false
        // stops starnum from being reset. The labels are then reapplied.
        DynamicObjectCollection starOptionEntry = this.getModel().getEntryEntity("entrystaroption");
        if(CollectionUtils.isEmpty(starOptionEntry)){
            this.reviewTypeChangeStarCollection(false);
            this.initStarOptionCollection();
        }
        // Rows are copied with their id and entryboid so stored rows keep their identity across
        // saves. The source rows are flagged as changed before the copy.
        starOptionEntry.forEach(row -> {
            row.getDataEntityState().setBizChanged(Boolean.TRUE);
            row.getDataEntityState().setDirty(Boolean.TRUE);
            row.getDataEntityState().setPushChanged(Boolean.TRUE);
            DynamicObject dyn = collection.addNew();
            dyn.set("id",row.get("id"));
            dyn.set("entryboid",row.get("entryboidstaroption"));
            dyn.set("seq",row.get("seq"));
            dyn.set("scoretag",row.get("staroptiontag"));
            dyn.set("scoredescription",row.get("staroptiondescription"));
        });
        // Pushes the flag changes on the source rows back into the model cache.
        this.getModel().updateEntryCache(starOptionEntry);

    }

    /**
     * 获取评分类型对应的最低分字段
     * @return 字段名
     */
    private String getScoreLowAp(){
        // Builds the low-bound field name from the numeric enum name of the current decimal scale,
        // for example "low" plus 2 gives "low2". The name must parse as an integer.
        String decimal = (String)this.getModel().getValue("decimal");
        int scale = Integer.parseInt(AssessFormDecimalScaleEnum.getNameByValue(decimal));
        return "low"+scale;
    }

    /**
     * 获取评分类型对应的最高分字段
     * @return 字段名
     */
    private String getScoreHighAp(){
        // High-bound counterpart of getScoreLowAp, built the same way.
        String decimal = (String)this.getModel().getValue("decimal");
        int scale = Integer.parseInt(AssessFormDecimalScaleEnum.getNameByValue(decimal));
        return "high"+scale;
    }

    /**
     * 评分处理
     * @param collection 数据
     */
    private void formatScoreEntry(DynamicObjectCollection collection) {
        // Bounds are read from the field pair of the current scale, so rows carry whatever values
        // sit in the visible pair when saving.
        String lowAp = this.getScoreLowAp();
        String highAp = this.getScoreHighAp();
        DynamicObjectCollection scoreEntry = this.getModel().getEntryEntity("entryscore");
        scoreEntry.forEach(row -> {
            row.getDataEntityState().setBizChanged(Boolean.TRUE);
            row.getDataEntityState().setDirty(Boolean.TRUE);
            row.getDataEntityState().setPushChanged(Boolean.TRUE);
            DynamicObject dyn = collection.addNew();
            dyn.set("id",row.get("id"));
            dyn.set("entryboid",row.get("entryboidscore"));
            dyn.set("seq",row.get("seq"));
            dyn.set("scorelow",row.get(lowAp));
            dyn.set("scorehigh",row.get(highAp));
            dyn.set("scoredescription",row.get("scoreins"));
        });
        this.getModel().updateEntryCache(scoreEntry);
    }

    /**
     * 选项处理
     * @param collection 数据
     */
    private void formatOptionEntry(DynamicObjectCollection collection) {
        // Copies option rows into entryentity, mapping the option tag and description onto the
        // generic scoretag and scoredescription fields.
        DynamicObjectCollection optionEntry = this.getModel().getEntryEntity("entryoption");
        optionEntry.forEach(row -> {
            DynamicObject dyn = collection.addNew();
            dyn.set("id",row.get("id"));
            dyn.set("entryboid",row.get("entryboidoption"));
            dyn.set("seq",row.get("seq"));
            dyn.set("scoretag",row.get("optiontag"));
            dyn.set("scoredescription",row.get("optiondescription"));
            row.getDataEntityState().setBizChanged(true);
            row.getDataEntityState().setDirty(true);
            row.getDataEntityState().setPushChanged(true);
        });
        this.getModel().updateEntryCache(optionEntry);
    }

    /**
     * 新建选项不可以超过10个
     */
    private void beforeNewEntryOption(BeforeDoOperationEventArgs args) {
        // The count checked is always that of entryoption, and the operation is cancelled only at
        // exactly 10 rows.
        int size = this.getModel().getEntryEntity("entryoption").size();
        if(size == 10){
            this.getView().showTipNotification(ResManager.loadKDString("最多可配置10个选项。", "AssessFormEditPlugin_1", "tdc-caqm-formplugin"));
            args.setCancel(Boolean.TRUE);
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs args) {
        super.beforePropertyChanged(args);
        String key = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // A first selection, where the old value is empty, skips the prompt and is handled at once
        // in propertyChanged. Any later change is parked in the page cache until the user answers
        // the confirm with callback id "reviewTypeChange".
        if(HRStringUtils.equals(key,"reviewtype")) {
            String oldValue = (String) changeSet[0].getOldValue();
            String newValue = (String) changeSet[0].getNewValue();
            if (HRStringUtils.isEmpty(oldValue)) {
                return;
            }
            // 缓存修改前、修改后类型的值
            this.getPageCache().put("oldreviewtype", oldValue);
            this.getPageCache().put("newreviewtype", newValue);
            // The prompt names the old type, whose entered data is what the switch would clear.
            String label = AssessFormTypeEnum.getLabelByReviewType(oldValue);
            String msg = String.format(ResManager.loadKDString("切换后，将清空已填写的%s，是否确认切换？", "AssessFormEditPlugin_7", "tdc-caqm-formplugin"), label);
            FormCommonService.showDefaultConfirm(this, msg, "reviewTypeChange");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // For reviewtype, the handler returns early while a confirmation is pending. In that case
        // the switch itself happens in confirmCallBack.
        switch (key){
            case "reviewtype":
                this.reviewTypeChange(changeSet);
                break;
            case "starnum":
                this.starNumChange(changeSet);
                break;
            case "rangelow":
            case "rangehigh":
                this.scoreRangeChange();
                break;
            case "decimal":
                this.decimalScaleChange(changeSet);
                break;
            case "partition":
                this.scorePartitionChange(changeSet);
                break;
            default:break;
        }
        // Any property whose name starts with "high" is treated as an entryscore high-bound cell,
        // such as high0 or high2. "rangehigh" does not match and is handled by the switch above.
        if(key.startsWith("high")){
            this.scoreHighChange(changeSet,key);
        }
    }

    /**
     * 能力素质项的最低分、最高分范围改变事件
     */
    private void scoreRangeChange() {
        // Both bounds must be present before anything is checked. Clearing either one only leaves
        // the table as it is.
        if(this.getModel().getValue("rangelow") == null || this.getModel().getValue("rangehigh") == null ){
            return;
        }
        Integer rangeLow = (Integer) this.getModel().getValue("rangelow");
        Integer rangeHigh = (Integer) this.getModel().getValue("rangehigh");
        if(rangeLow == null || rangeHigh == null){
            return;
        }
        // When low is not below high, rangehigh is cleared without a change event. The method
        // still continues with the old local values, so initInputScore re-reads rangehigh, finds
        // null, and initScoreEntity only locks the last high cell. For example, low 50 and high 40
        // shows the tip and leaves the rows unrebuilt.
        if(rangeLow >= rangeHigh){
            this.getView().showTipNotification(ResManager.loadKDString("能力素质项的最高分应大于最低分。", "AssessFormEditPlugin_8", "tdc-caqm-formplugin"));
            CommUtils.setValueNoChangedEvent(this.getView(),"rangehigh",null);
        }
        if(rangeLow < 0 || rangeLow > 1000 || rangeHigh < 0 || rangeHigh > 1000){
            return;
        }
        this.initInputScore();
    }

    /**
     * 高分事件，下一行更新低分
     *
     * @param changeSet 改变数据
     * @param key 操作标识
     */
    private void scoreHighChange(ChangeData[] changeSet, String key) {
        // A null or zero high is ignored. This also ends the second event fired by resetting the
        // cell to null below.
        BigDecimal newValue = (BigDecimal)changeSet[0].getNewValue();
        if(newValue == null || newValue.doubleValue() == 0){
           return;
        }
        // 行号
        int seq = changeSet[0].getRowIndex();
        String decimal = (String)this.getModel().getValue("decimal");
        int scale = Integer.parseInt(AssessFormDecimalScaleEnum.getNameByValue(decimal));
        String lowAp = "low"+scale;
        BigDecimal oldLow = (BigDecimal) this.getModel().getValue(lowAp, seq);
        // The high must exceed the same row's low. For example, low 30 and high 30 is rejected and
        // the high cell is cleared.
        if(oldLow.compareTo(newValue) >= 0){
            String message = String.format(Locale.ROOT,ResManager.loadKDString( "详细配置第%s行：“最高分”需大于“最低分”。", "AssessFormEditPlugin_9", "tdc-caqm-formplugin"),seq+1);
            FormCommonService.showDefaultCancelConfirm(this,message,"");
            this.getModel().setValue(key,null,seq);
            return;
        }
        // On success the next row's low follows this row's high, so setting row 0's high to 60
        // makes row 1's low 60. The last row's high cell is normally locked, so this usually runs
        // for inner rows only.
        this.getModel().setValue(lowAp,newValue,seq + 1);
    }


    /**
     * 分区数量事件
     *
     * @param changeSet 改变数据
     */
    private void scorePartitionChange(ChangeData[] changeSet) {
        // Counts outside 1 to 10 are ignored, and the rows stay as they are.
        int newValue = (int)changeSet[0].getNewValue();
        if(newValue < 1 || newValue > 10){
            return;
        }
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryscore");
        String decimal = (String)this.getModel().getValue("decimal");
        int scale = Integer.parseInt(AssessFormDecimalScaleEnum.getNameByValue(decimal));
        int size = collection.size();
        Object rangeHighNow = this.getModel().getValue("rangehigh");
        Integer rangeLowNow = (Integer) this.getModel().getValue("rangelow");
        String lowAp = "low"+scale;
        String highAp = "high"+scale;
        // With no rangehigh, the current last row's high is kept as the outer bound. A value
        // outside 0 to 1000 becomes 0.
        int rangeHigh = rangeHighNow == null ?  collection.get(size-1).getInt(highAp) : (int) rangeHighNow;
        if(rangeHigh > 1000 || rangeHigh < 0){
            rangeHigh = 0;
        }
        // Growing, for example from 2 to 4 rows: row index 1 loses its outer bound (high reset to
        // 0) and becomes closed-open. Row 3 takes its low from that 0, and row 4 takes its low
        // from row 3's high, which is not set yet. Row index 1's high cell is unlocked.
        if(newValue > size){
            Number number = 0;
            collection.get(size-1).set(highAp,number);
            collection.get(size-1).set("expression", AssessFormScoreExpEnum.CLOSED_INTERVAL_OPEN.getValue());
            for(int i=size+1;i<=newValue;i++){
                DynamicObject dyn = collection.addNew();
                dyn.set("seq",i);
                dyn.set(lowAp,collection.get(i-2).get(highAp));
                dyn.set("expression", AssessFormScoreExpEnum.CLOSED_INTERVAL_OPEN.getValue());
            }
            this.getView().setEnable(Boolean.TRUE,size-1, new String[]{highAp});
        }else {
            // Shrinking, for example from 4 to 2 rows, removes index 2 and 3, and row index 1
            // becomes the new last row.
            collection.subList(newValue,size).clear();
        }
        // In both branches the first low is reset to rangelow, and the new last row gets the outer
        // high, is locked, and becomes closed-closed.
        collection.get(0).set(lowAp,rangeLowNow);
        this.getView().setEnable(Boolean.FALSE,newValue-1, new String[]{highAp});
        collection.get(newValue-1).set(highAp,rangeHigh);
        collection.get(newValue-1).set("expression", AssessFormScoreExpEnum.CLOSED_INTERVAL_CLOSED.getValue());
        this.getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }


    /**
     * 分数精度更改事件,设置字段是否显示
     *
     * @param changeSet 变化值
     */
    private void decimalScaleChange(ChangeData[] changeSet) {
        // Unpacks the change set and delegates to the two-argument overload.
        String newValue = (String) changeSet[0].getNewValue();
        String oldValue = (String) changeSet[0].getOldValue();
        this.decimalScaleChange(newValue,oldValue);
    }

    /**
     * 设置字段是否显示
     *
     * @param newValue 新值
     * @param oldValue 旧值
     */
    private void decimalScaleChange(String newValue, String oldValue) {

        // Hides the old scale's pair and shows the new one. Hiding first means equal scales end
        // visible. The full rebuild afterwards drops any inner bounds typed under the old scale.
        String newScale = AssessFormDecimalScaleEnum.getNameByValue(newValue);
        String oldScale = AssessFormDecimalScaleEnum.getNameByValue(oldValue);
        this.getView().setVisible(Boolean.FALSE,new String[]{"low"+oldScale,"high"+oldScale});
        this.getView().setVisible(Boolean.TRUE, new String[]{"low"+newScale,"high"+newScale});
        this.initScoreEntity();
    }

    /**
     * 星级选项变化事件
     */
    private void starNumChange() {
        // Reads starnum straight from the model. Unlike the change-set overload, this path has no
        // 3 to 10 check.
        int newValue = (int)this.getModel().getValue("starnum");
        this.starNumChange(newValue);
    }

    /**
     * 星级选项变化事件
     */
    private void starNumChange(ChangeData[] changeSet) {
        // Only 3 to 10 stars resize the entry. Other values leave the rows unchanged.
        int newValue = (int)changeSet[0].getNewValue();
        if(newValue < 3 || newValue > 10){
            return;
        }
        this.starNumChange(newValue);
    }

    /**
     * 星级选项变化事件
     * @param newValue 新值
     */
    private void starNumChange(int newValue) {
        // Resolves the entry through the current reviewtype.
        String reviewType = (String)this.getModel().getValue("reviewtype");
        this.starNumChange(newValue,reviewType);
    }

    /**
     * 星级选项变化事件
     * @param newValue 新增几颗星选项
     * @param reviewType 考核形式类型
     */
    private void starNumChange(int newValue, String reviewType) {
        // The enum maps a review type to its star entry. Types without one get null, and nothing
        // happens.
        AssessFormStarEntityEnum starEntity = AssessFormStarEntityEnum.getEnumByFormType(reviewType);
        if(starEntity == null){
            return;
        }
        DynamicObjectCollection collection = this.getModel().getEntryEntity(starEntity.getEntryEntity());
        int size = collection.size();
        // Growing appends rows with only seq set. Count labels are added only for the star option
        // type. Shrinking, for example from 5 to 3, removes the rows at index 3 and 4.
        if(newValue > size){
            for(int i=size+1;i<=newValue;i++){
                DynamicObject dyn = collection.addNew();
                dyn.set("seq",i);
            }
            if(HRStringUtils.equals(reviewType,AssessFormTypeEnum.STAR_OPTION.getReviewType())){
                this.formatStarOptionNum(collection);
            }
        }else {
            collection.subList(newValue,size).clear();
        }
        this.getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }


    /**
     * 切换考核形式事件
     * 将字段切换到对应考核形式,初始化分录数据
     *
     * @param changeSet 变化数据
     */
    private void reviewTypeChange(ChangeData[] changeSet) {
        // A cached old type means a confirmation is still open, so the switch is left to
        // confirmCallBack. A first selection never caches and switches here at once.
        if(this.getPageCache().get("oldreviewtype") != null){
            return;
        }
        String newValue = (String) changeSet[0].getNewValue();
        String oldValue = (String) changeSet[0].getOldValue();
        this.reviewTypeChange(newValue,oldValue,Boolean.TRUE);
    }

    /**
     * 切换考核形式事件
     * 将字段切换到对应考核形式,初始化分录数据
     *
     * @param newValue 新值
     * @param oldValue 旧值
     */
    private void reviewTypeChange(String newValue, String oldValue,boolean isClear) {
        // Clearing the type only hides the old type's controls: its score-flag control, the
        // preview label and its entity panel.
        if(HRStringUtils.isEmpty(newValue)){
            if(HRStringUtils.isNotEmpty(oldValue)){
                this.getView().setVisible(Boolean.FALSE,new String[]{AssessFormTypeEnum.getIsScoreByReviewType(oldValue).getLabel(),"labelpreview"});
                this.getView().setVisible(Boolean.FALSE,AssessFormTypeEnum.getEntityFlexByReviewType(oldValue));
            }
            return;
        }
        //隐藏旧考核形式的字段
        if(HRStringUtils.isNotEmpty(oldValue)){
            this.getView().setVisible(Boolean.FALSE,AssessFormTypeEnum.getEntityFlexByReviewType(oldValue));
            String isScoreOld = AssessFormTypeEnum.getIsScoreByReviewType(oldValue).getValue();
            this.getView().setVisible(Boolean.FALSE, new String[]{AssessFormIsScoreEnum.getLabelByValue(isScoreOld)});
        }
        // Score type rebuilds the score table from the current settings. Star type resets the star
        // rows. Type 10 only needs its panel shown.
        switch (newValue){
            case "20":
                this.initInputScore();
                break;
            case "30":
                this.reviewTypeChangeStarCollection(isClear);
                this.initStarOptionCollection();
                break;
            default:break;
        }
        this.getView().setVisible(Boolean.TRUE,AssessFormTypeEnum.getEntityFlexByReviewType(newValue));
        this.getView().setVisible(Boolean.TRUE,new String[]{"labelpreview"});
    }

    /**
     * 切换类型为几星选项时，默认设置为3星
     */
    private void reviewTypeChangeStarCollection(boolean isClear) {
        // When starnum is already 3 the rows are resized directly. Otherwise, with isClear,
        // setValue changes starnum and its change event runs starNumChange through
        // propertyChanged. Without isClear nothing changes.
        int starNum = (int)this.getModel().getValue("starnum");
        if(starNum == 3){
            this.starNumChange(3);
        }else if (isClear){
            this.getModel().setValue("starnum",3);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        int resultValue = messageBoxClosedEvent.getResult().getValue();
        if(HRStringUtils.equals(callBackId,"reviewTypeChange")){
            // On Yes, the settings are reset first, then the switch is applied with isClear. The
            // old type's entry is then deleted if the enum names one, and starnum is set to 3
            // without firing events.
            if(resultValue == MessageBoxResult.Yes.getValue()){
                this.initEmptyEntry(this.getPageCache().get("oldreviewtype"));
                this.reviewTypeChange(this.getPageCache().get("newreviewtype"),this.getPageCache().get("oldreviewtype"),Boolean.TRUE);
                String entryEntity = AssessFormTypeEnum.getEntryEntity(this.getPageCache().get("oldreviewtype"));
                if(HRStringUtils.isNotEmpty(entryEntity)){
                    this.getModel().deleteEntryData(entryEntity);
                }
                CommUtils.setValueNoChangedEvent(this.getView(),"starnum",3);
            }else{
                // On No, the old type is restored without a change event, so no second prompt or
                // switch fires.
                CommUtils.setValueNoChangedEvent(this.getView(),"reviewtype",this.getPageCache().get("oldreviewtype"));
            }
            // Both keys must be removed in either branch. Otherwise reviewTypeChange would keep
            // skipping every later type change.
            this.getPageCache().remove("newreviewtype");
            this.getPageCache().remove("oldreviewtype");
        }
    }

    /**
     * 切换考核形式时，清空之前的配置
     */
    private void initEmptyEntry(String oldReviewType) {
        // The range and partition are reset without events, so no row rebuild runs for them.
        // decimal uses setValue, so an actual change goes through decimalScaleChange and rebuilds
        // the score rows.
        CommUtils.setValueNoChangedEvent(this.getView(),"rangelow",0);
        CommUtils.setValueNoChangedEvent(this.getView(),"rangehigh",0);
        this.getModel().setValue("decimal",AssessFormDecimalScaleEnum.SCALE_0.getValue());
        CommUtils.setValueNoChangedEvent(this.getView(),"partition",1);
        // When leaving the star type, its rows are trimmed or extended back to 3.
        if(HRStringUtils.equals(oldReviewType,"30")){
            this.starNumChange(3,oldReviewType);
        }
    }
}
