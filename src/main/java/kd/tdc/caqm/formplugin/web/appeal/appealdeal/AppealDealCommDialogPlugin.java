/*
 * Lets a handler arrange up to ten people to communicate with an appellant. Before binding, it
 * fills a direct-superior card and an organization-charger card from the custom parameters and
 * keeps each leader's person value in the page cache. The mulperson multi-select feeds the entry
 * grid through the F7 callback. The add-person area is shown or hidden by counting three groups
 * against ten: communications already recorded for the parent appeal, cached leaders, and newly
 * chosen people. On OK the parent appeal's deal status, the limit and duplicate handlers are
 * checked, and after success the chosen person ids are returned to the parent.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealdeal;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealDealStatusEnum;
import kd.tdc.caqm.bussiness.utils.CommonUtils;

/**
 * 申诉处理-沟通安排界面
 *
 */
public class AppealDealCommDialogPlugin extends HRDataBaseEdit implements AfterF7SelectListener {

    private static final Log logger = LogFactory.getLog(AppealDealCommDialogPlugin.class);
    private static final String LABEL_TIPS = "tips";
    private static final String ADD_PERSON_FLEX = "addpersonlapflex";
    /**
     * Services come from ServiceFactory for each plugin instance, and the deal and communication
     * services are always queried with the id taken from the parent view's model.
     */
    private final AppealDealApplicationService DEAL_SERVICE = ServiceFactory.getService(AppealDealApplicationService.class);
    private final AppealCommApplicationService APPEALCOMM_SERVICE = ServiceFactory.getService(AppealCommApplicationService.class);
    private final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);


    /**
     * Control keys: the add vector opens the mulperson F7, and the two delete vectors remove the
     * superior or charger card.
     */
    private static final String ADDPERSON = "addperson";
    private static final String MULPERSON = "mulperson";
    private static final String DELETESUP = "deletesup";
    private static final String DELETECHARGER = "deletecharger";

    /**
     * Model fields for the two leaders; the page cache entries under the same keys are what
     * calcPersons counts and what OK returns.
     */
    private static final String FIELD_SUPPERON = "supperson";
    private static final String FIELD_CHAPERON = "chargeperson";

    /**
     * Panels of the charger and superior cards, hidden when a leader is absent or deleted.
     */
    private static final String FLEX_CHARGER = "orgchargerinfoflex";
    private static final String FLEX_SUP = "supchargerinfoflex";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = (Button) this.getView().getControl("btnok");
        btn.addClickListener(this);
        // Each vector and the mulperson field must be registered here, or click and afterF7Select
        // never fire for them.
        Vector vector = (Vector) this.getView().getControl(ADDPERSON);
        vector.addClickListener(this);
        Vector delteSup = (Vector) this.getView().getControl(DELETESUP);
        delteSup.addClickListener(this);
        Vector deleteDir = (Vector) this.getView().getControl(DELETECHARGER);
        deleteDir.addClickListener(this);
        BasedataEdit cerMaterial = this.getView().getControl(MULPERSON);
        cerMaterial.addAfterF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String name = customParams.get("appealer") == null ? null : String.valueOf(customParams.get("appealer"));
        // The casts assume each parameter, when present, is a list of maps with keys such as
        // headsculpture, name, number and person, and only the first element of each list is used.
        List<Map<String, Object>> orgChargerList = (List<Map<String, Object>>) customParams.get("orgCharger");
        List<Map<String, Object>> supList = (List<Map<String, Object>>) customParams.get("sup");
        List<Map<String, Object>> commHandlerList = (List<Map<String, Object>>) customParams.get("commHandler");
        logger.info("appeal deal charger dialog ============== " + orgChargerList);
        logger.info("appeal deal supdiect dialog ============== " + supList);

        if (!CollectionUtils.isEmpty(supList)) {
            Image image1 = this.getControl("supimg");
            image1.setUrl(HRImageUrlUtil.getImageFullUrl(String.valueOf(supList.get(0).get("headsculpture"))));
            CommonUtils.setLableVal(this.getView(), "supname", String.valueOf(supList.get(0).get("name")));
            CommonUtils.setLableVal(this.getView(), "subnum", String.valueOf(supList.get(0).get("number")));
            // 设置字段值
            this.getModel().setValue(FIELD_SUPPERON, supList.get(0).get("person"));
            // The cache holds the person as a string: calcPersons counts any non-null entry as one
            // arranged leader, and OK parses it back with Long.valueOf.
            this.getPageCache().put(FIELD_SUPPERON, String.valueOf(supList.get(0).get("person")));
        } else {
            // 不显示
            this.getView().setVisible(false, FLEX_SUP);
        }
        if (!CollectionUtils.isEmpty(orgChargerList)) {
            Image image1 = this.getControl("orgchargerimg");
            image1.setUrl(HRImageUrlUtil.getImageFullUrl(String.valueOf(orgChargerList.get(0).get("headsculpture"))));
            CommonUtils.setLableVal(this.getView(), "chargername", String.valueOf(orgChargerList.get(0).get("name")));
            CommonUtils.setLableVal(this.getView(), "chargernum", String.valueOf(orgChargerList.get(0).get("number")));
            // 设置字段值
            this.getModel().setValue(FIELD_CHAPERON, orgChargerList.get(0).get("person"));
            this.getPageCache().put(FIELD_CHAPERON, String.valueOf(orgChargerList.get(0).get("person")));
        } else {
            // 不显示
            this.getView().setVisible(false, FLEX_CHARGER);
        }
        // The whole leader panel is hidden only when both lists are null or empty.
        if (CollectionUtils.isEmpty(orgChargerList) && CollectionUtils.isEmpty(supList)) {
            this.getView().setVisible(Boolean.FALSE, "leadershowpanel");
        }

        // Returning on an empty appealer also skips the add-area check below, so that area keeps
        // its designed visibility.
        if (HRStringUtils.isEmpty(name)) {
            return;
        }
        // 设置提示语
        this.showTips(name);

        // Ten or more handlers passed in hide the add area at once; otherwise setAddLapView
        // decides from the grid's row count.
        if (!CollectionUtils.isEmpty(commHandlerList) && commHandlerList.size() >= 10) {
            // 设置不显示新增按钮
            this.getView().setVisible(false, ADD_PERSON_FLEX);
            return;
        }
        setAddLapView();

    }

    /**
     * Shows the add area unless the entry grid already holds ten or more rows; cached leaders and
     * recorded communications are not counted here.
     */
    private void setAddLapView() {
        DynamicObjectCollection personColl = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(personColl) && personColl.size() >= 10) {
            // 设置不显示新增按钮
            this.getView().setVisible(false, ADD_PERSON_FLEX);
        } else {
            // 显示新增按钮
            this.getView().setVisible(true, ADD_PERSON_FLEX);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Before the F7 opens, mulperson is rebuilt from the grid rows, so the picker starts with
        // the people already listed, including after a row was deleted.
        if (ADDPERSON.equals(control.getKey())) {
            // 先更新人员
            this.updateEntryMaterials();
            BasedataEdit employee = this.getView().getControl(MULPERSON);
            // 打开F7
            employee.click();
        }
        // Deleting a card clears the model field, hides the card and drops its cache entry, so
        // calcPersons falls by one and the add area is recounted.
        if (DELETESUP.equals(control.getKey())) {
            this.getModel().setValue(FIELD_SUPPERON, null);
            this.getView().setVisible(false, FLEX_SUP);
            this.getPageCache().remove(FIELD_SUPPERON);
            setAddPersonFlexVisible();
        }
        if (DELETECHARGER.equals(control.getKey())) {
            this.getModel().setValue(FIELD_CHAPERON, null);
            this.getView().setVisible(false, FLEX_CHARGER);
            this.getPageCache().remove(FIELD_CHAPERON);
            setAddPersonFlexVisible();
        }
    }


    /**
     * Copies person.id of every grid row into mulperson as an Object array, or sets it to null
     * when the grid has no rows.
     */
    private void updateEntryMaterials() {
        DynamicObjectCollection matchItemEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Long> list = matchItemEntry.stream().map(item -> item.getLong("person.id")).collect(Collectors.toList());
        if (list.size() > 0) {
            this.getModel().setValue(MULPERSON, list.toArray(new Object[list.size()]));
        } else {
            this.getModel().setValue(MULPERSON, null);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Only the mulperson F7 is handled. Each selected entry's fbasedataid gives the id stored
        // as person and its person.id stored as personbak.
        if (afterF7SelectEvent.getSource() instanceof BasedataEdit) {
            BasedataEdit source = (BasedataEdit) afterF7SelectEvent.getSource();
            if (MULPERSON.equals(source.getKey())) {
                // 选择人员
                List<Map<String, Object>> mapList = new ArrayList<>(16);
                DynamicObjectCollection personColl = this.getModel().getDataEntity().getDynamicObjectCollection("mulperson");
                for (DynamicObject person : personColl) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("person", person.getDynamicObject("fbasedataid").get("id"));
                    map.put("personbak", person.getDynamicObject("fbasedataid").get("person.id"));
                    mapList.add(map);
                }

                // Every communication already recorded for the parent appeal counts toward the
                // limit, so the parent view's model must carry the appeal id.
                DynamicObject[] commArrays = this.APPEALCOMM_SERVICE.queryCommByAppealId(new String("id,handler,commstatus,employee"), this.getView().getParentView().getModel().getDataEntity().getLong("id"));
                int hasHandler = 0;
                if (!ArrayUtils.isEmpty(commArrays)) {
                    hasHandler = commArrays.length;
                }
                // The total across recorded communications, cached leaders and the new selection
                // is limited to 10. For example, with 3 recorded, 2 leaders and 7 picked,
                // 3+2+7=12, so only the first 10-3-2=5 picks are kept and the add button is
                // hidden; with 9 recorded and 2 leaders none is kept, and OK names the recorded.
                if (!CollectionUtils.isEmpty(mapList) && mapList.size() + this.calcPersons() + hasHandler >= 10) {
                    mapList = mapList.subList(0, Math.max(0, 10 - hasHandler - this.calcPersons()));
                    this.getView().setVisible(false, ADD_PERSON_FLEX);
                } else {
                    // 显示新增按钮
                    this.getView().setVisible(true, ADD_PERSON_FLEX);
                }
                // The possibly trimmed selection is written to the grid's person and personbak
                // columns.
                CommonUtils.setDataForEntry(this.getView(), "entryentity", new String[]{"person", "personbak"}, mapList);
            }
        }
    }

    /**
     * Recounts the add-area visibility after a leader card is deleted, from recorded
     * communications, remaining cached leaders and the size of the mulperson selection. For
     * example, 4 recorded, 1 leader and 5 selected make 10, so the area stays hidden, while 4
     * selected make 9 and show it.
     */
    private void setAddPersonFlexVisible() {
        DynamicObject[] commArrays = this.APPEALCOMM_SERVICE.queryCommByAppealId(new String("id,handler,commstatus,employee"), this.getView().getParentView().getModel().getDataEntity().getLong("id"));
        int hasHandler = 0;
        if (!ArrayUtils.isEmpty(commArrays)) {
            hasHandler = commArrays.length;
        }
        // 判断上面的新增数量
        DynamicObjectCollection personColl = this.getModel().getDataEntity().getDynamicObjectCollection("mulperson");
        int otherNum = 0;
        if (HRCollUtil.isNotEmpty(personColl)) {
            otherNum = personColl.size();
        }
        if (this.calcPersons() + hasHandler + otherNum >= 10) {
            // 设置不显示新增按钮
            this.getView().setVisible(false, ADD_PERSON_FLEX);
        } else {
            // 显示新增按钮
            this.getView().setVisible(true, ADD_PERSON_FLEX);
        }
    }

    /**
     * Returns 0 to 2, one for each leader entry still in the page cache; beforeBindData adds the
     * entries and the delete clicks remove them.
     */
    private int calcPersons() {
        int count = 0;
        if (getPageCache().get(FIELD_CHAPERON) != null) {
            count++;
        }
        if (getPageCache().get(FIELD_SUPPERON) != null) {
            count++;
        }
        return count;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate button = (FormOperate) source;
            String operateKey = button.getOperateKey();
            // Checks run in order, and each failure shows a tip and cancels: the appeal must be in
            // the SUBMIT_NO deal status, the total must stay within ten, someone must be arranged,
            // and no chosen person may already be a recorded handler.
            if ("btnok".equals(operateKey)) {

                DynamicObject dynamicObject = DEAL_SERVICE.queryAppealById(new String("id, dealstatus"), this.getView().getParentView().getModel().getDataEntity().getLong("id"));
                if (!AppealDealStatusEnum.SUBMIT_NO.getNumber().equals(dynamicObject.getString("dealstatus"))) {
                    // 状态不正确
                    this.getView().showTipNotification(ResManager.loadKDString("仅可在申诉单据为“待受理”时进行沟通安排。", "AppealDealCommDialogPlugin_1", "tdc-caqm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 先判断已经安排了沟通人
                DynamicObject[] commArrays = this.APPEALCOMM_SERVICE.queryCommByAppealId(new String("id,handler,commstatus,employee"), this.getView().getParentView().getModel().getDataEntity().getLong("id"));
                // When the parent appeal has no recorded communication yet, the checks below are
                // not run and the operation proceeds, unless nobody at all is arranged.
                if (ArrayUtils.isEmpty(commArrays) && this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("entryentity").size() + this.calcPersons() > 0) {
                    return;
                }
                int hasSetSize = commArrays.length;
                int nowSetSize = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();
                // The limit is a strict greater-than here. With 3 recorded and 2 leaders, 5 rows
                // make 10 and pass, while 6 rows make 11 and cancel; the tip reports only the
                // recorded count.
                if (hasSetSize + nowSetSize + this.calcPersons() > 10) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前已安排 {0} 人，最多可安排10人进行沟通。", "AppealDealCommDialogPlugin_2", "tdc-caqm-formplugin", new Object[]{hasSetSize}));
                    args.setCancel(true);
                    return;
                }

                // Leaders are not added here. With no recorded communication, any leader or row
                // has already returned above, so a zero sum here means the grid and both leader
                // caches are empty.
                if (hasSetSize + this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size() == 0) {
                    // 提示
                    this.getView().showTipNotification(ResManager.loadKDString("请添加至少一位沟通人员。", "AppealDealCommDialogPlugin_3", "tdc-caqm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 判断已安排人员中，是否存在当前选择的相同沟通人员
                List<Long> idList = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream()
                        .map(person -> person.getLong("personbak.id")).collect(Collectors.toList());
                if (!HRStringUtils.isEmpty(this.getPageCache().get(FIELD_CHAPERON))) {
                    idList.add(Long.valueOf(this.getPageCache().get(FIELD_CHAPERON)));
                    logger.info("charger id ====== " + this.getPageCache().get(FIELD_CHAPERON));
                }
                if (!HRStringUtils.isEmpty(this.getPageCache().get(FIELD_SUPPERON))) {
                    idList.add(Long.valueOf(this.getPageCache().get(FIELD_SUPPERON)));
                    logger.info("superdir id ====== " + this.getPageCache().get(FIELD_SUPPERON));
                }
                Map<String, List<Long>> idMaps = new HashMap<>(8);
                idMaps.put("person", idList);
                // Person ids are turned into user ids so that they can be compared with each
                // recorded communication's handler.id. An empty result lets the operation go on
                // without the duplicate check.
                List<Long> users = HRPI_SERVICE.getUserIdByPersonInfo(idMaps);
                if (CollectionUtils.isEmpty(users)) {
                    logger.info("appeal comm handler id ====== " + users);
                    return;
                }
                List<String> nameList = new ArrayList<>(16);
                // Every recorded handler whose id is among the users is collected by name, and any
                // match cancels OK with the names joined by commas.
                Arrays.stream(commArrays).forEach(dyComm -> {
                    if (users.contains(dyComm.get("handler.id"))) {
                        // 存在了
                        nameList.add(String.valueOf(dyComm.get("handler.name")));
                    }
                });

                if (!CollectionUtils.isEmpty(nameList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("已安排“{0}”做沟通，请添加其他沟通人员。", "AppealDealCommDialogPlugin_4", "tdc-caqm-formplugin", new Object[]{nameList.stream().collect(Collectors.joining(","))}));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After a grid row is deleted, the add area is re-evaluated from the row count, and
        // mulperson is resynced so that the next F7 opens without the removed person.
        if ("deleteentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.setAddLapView();
            this.updateEntryMaterials();
        }
        // The returned personids list holds the grid rows' personbak ids first and then the cached
        // charger and superior ids, all as strings, next to isClose=true.
        if ("btnok".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 收集沟通人员id并返回父页面
            List<String> idList = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream()
                    .map(person -> person.getString("personbak.id")).collect(Collectors.toList());
            if (!HRStringUtils.isEmpty(this.getPageCache().get(FIELD_CHAPERON))) {
                idList.add(this.getPageCache().get(FIELD_CHAPERON));
            }
            if (!HRStringUtils.isEmpty(this.getPageCache().get(FIELD_SUPPERON))) {
                idList.add(this.getPageCache().get(FIELD_SUPPERON));
            }
            Map<String, Object> returnMap = Maps.newHashMap();
            returnMap.put("isClose", Boolean.TRUE);
            logger.info("AppealDealCommDialogPlugin handler id" + idList);
            returnMap.put("personids", idList);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    /**
     * Formats the localized instruction with the appealer's name and the limit of ten, and puts it
     * in the tips label.
     */
    private void showTips(String name) {
        String tips = ResManager.loadKDString("请选择与{0}沟通的人员（最多10人）。", "AppealDealCommDialogPlugin_0", "tdc-caqm-formplugin", new Object[]{name});
        CommonUtils.setLableVal(this.getView(), LABEL_TIPS, tips);
    }
}
