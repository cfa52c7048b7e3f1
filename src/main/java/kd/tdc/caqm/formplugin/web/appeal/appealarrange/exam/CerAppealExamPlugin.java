/*
 * Drives the appeal review form: it loads the linked application, seeds the review entry from the
 * certification standard, and caches ability groups and per-item details as JSON in the page
 * cache. beforeBindData fills those caches through initData and embeds one child page per top
 * group. afterLoadData seeds the entry and header cards, and afterBindData reads the caches back
 * to feed the custom control and set the pass/fail panels and buttons. The page-cache keys "data",
 * "itemCacheExamine", "itemCacheSelf", "assessFormId" and "ATTACHMENT" are the shared state, so
 * every reader depends on its writer having run first. Custom events from the control open item
 * details, open a self-assessment upload, or write a chosen review value back into the entry.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange.exam;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mservice.svc.attach.IAttachmentEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HbssApplicationService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.AssessFormApplicationService;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.domain.DomainServiceFactory;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.service.ExamineDomainService;
import kd.tdc.caqm.bussiness.domain.qualification.QualiStandardDomainService;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.appeal.AssessFormFromService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.enums.assessform.AssessFormDecimalScaleEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.collections.MapUtils;

/**
 * @description : 申诉审批
 */
public class CerAppealExamPlugin extends HRDataBaseEdit {

    private static final Log logger = LogFactory.getLog(CerAppealExamPlugin.class);
    /**
     * Service handles are fetched once per plugin instance; only EXAMINE_SERVICE is static and
     * shared by all instances.
     */
    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);
    private final ExamineApplicationService EXAM_SERVICE = ServiceFactory.getService(ExamineApplicationService.class);
    private final QualificationApplicationService QUALSTAND_SERVICE = ServiceFactory.getService(QualificationApplicationService.class);
    private final EmpSelfApplicationService EMPSELF_SERVICE = ServiceFactory.getService(EmpSelfApplicationService.class);
    private static final ExamineDomainService EXAMINE_SERVICE = DomainServiceFactory.getService(ExamineDomainService.class);
    private final ArrangeApplicationService ARRANGE_SERVICE = ServiceFactory.getService(ArrangeApplicationService.class);
    private static final String EXAMABILITYITEM = "examabilityitem";
    private static final String GOALLEVEL = "goallevel";
    private static final String ATTACHMENT ="ATTACHMENT";
    private static final String ATTACHMENT_PANEL ="attachmentpanel";
    private static final String [] CODE_ARR={"itemGroupLongName","itemName","applyLevel","defination","lastExamineRes"};

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e){
        // When the caller passed a formPkId custom parameter, it becomes the bill's primary key
        // before data loads, so that record opens; an empty or absent value leaves the show
        // parameter's own key untouched.
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter=(BillShowParameter) e.getSource();
        String pkId=(String)billShowParameter.getCustomParam("formPkId");
        if(HRStringUtils.isNotEmpty(pkId)){
            billShowParameter.setPkId(pkId);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // A null or zero application id stops all loading below, so the entry, header cards and
        // labels stay unset.
        Long applyId = getModel().getDataEntity().getLong("cerapply.id");
        if (applyId == null || applyId.longValue() == 0) {
            logger.info(MessageFormat.format("CerExaminePlugin afterBindData is fail, applyId is {0}", applyId));
            return;
        }
        // The field list keeps the query to the columns used later: loadAbilityData reads cerlevel
        // from it, and showPersonInfoCard receives the whole object.
        DynamicObject applyBill = APPLY_SERVICE.queryApplyById("id,cerstand,cerlevel,cerlevel.qualirankinfo,person,employee,actvchain,selfassresult,description,entryentity," +
                "entryentity.materialdesc,entryentity.ismustupload,entryentity.cermaterial,entryentity.attachname," +
                "entryentity.attachurl,entryentity.size,entryentity.templatename,entryentity.attachmentfield,entryentity.templateurl", applyId);
        // Copies the reason from the referenced appeal into the bill's own field, then clears the
        // dirty flag so this load-time copy is not taken as a user edit.
        getModel().getDataEntity().set("appealreason",getModel().getDataEntity(true).get("cerappeal.appealreason"));
        getModel().setDataChanged(false);
        // 初始化申诉能力子表数据
        DynamicObjectCollection dynamicObjects =getModel().getDataEntity(true).getDynamicObjectCollection("appealexamentry");
        // The entry is only seeded when it is empty, so rows already on the bill keep their chosen
        // options.
        if(CollectionUtils.isEmpty(dynamicObjects)){
            loadAbilityData(applyBill);
        }
        // The in-memory application object carries the appeal id from here on, and that is the id
        // the header cards receive.
        applyBill.set("id", getModel().getDataEntity().getLong("cerappeal.id"));
        showHeadInfo(applyBill);
        Label applyBillLabel = (Label) getControl("labelapply");
        applyBillLabel.setText(getModel().getDataEntity().getString("cerapply.billno"));
        Label levelLabel = (Label) getControl("labellevel");
        levelLabel.setText(getModel().getDataEntity().getString("cerlevel.name"));
    }

    @Override
    public void afterBindData(EventObject e) {
        // showExamineItems only works after initData has filled the page cache in beforeBindData;
        // the panel and button steps both read the stored result, appealexamresult.
        super.afterBindData(e);
        initAttach();
        //展示评级通知单单据明细
        showExamineItems();
        //初始化展示
        flexShowAndHide();
        buttonShowAndHide();
    }

    /**
     * Loads the attachments stored for the appeal bill under the panel key and binds them here; a
     * non-empty list is also kept Base64-serialized in the page cache, so recovery can rebind it
     * after an operation. An empty list leaves both the panel and any earlier cached list as they
     * were.
     */
    private void initAttach() {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerappealbill", getModel().getDataEntity().get("cerappeal.id"), ATTACHMENT_PANEL);
        IFormView view = this.getView();
        if(attachments.size()!= 0){
            AttachmentPanel attachmentPanel = view.getControl(ATTACHMENT_PANEL);
            attachmentPanel.bindData(attachments);
            // 初始化附件信息
            getPageCache().put(ATTACHMENT, SerializationUtils.serializeToBase64(attachments));
        }
    }

    private void buttonShowAndHide() {
        //初始化显示通过和不通过按钮
        String res = getModel().getDataEntity().getString("appealexamresult");
        if(HRStringUtils.isEmpty(res)){
            getView().setVisible(Boolean.TRUE,"passres", "failres");
            getView().setVisible(Boolean.FALSE,"passres1", "failres1");
        }
        else if(HRStringUtils.equals(res,"10")){
            getView().setVisible(Boolean.TRUE,"passres1", "failres");
            getView().setVisible(Boolean.FALSE,"passres", "failres1");
        }
        else{
            getView().setVisible(Boolean.TRUE,"passres", "failres1");
            getView().setVisible(Boolean.FALSE,"passres1", "failres");
        }
    }

    private void showExamineItems() {
        /* 将评级通知单单据明细展示在动态表单容器上 */
        String groupInfo = (String)this.getPageCache().get("data");
        String itemCache =(String)this.getPageCache().get("itemCacheExamine");
        if(HRStringUtils.isEmpty(itemCache)){
            return;
        }
        List<Map<String,Object>> dataList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(groupInfo, List.class);
        Map<String, Map<String, Object>> itemMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(itemCache, Map.class);
        DynamicObjectCollection examEntry = this.getModel().getEntryEntity("appealexamentry");
        // Rows are keyed by ability item id, and toMap has no merge function here, so two rows for
        // the same item make it throw IllegalStateException.
        Map<String, DynamicObject> examItemMap = examEntry.stream().collect(Collectors.toMap(row -> row.getString("examabilityitem.id"), row -> row));

        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        int operateStatus = this.getView().getFormShowParameter().getStatus().getValue();
        // Editing is allowed only when the bill status is A and the form was not opened in view
        // mode; flexShowAndHide applies the same test.
        boolean editStatus = HRStringUtils.equals(billStatus, "A") && operateStatus!=OperationStatus.VIEW.getValue();
        Map<String, Object> formatReviewMap = this.commonFormatReviewType();


        Object reviewTypeObj = formatReviewMap.get("reviewType");
        //评分方式为空或为10、20时显示历次评级结果，否则显示历次评级选项
        String type = (reviewTypeObj == null || CommUtils.anyMatchStr(reviewTypeObj.toString(),"10","20")) ? "lastExamineRes" : "reviewHistoryType";
        // Chooses the key that the last column reads: reviewType in edit mode or when history is
        // shown as options, otherwise the read-only reviewTypeValue. The per-item branch below
        // writes the same key.
        String reviewTypeMapkey = (editStatus || "reviewHistoryType".equals(type)) ? "reviewType": "reviewTypeValue";

        // Each group keeps its name, number and id, and each of its items is expanded from the
        // cached detail map plus the option chosen in the matching entry row.
        List<Map<String, Object>> res = dataList.stream().map(groupInfoMap -> {
            Map<String, Object> groupMap = new HashMap<>(16);
            groupMap.put("topGroupName", MapUtils.getString(groupInfoMap, "topGroupName"));
            groupMap.put("topGroupNumber", MapUtils.getString(groupInfoMap, "topGroupNumber"));
            groupMap.put("topGroupId", MapUtils.getString(groupInfoMap, "topGroupId"));
            String topGroupType = MapUtils.getString(groupInfoMap, "topGroupType");
            List<Map<String, Object>> capItems = (List<Map<String, Object>>) groupInfoMap.get("capItems");
            List<Map<String, Object>> capItemList = capItems.stream().map(capItem -> {
                String itemId = MapUtils.getString(capItem, "itemId");
                Map<String, Object> itemDetail = itemMap.get(itemId);
                DynamicObject examEntrySingle = examItemMap.get(itemId);
                Map<String, Object> capItemMap = new HashMap<>(16);
                // Starts from every cached detail field, then adds the keys the control reads; for
                // example valueText is also exposed as lastExamineRes, and selfsum as selfAssSum.
                capItemMap.putAll(itemDetail);
                capItemMap.put("lastExamineRes", itemDetail.get("valueText"));
                capItemMap.put("selfAssSum",itemDetail.get("selfsum"));
                capItemMap.put("fileNum",itemDetail.get("fileNum"));
                capItemMap.put("starNum",itemDetail.get("starNum"));

                //获取评审参数值
                if (editStatus || "reviewHistoryType".equals(type)) {
                    capItemMap.put("reviewType", AssessFormFromService.examFormatReviewType(formatReviewMap, examEntrySingle.getString("option")));
                } else {
                    capItemMap.put("reviewTypeValue", AssessFormFromService.examFormatReviewTypeValue(formatReviewMap, examEntrySingle.getString("option")));
                }

                if ("reviewHistoryType".equals(type)) {
                    capItemMap.put("reviewHistoryType", AssessFormFromService.empFormatReviewType(formatReviewMap, itemDetail.get("valueText")));
                }

                capItemMap.put("itemGroupLongName", itemDetail.get("longgroupname"));
                // Groups of any type other than "1" show the item's own definition. Type "1" keeps
                // the target-level definition copied from the detail map's defination key, which
                // matches the level-definition column getFieldList adds for that type.
                if (!HRStringUtils.equals(topGroupType, "1")) {
                    capItemMap.put("defination", itemDetail.get("itemdefinition"));
                }
                return capItemMap;
            }).collect(Collectors.toList());
            groupMap.put("capItems", capItemList);
            // Only the first item's history text decides whether the group's header gets a history
            // column.
            String lastExamineRes=MapUtils.getString(capItemList.get(0),"valueText");
            groupMap.put("fieldList", getFieldList(topGroupType,lastExamineRes,type,reviewTypeMapkey));
            return groupMap;
        }).collect(Collectors.toList());

        Map<String, Object> map = new HashMap<>(16);
        map.put("data", res);
        // pageStatus tells the control whether to render editable inputs, and always agrees with
        // editStatus.
        map.put("pageStatus", (editStatus ? "edit" : "view"));
        CustomControl customControl = this.getControl("customcontrolap");
        customControl.setData(map);
    }

    /**
     * 获取评估组件表头信息
     */
    private List<Map<String, Object>> getFieldList(String topGroupType, String lastExamineResValue,String type,String reviewTypeMapkey) {
        // Builds the ordered columns as name/code pairs. Dimension and item always come first.
        // Type "1" groups add target level and level definition, and other groups add a single
        // definition column. The history column, whose code is type, follows only when the
        // application is flagged for judge evaluation and the history text is non-empty. The
        // result column keyed by reviewTypeMapkey always comes last. A type "1" group with history
        // therefore gets six columns.
        String itemGroupLongName=ResManager.loadKDString("能力素质维度","CerExaminePlugin_0","tdc-caqm-formplugin");
        String itemName=ResManager.loadKDString("能力素质项","CerExaminePlugin_1","tdc-caqm-formplugin");
        String applyLevel=ResManager.loadKDString("目标等级","CerExaminePlugin_2","tdc-caqm-formplugin");
        String defination=ResManager.loadKDString("定义","CerExaminePlugin_9","tdc-caqm-formplugin");
        String levelDefination=ResManager.loadKDString("目标等级定义","CerExaminePlugin_3","tdc-caqm-formplugin");
        String lastExamineRes=ResManager.loadKDString("历次评级结果","CerAppealExamPlugin_1","tdc-caqm-formplugin");
        List<String> nameArr= new ArrayList<>(Arrays.asList(itemGroupLongName,itemName));
        List<String> codeArr= new ArrayList<>(Arrays.asList("itemGroupLongName","itemName"));
        if(HRStringUtils.equals(topGroupType,"1")){
            nameArr.add(applyLevel);
            nameArr.add(levelDefination);
            codeArr.addAll(Arrays.asList("applyLevel","defination"));
        }
        else{
            nameArr.add(defination);
            codeArr.add("defination");
        }
        long cerApplyId = getModel().getDataEntity().getLong("cerapply.id");
        // The lookup runs once per call, so each group rendered by showExamineItems queries it
        // again.
        Boolean judgesEval=ARRANGE_SERVICE.queryJudgesevalByApplyId(cerApplyId);
        if( judgesEval && HRStringUtils.isNotEmpty(lastExamineResValue)){
            nameArr.add(lastExamineRes);
            codeArr.add(type);
        }
        List<Map<String, Object>> mapList=new ArrayList<>(10);
        // nameArr and codeArr are filled in step, so index i pairs a header text with its data
        // key.
        for(int i=0;i<nameArr.size();i++){
            Map<String, Object> map=new HashMap<>(4);
            map.put("name",nameArr.get(i));
            map.put("code",codeArr.get(i));
            mapList.add(map);
        }

        Map<String, Object> map=new HashMap<>(4);
        map.put("name", ResManager.loadKDString("评价结果","CerExaminePlugin_8","tdc-caqm-formplugin"));
        map.put("code", reviewTypeMapkey);
        mapList.add(map);
        return mapList;
    }

    /**
     * 评价锚点通用值处理
     */
    private Map<String,Object> commonFormatReviewType(){
        // initData stores the id as a string, and stores "0" when the standard has no requirement
        // row for the level.
        String assessFormId = (String) this.getPageCache().get("assessFormId");
        return AssessFormFromService.commonFormatReviewType(assessFormId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        // After submit or save, only a successful result refreshes the form. recovery then rebinds
        // the cached attachment list in either case.
        if (afterDoOperationEventArgs.getOperateKey().equals("submit")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                getView().invokeOperation("refresh");
            }
            recovery();
        }
        if(afterDoOperationEventArgs.getOperateKey().equals("save")){
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                getView().invokeOperation("refresh");
            }
            recovery();
        }
        switch (afterDoOperationEventArgs.getOperateKey()){
            // changeappealinfo clears visiblecontrol, hides the review panels and the custom
            // control, and reloads attachments.
            case "changeappealinfo":
                getModel().setValue("visiblecontrol",false);
                getView().setVisible(Boolean.FALSE,"examviewflex","exameditflex","customcontrolap");
                initAttach();
                break;
            // changeexamine switches review mode back on, reapplies the panel rules, and rebuilds
            // the per-group child pages into examdetailviewflex from the cached group data.
            case "changeexamine":
                getModel().setValue("visiblecontrol",true);
                flexShowAndHide();
                getView().setVisible(Boolean.TRUE, "customcontrolap");
                FlexPanelAp examFlex = showEntryView("examdetailviewflex", "caqm_appeaexamineview", "Examine");
                getView().updateControlMetadata(examFlex.getKey(), examFlex.createControl());
                break;
            // The pass and fail operations only swap the buttons and store "10" or "20" in the
            // model; nothing is saved here.
            case "passres":
                clickResButton(new String[]{"passres","failres1"},new String[]{"passres1","failres"},"10");
                break;
            case "failres":
                clickResButton(new String[]{"passres1","failres"},new String[]{"passres","failres1"},"20");
                break;
            default:
                break;
        }
        // Runs after the switch for every operation key, so the attachment panel is reloaded from
        // the server each time.
        initAttach();
    }

    /**
     * 通过 不通过 按钮 点击事件
     * @param falseFields 需隐藏的按钮
     * @param trueFields 需显示的按钮
     * @param res 评审结果
     */
    private void clickResButton(String[] falseFields,String[] trueFields,String res) {
        getView().setVisible(Boolean.FALSE,falseFields);
        getView().setVisible(Boolean.TRUE,trueFields);
        getModel().setValue("appealexamresult",res);
    }

    private void flexShowAndHide() {
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        int operateStatus = this.getView().getFormShowParameter().getStatus().getValue();
        // In edit state only the edit panel shows. Otherwise the view panel shows the pass or fail
        // sub-panel that matches the stored result and copies appealexamopinion into that panel's
        // opinion field. With no result yet, it falls back to the edit panel but disables
        // examagainpanel.
        if(HRStringUtils.equals(billStatus, "A") && operateStatus!=OperationStatus.VIEW.getValue()){
            getView().setVisible(Boolean.FALSE,"examviewflex");
            getView().setVisible(Boolean.TRUE,"exameditflex");
        }
        else{
            getView().setVisible(Boolean.FALSE,"exameditflex");
            getView().setVisible(Boolean.TRUE,"examviewflex");
            //第一次打开默认显示
            String res = getModel().getDataEntity().getString("appealexamresult");
            Object resDetail = getModel().getValue("appealexamopinion");
            if(HRStringUtils.equals(res,"10")){
                getView().setVisible(Boolean.TRUE,"examflexpass");
                getView().setVisible(Boolean.FALSE,"examflexfail");
                // The opinion is mirrored into a per-outcome field; setPropertyNotShowChangeNotify
                // lists both mirror fields among the properties it passes on.
                getModel().setValue("examopinionpass",resDetail);
            }
            else if(HRStringUtils.equals(res,"20"))
            {
                getView().setVisible(Boolean.TRUE,"examflexfail");
                getView().setVisible(Boolean.FALSE,"examflexpass");
                getModel().setValue("examopinionfail",resDetail);
            }
            else{
                getView().setVisible(Boolean.FALSE,"examviewflex");
                getView().setVisible(Boolean.TRUE,"exameditflex");
                getView().setEnable(Boolean.FALSE,"examagainpanel");
            }
        }
    }

    private void recovery(){
        // Rebinds the list that initAttach cached last; with nothing cached, the panel is left as
        // the operation left it.
        if(HRStringUtils.isEmpty((String) getPageCache().get(ATTACHMENT))){
            return ;
        }
        List<Map<String, Object>> list = (List)SerializationUtils.deSerializeFromBase64((String) getPageCache().get(ATTACHMENT));
        AttachmentPanel attachmentPanel = getView().getControl(ATTACHMENT_PANEL);
        attachmentPanel.bindData(list);
    }

    /**
     *标记不显示赋值改变通知
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.setPropertyNotShowChangeNotify();
    }

    private void setPropertyNotShowChangeNotify() {
        // Collects the two entry fields, the attachment panel, the display helper visiblecontrol,
        // both mirrored opinion fields and appealsubmitter, and hands them to
        // FORM_SERVICE.setPropertyNotDataChanged.
        List<String> propertyNameList= new ArrayList<>(8);
        propertyNameList.add(EXAMABILITYITEM);
        propertyNameList.add(GOALLEVEL);
        propertyNameList.add(ATTACHMENT_PANEL);
        propertyNameList.add("visiblecontrol");
        propertyNameList.add("examopinionpass");
        propertyNameList.add("examopinionfail");
        propertyNameList.add("appealsubmitter");
        FORM_SERVICE.setPropertyNotDataChanged(getModel(), propertyNameList.toArray(new String[0]));
    }


    //初始化申诉人员信息
    private void showHeadInfo(DynamicObject applyBill) {
        // 申诉单卡片
        FORM_SERVICE.showHeadbillCard(getView(), "caqm_appealhead", "caqm_appealexambill", "billinfopaneledit");
        // 人员信息卡片
        FORM_SERVICE.showPersonInfoCard(getView(), "caqm_certificatebaseinfo", applyBill, "personinfocardedit");
    }

    private void loadAbilityData(DynamicObject dynamicObject){
        List<Map<String,Object>> list=new ArrayList<>(32);
        // 隐藏历次评级结果列
        EntryGrid entryGrid = getView().getControl("appealexamentry");
        // The grid control may be missing from the layout, in which case hiding hisratingresult is
        // skipped.
        if (entryGrid != null) {
            entryGrid.setColumnProperty("hisratingresult", "vi", false);
        }
        //认证标准信息
        DynamicObject cerStdDy = QUALSTAND_SERVICE.queryById("id,qualicaprankentry,qualicaprankentry.itemid,qualicaprankentry.gradeid,qualicaprankentry.itemgradeid,qualicaprankentry.isexaminerassess,capacityitemcontrol", getModel().getDataEntity(true).getLong("cerapply.cerstand.id"));
        //认证等级信息
        DynamicObject cerLevelDy = dynamicObject.getDynamicObject("cerlevel");
        // Without a standard or a level on the application, no rows are created.
        if(cerStdDy==null||cerLevelDy==null){
            return ;
        }
        DynamicObjectCollection dynamicObjects = cerStdDy.getDynamicObjectCollection("qualicaprankentry");
        long cerlevelId = cerLevelDy.getLong("id");
        // Keeps only standard rows for the applied level that are marked for examiner assessment.
        // initExamineAss applies the same filter to build its groups, so every grouped item has an
        // entry row to read.
        List<DynamicObject> qualCapList = dynamicObjects.stream().filter(qualcap ->qualcap.getLong("gradeid") ==  cerlevelId && qualcap.getBoolean("isexaminerassess")).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(qualCapList)){
            return ;
        }
        // One entry row per matching standard row, holding the ability item and its graded target
        // level; a repeated item in the standard yields repeated rows, which the toMap calls in
        // showExamineItems and initCapItemDetailCache reject.
        for (DynamicObject qualCap : qualCapList) {
            Map<String,Object> map=new HashMap<>(16);
            map.put("examabilityitem",qualCap.get("itemid"));
            map.put("goallevel",qualCap.get("itemgradeid"));
            list.add(map);
        }
        // CommonUtils.setDataForEntry fills appealexamentry from these maps, using the three field
        // names given.
        CommonUtils.setDataForEntry(getView(),"appealexamentry",new String[]{"examabilityitem","goallevel","hisratingresult"},list);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The level is read from the full data entity. initData must fill the page caches first,
        // because showEntryView builds one embedded page per cached group into examdetailview.
        long cerlevelId = getModel().getDataEntity(true).getDynamicObject("cerlevel").getLong("id");
        initData(cerlevelId);
        FlexPanelAp examFlex = showEntryView("examdetailview", "caqm_appeaexamineview", "Examine");
        getView().updateControlMetadata(examFlex.getKey(), examFlex.createControl());
    }

    /**
     * 将评估项子页面显示在容器上
     */
    private FlexPanelAp showEntryView(String targetFlex,String targetPage,String preFix) {
        // Builds a column-direction flex container keyed targetFlex; with no cached group data, it
        // is returned with no child panels.
        String itemCache = (String) getPageCache().get("itemCache"+preFix);
        String data = (String) getPageCache().get("data");
        FlexPanelAp allItemsPanel = new HRFlexPanelAp.Builder(targetFlex).build();
        allItemsPanel.setDirection("column");
        allItemsPanel.setAlignItems("stretch");
        allItemsPanel.setJustifyContent("flex-start");
        allItemsPanel.setWrap(false);
        if(HRStringUtils.isEmpty(data)){
            return allItemsPanel;
        }
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(data, List.class);
        // 判断当前用户是否为已完成评级的处理人
        long cerApplyId = this.getModel().getDataEntity().getLong("cerapply.id");
        // Flags the current user as an examiner when any review bill on this application has the
        // done status and is handled by them; every child page receives the same flag.
        DynamicObject[] examinBillObj = EXAM_SERVICE.queryByApplyIds("id,handler,examinestatus",cerApplyId);
        boolean isExainPerson = false;
        Long currUserId = RequestContext.get().getCurrUserId();
        List<DynamicObject> collect = Arrays.stream(examinBillObj).filter(d -> ExamineStatusEnum.EXAMINE_DONE.getNumber().equals(d.getString("examinestatus"))
                && currUserId.equals(d.getLong("handler.id"))).collect(Collectors.toList());
        if(HRCollUtil.isNotEmpty(collect)){
            isExainPerson = true;
        }
        // Copied to an effectively final local so the lambda can capture it.
        boolean finalIsExainPerson = isExainPerson;
        dataList.forEach(groupInfo -> {
            formatSingleSelfAss(allItemsPanel, groupInfo, itemCache,targetPage, finalIsExainPerson);
        });
        return allItemsPanel;
    }

    private void formatSingleSelfAss(FlexPanelAp allItemsPanel,Map<String,Object> groupInfo, String itemCache,String targetPage, boolean isExainPerson) {
        // Adds one child flex per top group, keyed by the group id, and opens targetPage inside it
        // in this form's status. It passes the group JSON, the whole item cache and the examiner
        // flag. The panel key and the open target key must be the same id, or the page has no
        // container. With no item cache, no panel is added.
        if(HRStringUtils.isEmpty(itemCache)){
            return;
        }
        //每一个评估项下配置一个容器面板
        String topGroupId = MapUtils.getString(groupInfo, "topGroupId");
        FlexPanelAp itemPanel=new HRFlexPanelAp.Builder(topGroupId).setName(topGroupId).build();
        itemPanel.setWrap(false);
        allItemsPanel.getItems().add(itemPanel);
        FormShowParameter itemShowParameter = new FormShowParameter();
        itemShowParameter.setFormId(targetPage);
        itemShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        itemShowParameter.getOpenStyle().setTargetKey(topGroupId);
        itemShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        itemShowParameter.setCustomParam("groupInfo",SerializationUtils.toJsonString(groupInfo));
        itemShowParameter.setCustomParam("itemCache",itemCache);
        itemShowParameter.setCustomParam("isExaminPerson",isExainPerson);
        getView().showForm(itemShowParameter);
    }

    private void initData(long cerlevelId) {
        //获取评估表单
        long cerStdId = this.getModel().getDataEntity().getLong("cerstand.id");
        DynamicObject cerStd = new QualiStandardDomainService().loadById(cerStdId);

        //获取标准信息的资质等级列表
        DynamicObjectCollection stdRankEntry = cerStd.getDynamicObjectCollection("qualicaprankentry");
        //获取评估表单id
        DynamicObjectCollection quaEntry = cerStd.getDynamicObjectCollection("qualirequireentity");
        Long assessFormId = quaEntry.stream().filter(row -> row.getLong("qualirankinfoid") == cerlevelId).findFirst().map(row -> row.getLong("assessform.id")).orElse(0L);
        this.getPageCache().put("assessFormId", String.valueOf(assessFormId));
        DynamicObject assessForm = AssessFormApplicationService.getInstance().queryOneById("", assessFormId);
        // Without an assess form there is no review type, so no card data is built.
        if (assessForm == null) {
            return;
        }

        //applying service to getting data
        long cerApplyId = this.getModel().getDataEntity().getLong("cerapply.id");
        DynamicObject dynamicObject = EMPSELF_SERVICE.queryById("id,selfassentry,"
                        + "selfassentry.abilityitem,selfassentry.ratingresult,selfassentry.selfsummary,selfassentry.goallevel,"
                        + "selfassentry.selfmaterial,selfassentry.selfassres,selfassentry.selfassresvalue,selfassentry.ranknum,attachmentfield",
                cerApplyId);
        // The self-assessment rows feed both caches: initSelfAss keys its details by abilityitem,
        // and initExamineAss passes them through to the detail builder.
        DynamicObjectCollection selfCollection = dynamicObject.getDynamicObjectCollection("selfassentry");
        // The self cache is built only while no group data is cached. initExamineAss always runs
        // and rewrites "data" and itemCacheExamine whenever the review entry has rows.
        if(HRStringUtils.isEmpty(this.getPageCache().get("data"))){
            // 初始化评价主题和评价项
            initSelfAss(cerlevelId, stdRankEntry, assessForm, selfCollection);
        }
        // 初始化评估能力信息
        initExamineAss(cerlevelId,stdRankEntry,assessForm,selfCollection);
    }

    private void initSelfAss(long cerlevelId, DynamicObjectCollection stdRankEntry, DynamicObject assessForm, DynamicObjectCollection selfCollection) {
        if (CollectionUtils.isEmpty(selfCollection)) {
            return;
        }
        //放入数据
        Map<String, DynamicObject> itemMap = selfCollection.stream().collect(Collectors.toMap(row -> row.getString("abilityitem.id"), row -> row, (oldValue, newValue) -> newValue));
        // Keyed by abilityitem id, with later duplicates winning through the merge function. The
        // details are cached under itemCacheSelf, reading the item from abilityitem and the level
        // from goallevel.
        this.initCapItemDetailCache(itemMap, stdRankEntry, cerlevelId, assessForm, "Self", "abilityitem", "goallevel",selfCollection);
    }

    /**
     * 初始化评估能力分组及明细缓存
     */
    private void initExamineAss(long cerlevelId,DynamicObjectCollection stdRankEntry,DynamicObject assessForm,DynamicObjectCollection selfCollection) {
        // Groups are derived only when the review entry has rows. The separate distinct list fixes
        // group order by first appearance, which the grouping map does not keep.
        DynamicObjectCollection examCollection = this.getModel().getEntryEntity("appealexamentry");
        if (CollectionUtils.isEmpty(examCollection)) {
            return;
        }
        //获取所有评估的能力素质组信息
        Map<DynamicObject, List<DynamicObject>> rootGroupMap = stdRankEntry.stream().
                filter(qualcap ->qualcap.getLong("gradeid") ==  cerlevelId && qualcap.getBoolean("isexaminerassess")).
                collect(Collectors.groupingBy(row -> row.getDynamicObject("rootgroup")));
        //获取所有评估项的大组信息
        List<DynamicObject> rootGroupList = stdRankEntry.stream().
                filter(qualcap ->qualcap.getLong("gradeid") ==  cerlevelId && qualcap.getBoolean("isexaminerassess")).
                map(row -> row.getDynamicObject("rootgroup")).distinct().collect(Collectors.toList());
        // Entry rows are keyed by item id, with later duplicates winning. Every standard item kept
        // by the filter needs a row here, because its name, number and id are read from that row.
        Map<String, DynamicObject> itemMap = examCollection.stream().collect(Collectors.toMap(row -> row.getString("examabilityitem.id"),
                row -> row, (oldValue, newValue) -> newValue));
        String reviewType = assessForm.getString("reviewtype");
        AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();
        // Each group becomes a map of name, number, id, type and a capItems list of item name,
        // number and id. The list is stored as "data" and read back by showEntryView and
        // showExamineItems.
        List<Map<String, Object>> dataList = rootGroupList.stream().map(rootGroup -> {
            Map<String, Object> rootGroupInfoMap = new HashMap<>(16);
            rootGroupInfoMap.put("topGroupName", rootGroup.getString("name"));
            rootGroupInfoMap.put("topGroupNumber", rootGroup.getString("number"));
            rootGroupInfoMap.put("topGroupId", rootGroup.getString("id"));
            rootGroupInfoMap.put("topGroupType", rootGroup.getString("type"));
            // distinct drops standard rows repeated within a group.
            List<DynamicObject> items = rootGroupMap.get(rootGroup).stream().distinct().collect(Collectors.toList());
            List<Map<String, Object>> itemInfos = items.stream().map(item -> {
                Map<String, Object> itemInfo = new HashMap<>(16);
                String itemId = item.getString("itemid");
                DynamicObject itemDyn = itemMap.get(itemId).getDynamicObject("examabilityitem");
                itemInfo.put("itemName", itemDyn.getString("name"));
                itemInfo.put("itemNumber", itemDyn.getString("number"));
                itemInfo.put("itemId", itemDyn.getString("id"));

                return itemInfo;
            }).collect(Collectors.toList());
            rootGroupInfoMap.put("capItems", itemInfos);

            return rootGroupInfoMap;
        }).collect(Collectors.toList());
        this.getView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));
        // Item details are cached under itemCacheExamine even when the group list is empty.
        this.initCapItemDetailCache(itemMap, stdRankEntry, cerlevelId, assessForm, "Examine", "examabilityitem", "goallevel", selfCollection);
        if(CollectionUtils.isEmpty(dataList)){
            return;
        }
        // Marks the first group's first item as the current selection. Every group has at least
        // one item, because groupingBy only creates keys for rows it has seen.
        String firstItemId = (String) ((Map<String, Object>) ((List<Map<String, Object>>) dataList.get(0).get("capItems")).get(0)).get("itemId");
        String firstRootGroupId = (String) dataList.get(0).get("topGroupId");
        this.getView().getPageCache().put("currItemId", firstItemId);
        this.getView().getPageCache().put("currRootGroupId", firstRootGroupId);
    }

    private Map<String, String> queryLastExamineRes() {
        // Finds this application's review bill handled by the current user and maps each entry's
        // item id to its option. With no such bill the map is empty, so no history text gets
        // formatted. Repeated items in that entry make toMap throw.
        QFilter cerApplyQFilter = new QFilter("cerapply", "=", this.getModel().getDataEntity().getLong("cerapply.id"));
        QFilter handlerQFilter = new QFilter("handler", "=", RequestContext.get().getCurrUserId());
        DynamicObject examBill = EXAMINE_SERVICE.queryOne("examentry,examentry.examabilityitem,examentry.option", new QFilter[]{cerApplyQFilter, handlerQFilter});
        if (examBill == null) {
            return new HashMap<>(16);
        }
        DynamicObjectCollection collection = examBill.getDynamicObjectCollection("examentry");
        return collection.stream().collect(Collectors.toMap(row -> row.getString("examabilityitem.id"), row -> row.getString("option")));
    }

    /**
     * 初始化评估项明细。其中itemMap: key是评估项id，value是对应的分录行
     */
    private void initCapItemDetailCache(Map<String, DynamicObject> itemMap, DynamicObjectCollection stdRankEntry, long cerlevelId,
                                        DynamicObject assessForm, String preKey, String itemField, String levelField,
                                        DynamicObjectCollection selfCollection) {
        String reviewType = assessForm.getString("reviewtype");
        AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();

        //获取所有评估的能力素质组信息
        Set<Long> groupIdSet = new HashSet<>();
        // One pass over all standard rows of this level, not only examiner-assessed ones, builds
        // an item-id map. Through peek, the same pass collects every id in each row's
        // hyphen-separated groupinheritpath: "1-2-3" adds 1, 2 and 3, and empty pieces from a
        // doubled hyphen are skipped. peek runs here because collect consumes every element.
        Map<String, DynamicObject> rootGroupMap = stdRankEntry.stream().
                filter(qualcap ->qualcap.getLong("gradeid") ==  cerlevelId).peek(row -> {
                    String groupChain = row.getString("groupinheritpath");
                    if (HRStringUtils.isNotEmpty(groupChain)) {
                        String[] groupIdArr = groupChain.split("-");
                        for (String groupId : groupIdArr) {
                            if (HRStringUtils.isNotEmpty(groupId)) {
                                groupIdSet.add(Long.parseLong(groupId));
                            }
                        }
                    }
                }).
                collect(Collectors.toMap(row -> row.getString("itemid"), row -> row));
        // All group names are fetched in one call for the collected ids and then looked up by id
        // string.
        DynamicObject[] groupInfo = new HbssApplicationService().queryGroupMsg(groupIdSet);
        Map<String, String> groupIdNameMap = Arrays.stream(groupInfo).collect(Collectors.toMap(row -> row.getString("id"), row -> row.getString("name")));

        //获取评估能力项下拉框选值
        DynamicObjectCollection examEntry = this.getModel().getEntryEntity("appealexamentry");
        Map<String, DynamicObject> examItemMap = examEntry.stream().collect(Collectors.toMap(row -> row.getString("examabilityitem.id"), row -> row));
        Map<String,DynamicObject> selfItemMap = selfCollection.stream().collect(Collectors.toMap(row -> row.getString("abilityitem.id"), row -> row, (oldValue, newValue) -> newValue));
        Map<String, String> lastExamineRes = this.queryLastExamineRes();
        logger.info("CerAppealExamPlugin#initCapItemDetailCache itemMap keySet:{}",itemMap.keySet());
        // Builds one detail map per itemMap entry, keyed by the same id string.
        Map<String, Map<String, Object>> itemsMap = itemMap.entrySet().stream().collect(Collectors.toMap(entry -> String.valueOf((Object) entry.getKey()), entry -> {
            DynamicObject selfEntrySingle = entry.getValue();
            DynamicObject item = selfEntrySingle.getDynamicObject(itemField);
            String itemId = item.getString("id");
            Map<String, Object> itemDetailMap = new HashMap<>(16);
            itemDetailMap.put("itemName", item.getString("name"));
            itemDetailMap.put("itemNumber", item.getString("number"));
            itemDetailMap.put("itemId", item.getString("id"));
            itemDetailMap.put("itemdefinition", item.getString("definition"));
            DynamicObject applyLevelDyn = (DynamicObject) entry.getValue().getDynamicObject(levelField);
            if (applyLevelDyn != null) { //有可能评估项没有选申请等级
                itemDetailMap.put("applyLevel", applyLevelDyn.getString("rankname"));
                itemDetailMap.put("applylevelId", applyLevelDyn.getString("id"));
                itemDetailMap.put("defination", applyLevelDyn.getString("groupsubdefinition"));
            }

            //查询能力项所属能力素质维度
            DynamicObject qualCap = rootGroupMap.get(itemId);
            List<String> groupChainNameList= new ArrayList<>();
            // Rebuilds the dimension path as names joined with "/". A path "1-2" whose groups are
            // named A and B gives "A/B", and an id missing from the lookup contributes the text
            // "null".
            String groupChain = qualCap.getString("groupinheritpath");
            if (HRStringUtils.isNotEmpty(groupChain)) {
                String[] groupIdArr = groupChain.split("-");
                for (String groupId : groupIdArr) {
                    if (HRStringUtils.isNotEmpty(groupId)) {
                        groupChainNameList.add(groupIdNameMap.get(groupId));
                    }
                }
            }
            String longGroupName = String.join("/", groupChainNameList);
            itemDetailMap.put("longgroupname", longGroupName);

            //对评估项的评估结果进行格式化
            String lastExamine = lastExamineRes.get(itemId);
            // 历次评级结果格式展示
            formatSelfTextShow(itemDetailMap, assessForm, lastExamine, "valueText");

            // examValue and examValueText are set only when the review entry already holds a
            // chosen option for this item.
            DynamicObject examEntryRow = examItemMap.get(itemId);
            if (examEntryRow != null) {
                String examRes = examEntryRow.getString("option");
                if (HRStringUtils.isNotEmpty(examRes)) {
                    itemDetailMap.put("examValue", examRes);
                    formatSelfTextShow(itemDetailMap, assessForm, examRes, "examValueText");
                }
            }
            return itemDetailMap;
        }));
        // Stored under "itemCache" plus preKey, so the Self and Examine caches coexist.
        this.getPageCache().put("itemCache" + preKey,SerializationUtils.toJsonString(itemsMap));
    }

    /**
     * 将能力项的值格式化后，放入itemDetailMap中
     */
    private void formatSelfTextShow(Map<String, Object> itemDetailMap, DynamicObject assessForm, String value, String valueTextField) {
        // Empty input leaves valueTextField unset in the map.
        if (HRStringUtils.isEmpty(value)) {
            return;
        }
        logger.info("CerAppealExamPlugin#formatSelfTextShow value:{}", value);
        DynamicObjectCollection formTagCollection = assessForm.getDynamicObjectCollection("entryentity");
        String reviewType = assessForm.getString("reviewtype");
        String valueText = "";
        // Review type "10" treats the value as a 1-based index into the form's tag rows: value "2"
        // yields the second row's scoretag.
        switch (reviewType) {
            case "10":
                valueText = formTagCollection.get(Integer.parseInt(value) - 1).getString("scoretag");
                break;
            case "20": {
                // Type "20" parses the value as a number and rounds it toward negative infinity to
                // the scale named by the form's decimal setting. With scale 1, "3.76" gives "3.7"
                // and "-3.72" gives "-3.8".
                String decimal = AssessFormDecimalScaleEnum.getNameByValue(assessForm.getString("decimal"));
                valueText = new BigDecimal(value).setScale(Integer.parseInt(decimal), RoundingMode.FLOOR).toString();
                break;
            }
            case "30": {
                // Type "30" repeats a star once per point and appends the matching tag: value "3"
                // gives three stars followed by the third row's scoretag. An index outside the tag
                // list leaves the text empty.
                int index = 0;
                if(!StringUtils.isEmpty(value)) {
                    index = Integer.parseInt(value) - 1;
                }
                if(index<formTagCollection.size() && index>=0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < Integer.parseInt(value); i++) {
                        stringBuilder.append("★");//小星星
                    }
                    String s = stringBuilder.toString();
                    valueText = s + formTagCollection.get(index).getString("scoretag");
                }
                break;
            }
            default:
                break;
        }
        // Any other review type stores an empty string.
        itemDetailMap.put(valueTextField, valueText);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Each control event carries its argument as a string: an item id for viewItemDetail and
        // downloadSelfAssFile, and a JSON object for changeCurrentValue.
        String eventName = e.getEventName();
        switch (eventName) {
            case "viewItemDetail":
                FORM_SERVICE.showItemDetail(Long.parseLong(e.getEventArgs()), this.getView());
                break;
            case "downloadSelfAssFile":
                downloadSelfAssFile(e.getEventArgs());
                break;
            case "changeCurrentValue":
                changeCurrentValue(e.getEventArgs());
                break;
            default:
                break;
        }
    }

    private void downloadSelfAssFile(String eventArgs) {
        // Re-queries the self-assessment rows to find the one for the requested item, then opens
        // the attachmentfield upload view at that row. seq is 1-based and the call takes a 0-based
        // row, so seq 3 opens row 2. If no row matches, nothing happens.
        long cerApplyId = this.getModel().getDataEntity().getLong("cerapply.id");
        DynamicObject dynamicObject = EMPSELF_SERVICE.queryById("id,selfassentry,"
                        + "selfassentry.abilityitem,selfassentry.ratingresult,selfassentry.selfsummary,selfassentry.goallevel,"
                        + "selfassentry.selfmaterial,selfassentry.selfassres,selfassentry.selfassresvalue,selfassentry.ranknum,attachmentfield",
                cerApplyId);
        DynamicObjectCollection selfCollection = dynamicObject.getDynamicObjectCollection("selfassentry");
        Integer seq = selfCollection.stream().filter(row -> HRStringUtils.equals(eventArgs, row.getString("abilityitem.id"))).map(row -> row.getInt("seq")).findAny().orElse(null);
        if (seq == null) {
            return;
        }
        IAttachmentEdit attachmentEdit = this.getView().getControl("attachmentfield");
        attachmentEdit.openEntryUploadView(seq - 1, true);
    }

    private void changeCurrentValue(String eventArgs) {
        // Expects JSON with itemId and value. The checked value is written directly onto every
        // entry row for that item, and it becomes null when getValue rejects it.
        Map<String, String> valueMap = (Map<String, String>) SerializationUtils.fromJsonString(eventArgs, Map.class);
        String itemId = MapUtils.getString(valueMap, "itemId");
        String value = MapUtils.getString(valueMap, "value");
        String trueValue = this.getValue(value); 
        // 设置评级结果
        DynamicObjectCollection examEntry = this.getModel().getEntryEntity("appealexamentry");
        examEntry.stream().filter(row -> HRStringUtils.equals(row.getString("examabilityitem.id"), itemId)).forEach(row -> row.set("option", trueValue));

    }

    private String getValue(String value){
        // Returns null for empty input. For review type "20", the text "-" and any number outside
        // the form's inclusive rangelow to rangehigh become null; with a range of 0 to 100, "100"
        // passes and "100.5" is cleared. Other review types return the value unchanged.
        if(HRStringUtils.isEmpty(value)){
            return null;
        }
        String assessFormId = (String) this.getPageCache().get("assessFormId");
        DynamicObject assessForm = AssessFormApplicationService.getInstance().queryOneById("", Long.parseLong(assessFormId));
        String reviewType = assessForm.getString("reviewtype");
        if(HRStringUtils.equals(reviewType,"20")){
            int low=assessForm.getInt("rangelow");
            int high=assessForm.getInt("rangehigh");
            if("-".equals(value)){
                return null;
            }
            BigDecimal newValueBig=new BigDecimal(value);
            if(newValueBig.compareTo(new BigDecimal(low))<0 || newValueBig.compareTo(new BigDecimal(high))>0){
                return null;
            }
        }
        return value;
    }
}
