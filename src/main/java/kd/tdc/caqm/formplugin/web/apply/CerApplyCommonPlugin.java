/*
 * Drives the edit form of a certification application bill. It keeps the application type, plan,
 * standard and level fields consistent, shows, hides, enables and disables the controls that
 * depend on them, and narrows the rows offered by the plan, standard and level lookups. The
 * binding events set the starting control states from the stored status and type. When a change to
 * the type or plan would discard entered material, propertyChanged asks for confirmation and parks
 * the new and old values in the page cache, and confirmCallBack then either clears the dependent
 * fields or writes the old value back without firing change events. Save and submit are cancelled
 * while the selected standard is not its latest version, and successful operations from a
 * configured key set update the plan's application count.
 */
package kd.tdc.caqm.formplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.AdminOrgService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.application.service.RankSchemeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.ApplyTypeEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.domain.database.enums.ScheduleStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.common.constants.apply.ApplyConstants;
import kd.tdc.caqm.common.exception.NoDataException;
import kd.tdc.caqm.common.utils.CommUtils;

public class CerApplyCommonPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Used only in afterDoOperation, to add to the application count of the bill's plan after a
     * successful operation.
     */
    private final ScheduleApplicationService PLAN_SERVICE = (ScheduleApplicationService) ServiceFactory
            .getService(ScheduleApplicationService.class);

    /**
     * Supplies the plan's material rows and writes them into the bill's material entry grid in
     * showMaterialPanel.
     */
    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory
            .getService(ApplyApplicationService.class);

    /**
     * Builds the standard information in the binding and level-change paths and shows the selected
     * plan after binding.
     */
    private final CaqmFormService FORM_SERVICE = (CaqmFormService) ServiceFactory.getService(CaqmFormService.class);

    /**
     * Used by validateStandChange to fetch the record whose sourcevid is compared against the
     * selected standard's id.
     */
    private final QualificationApplicationService QUAL_SERVICE = (QualificationApplicationService) ServiceFactory
            .getService(QualificationApplicationService.class);

    /**
     * Used by addRankQFilter to turn level entry ids into rankindex values.
     */
    private final RankSchemeApplicationService RANK_SERVICE = (RankSchemeApplicationService) ServiceFactory
            .getService(RankSchemeApplicationService.class);

    /**
     * Page-cache key for the accepted plan id. While it is empty, the next plan change counts as a
     * first selection and needs no confirmation; once it holds a value, further plan changes ask
     * first.
     */
    private static final String CHANGE_PLAN = "changePlan";

    /**
     * Page-cache key for the plan id written back to the plan field when the user cancels a plan
     * change.
     */
    private static final String CHANGE_PLAN_OLD = "changePlanOld";

    /**
     * Page-cache key for the application type chosen in a pending change, or the accepted type
     * after confirmation.
     */
    private static final String APPLY_TYPE = "applyType";

    /**
     * Page-cache key for the type written back to the type field when the user cancels a type
     * change.
     */
    private static final String APPLY_TYPE_OLD = "applyTypeOld";

    /**
     * Entry field keys passed to setDataForEntry, which fills them from the maps returned by
     * selectMaterialsData.
     */
    private static final String[] CERSCHEME_FIELD = new String[] {"cermaterial", "materialid", "templatename",
            "templateurl", "ismustupload", "materialdesc"};

    /**
     * Obtained by the same factory call as FORM_SERVICE. It is used only to mark cerstdsorid as
     * unchanged.
     */
    private final CaqmFormService formService = (CaqmFormService) ServiceFactory.getService(CaqmFormService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plan control is null-checked before use. The later lookups are cast and used
        // directly, so those controls must exist in the form layout, or registration throws.
        BasedataEdit plan = (BasedataEdit) this.getView().getControl("cerplan");
        if (!HRObjectUtils.isEmpty(plan)) {
            plan.addBeforeF7SelectListener(this);
        }
        // Each registered control routes its lookup opening to beforeF7Select, which branches on
        // the control key.
        BasedataEdit cerMaterial = (BasedataEdit) this.getView().getControl("cerlevel");
        cerMaterial.addBeforeF7SelectListener(this);
        BasedataEdit cerStand = (BasedataEdit) this.getView().getControl("cerstand");
        cerStand.addBeforeF7SelectListener(this);
        BasedataEdit cerLevel = (BasedataEdit) this.getView().getControl("cerlevel");
        cerLevel.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 校验 任职资格（认证）标准 是否发生变更
        validateStandChange();

        // Only new bills get the first-time enable and visibility setup. Stored bills are handled
        // by the status branch below.
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            setEnableApplyInfo();
            // 申请单来源为任职资格工作流列表，展示申请单信息
            IFormView parentView = getView().getParentView();
            // A bill opened from a parent form whose app id is "wftask" keeps the material grid
            // and the direct-apply and tenure fields visible. Any other origin hides them together
            // with the plan field.
            if (!Objects.isNull(parentView) && "wftask".equals(parentView.getFormShowParameter().getAppId())) {
                getView().setVisible(true, new String[] {"entryentity", "directapply", "limitlowtenure"});
            } else {
                getView().setVisible(false, new String[] {"entryentity", "terminate", "baritemap", "cerplan",
                        "limitexdate", "directapply", "limitlowtenure"});
            }

            // When isempcer is "2" or "3", the material panel is shown and the material entry grid
            // is hidden, overriding the choice just made above.
            String isEmpcer = this.getModel().getDataEntity().getString("isempcer");
            if ("2".equals(isEmpcer) || "3".equals(isEmpcer)) {
                getView().setVisible(true, new String[] {"cermaterialpanel"});
                getView().setVisible(false, new String[] {"entryentity"});
            }
        }
        // A non-empty status means the bill was stored before. Both plan keys are seeded with the
        // stored plan id, so a later plan change asks for confirmation and a cancel can restore
        // this id.
        if (!HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("cerstatus"))) {
            String cerplanId = this.getModel().getDataEntity().getString("cerplan.id");
            getView().getPageCache().put(CHANGE_PLAN, cerplanId);
            getView().getPageCache().put(CHANGE_PLAN_OLD, cerplanId);
            initControlEnable();
            if (!CerStatusEnum.SUBMIT_NO.getNumber()
                    .equals(this.getModel().getDataEntity().getString("cerstatus"))) {
                getView().setEnable(false, new String[] {"cerstand", "cerlevel"});// 非未提交状态，设置标准、级别控件不可编辑
            }

            // If either the standard or the level is missing, the grid and the standard-derived
            // fields stay hidden whatever the status.
            if (HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("cerstand"))|| HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("cerlevel"))) {
                getView().setVisible(false, new String[]{"entryentity", "limitexdate", "directapply", "limitlowtenure"});
            }
            initMaterialPanel();

            // 构建任职资格标准信息
            try {
                // A NoDataException carries the standard name as its message, and that name is
                // inserted into the error notification.
                FORM_SERVICE.buildStandInfo(this.getModel());
            } catch (NoDataException noDataException) {
                String standName = noDataException.getMessage();
                this.getView().showErrorNotification(
                        ResManager.loadKDString("任职资格标准“{0}”数据异常，请重新选择。", "CerApplyPlugin_12",
                                "tdc-caqm-formplugin", new Object[] {standName}));
            }
            // Values written while building the form are marked as not changed by the user.
            this.getModel().setDataChanged(false);
        }

        // An empty or SUBMIT_NO status keeps the material controls editable and hides baritemap.
        // Any other status shows baritemap and locks the attachments, the entry grid and
        // fieldsetpanelap1.
        if (CerStatusEnum.SUBMIT_NO.getNumber().equals(this.getModel().getDataEntity().getString("cerstatus"))
                || HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("cerstatus"))) {
            getView().setVisible(false, new String[] {"baritemap"});
        } else {
            // 提交单据后 申请材料相关信息不可编辑
            getView().setVisible(true, new String[] {"baritemap"});
            getView().setEnable(false, new String[] {"attachmentpanel", "entryentity"});
            getView().setEnable(false, new String[] {"fieldsetpanelap1"});
        }

        // The plan lookup is mandatory only for plan applications. The same rule is reapplied in
        // propertyChanged and on a cancelled type change.
        String applyType = this.getModel().getDataEntity().getString("applytype");
        boolean isPlanApply = ApplyTypeEnum.PLAN_APPLY.getNumber().equals(applyType);
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("cerplan");
        basedataEdit.setMustInput(isPlanApply);
    }


    /**
     * Used for stored bills. An empty type hides the plan and locks the standard. A plan
     * application shows the plan and enables the standard only once a plan is set. A non-plan
     * application enables the standard outright.
     */
    private void initControlEnable() {
        DynamicObject dataEntity = this.getModel().getDataEntity();

        if (HRStringUtils.isEmpty(dataEntity.getString("applytype"))) {
            getView().setVisible(false, new String[]{"cerplan"});
            getView().setEnable(false, new String[]{"cerstand", "cerplan"});
        } else if (ApplyTypeEnum.PLAN_APPLY.getNumber().equals(dataEntity.getString("applytype"))) {
            getView().setVisible(true, new String[]{"cerplan"});
            Boolean cerstandEnable = dataEntity.get("cerplan") == null ? Boolean.FALSE : Boolean.TRUE;
            getView().setEnable(cerstandEnable, new String[]{"cerstand"});
        } else if (ApplyTypeEnum.NOT_PLAN_APPLY.getNumber().equals(dataEntity.getString("applytype"))) {
            getView().setEnable(true, new String[]{"cerstand"});
        }
        // The level is only ever disabled here, when no standard is set. Otherwise its current
        // state is left as is.
        if (dataEntity.get("cerstand") == null) {
            getView().setEnable(Boolean.FALSE, new String[]{"cerlevel"});
        }
    }

    /**
     * Applies the enable rules from the model's current type. An empty type, or a plan application
     * whose plan is missing or has id 0, locks both standard and level and hides the limit fields.
     * Every other case defers to enableCerLevel.
     */
    private void setEnableApplyInfo() {
        String applyType = (String) this.getModel().getValue("applytype");
        if (HRStringUtils.isEmpty(applyType)) {
            Map<String, Boolean> map = new HashMap(2);
            map.put("cerstand", Boolean.FALSE);
            map.put("cerlevel", Boolean.FALSE);
            setStandAndLevelEnableVisible(map, Boolean.FALSE);
        } else {
            // The standard is enabled for any non-empty type. The plan branch below may lock it
            // again when no plan is set.
            getView().setEnable(Boolean.TRUE, new String[]{"cerstand"});
            if (ApplyTypeEnum.PLAN_APPLY.getNumber().equals(applyType)) {
                getView().setVisible(true, new String[]{"cerplan"});
                getView().setEnable(Boolean.TRUE, new String[]{"cerplan"});

                DynamicObject cerPlan = (DynamicObject) this.getModel().getValue("cerplan");
                // A plan whose id is 0 is treated the same as no plan.
                if (!Objects.isNull(cerPlan) && cerPlan.getLong("id") != 0L) {
                    enableCerLevel();
                } else {
                    Map<String, Boolean> map = new HashMap(2);
                    map.put("cerstand", Boolean.FALSE);
                    map.put("cerlevel", Boolean.FALSE);
                    setStandAndLevelEnableVisible(map, Boolean.FALSE);
                }
            } else {
                enableCerLevel();
            }
        }
    }

    /**
     * The level is enabled exactly when a standard with a non-zero id is set. The limit fields are
     * shown only when the level is also set. For example, a standard with id 0 and a set level
     * leaves the level disabled and the fields hidden.
     */
    private void enableCerLevel() {
        boolean isShowStandInfo = false;
        DynamicObject cerStand = (DynamicObject) this.getModel().getValue("cerstand");
        boolean cerStandIsNull = Objects.isNull(cerStand) || cerStand.getLong("id") == 0L;
        if (!cerStandIsNull) {
            DynamicObject cerLevel = (DynamicObject) this.getModel().getValue("cerlevel");
            isShowStandInfo = !Objects.isNull(cerLevel);
        }
        getView().setEnable(!cerStandIsNull, new String[] {"cerlevel"});
        // 选择认证级别后显示标准信息
        getView().setVisible(isShowStandInfo, new String[]{"limitexdate", "directapply", "limitlowtenure"});
    }

    /**
     * The flag ends up true when there is no plan, or when the plan's entryentity is empty. The
     * grid is shown only in the opposite case, a plan with at least one material row.
     */
    private void initMaterialPanel() {
        //通过方案内容来判断是否需要显示信息
        boolean existCerData = true;
        // getDataEntity(true) is used here and in the lookups to read the plan's nested entry
        // collections.
        DynamicObject cerPlanDy = getModel().getDataEntity(true).getDynamicObject("cerplan");
        if (cerPlanDy != null) {
            DynamicObjectCollection cerstandardColl = cerPlanDy.getDynamicObjectCollection("entryentity");
            existCerData = CollectionUtils.isEmpty(cerstandardColl);
        }

        getView().setVisible(!existCerData, new String[] {"entryentity"});
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 显示选中的认证方案信息
        FORM_SERVICE.showCerPlan(this.getModel(), this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change row is read. Both branches below treat the edit as a single-row
        // change.
        ChangeData[] changeSet = e.getChangeSet();
        IPageCache pageCache = this.getView().getPageCache();

        // At this point the model already holds the new type. An empty old value is a first choice
        // and only refreshes the controls. An empty new value is a clear, so the cached types are
        // dropped and the materials wiped. A change between two types parks both values and waits
        // for the user's answer.
        if (HRStringUtils.equals(propertyName, "applytype")) {
            // 标识当前的申请类型，如果选择方案申请需填写，如果选择非方案申请则不显示不填写方案相关内容
            Object value = (Object) this.getModel().getValue("applytype");
            boolean isPlanApply = ApplyTypeEnum.PLAN_APPLY.getNumber().equals(value);
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl("cerplan");
            basedataEdit.setMustInput(isPlanApply);

            // Example: changing from an empty type to the plan type only refreshes the controls.
            // Changing from the plan type to the non-plan type caches the new value under
            // APPLY_TYPE and the old one under APPLY_TYPE_OLD, then asks.
            if (HRObjectUtils.isEmpty(changeSet[0].getOldValue())) {
                setEnableApplyInfo();
            } else if (HRObjectUtils.isEmpty(changeSet[0].getNewValue())) {
                pageCache.remove(APPLY_TYPE);
                pageCache.remove(APPLY_TYPE_OLD);
                showMaterialPanel();
                setEnableApplyInfo();
            } else {
                pageCache.put(APPLY_TYPE, changeSet[0].getNewValue().toString());
                pageCache.put(APPLY_TYPE_OLD, changeSet[0].getOldValue().toString());

                // 弹出确认框
                showConfirmDialog("applytype");
            }
        }

        // The model already holds the new plan here, and CHANGE_PLAN_OLD still holds the previous
        // one, which is restored if the user cancels.
        if (HRStringUtils.equals(propertyName, "cerplan")) {
            boolean personIsNull = HRObjectUtils.isEmpty(getModel().getDataEntity().get("person"));
            boolean applyTypeIsEmpty = HRObjectUtils.isEmpty(getModel().getDataEntity().get("applytype"));

            // Without a person or a type, no plan is treated as accepted, so the cached plan is
            // dropped and no confirmation is asked.
            if (personIsNull || applyTypeIsEmpty) {
                // 申请人和申请类型不存在时，清除缓存
                pageCache.remove(CHANGE_PLAN);
                setEnableApplyInfo();
            } else if (HRStringUtils.isEmpty(pageCache.get(CHANGE_PLAN))) {
                // 人员和申请类型存在，且方案为空时，显示附件表
                showMaterialPanel();

                // 记录初次选中的值
                pageCache.put(CHANGE_PLAN, this.getModel().getDataEntity().getString("cerplan.id"));
                // The first selection is stored under both keys, so the next change asks for
                // confirmation and a cancel returns to this plan.
                pageCache.put(CHANGE_PLAN_OLD, this.getModel().getDataEntity().getString("cerplan.id"));
                setEnableApplyInfo();
            } else {
                // 方案非空则弹出确认框
                showConfirmDialog("cerplan");
            }
        }

        if (HRStringUtils.equals(propertyName, "cerstand")) {
            // 任职资格（认证）标准 变更时，清空级别并根据选中的值是否为空设置级别是否可选
            this.getModel().setValue("cerlevel", null);
            // The value tested here is the plan field. When no plan is set, initMaterialPanel
            // hides the material grid.
            boolean applyTypeIsEmpty = HRObjectUtils.isEmpty(getModel().getDataEntity().get("cerplan"));

            if (applyTypeIsEmpty) {
                // 计划为空时，因标准变化，需重新判断是否显示认证材料信息
                initMaterialPanel();
            }

            // Runs after the level is cleared, so the standard-derived fields end up hidden and
            // the level is enabled only if the new standard is set.
            enableCerLevel();
        }

        // 认证级别变更时，重新构建标准信息
        if (HRStringUtils.equals(propertyName, "cerlevel")) {
            // Rebuilds the standard information for the new level. A standard with bad data is
            // reported the same way as during binding.
            try {
                FORM_SERVICE.buildStandInfo(this.getModel());
            } catch (NoDataException noDataException) {
                String standName = noDataException.getMessage();
                this.getView().showErrorNotification(
                        ResManager.loadKDString("任职资格标准“{0}”数据异常，请重新选择。", "CerApplyPlugin_12",
                                "tdc-caqm-formplugin", new Object[] {standName}));
            }
            // Reapplies level enablement and the visibility of the limit fields for the new level.
            enableCerLevel();
        }
    }

    /**
     * The callback id is the field name, which confirmCallBack uses to pick the "applytype" or
     * "cerplan" branch.
     */
    private void showConfirmDialog(String field) {
        this.getView().showConfirm(
                ResManager.loadKDString("变更申请信息将清空已录入的认证材料等内容，确认继续？", "CerApplyCommonPlugin_1",
                        "tdc-caqm-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(field));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Three ids are handled: "applytype" and "cerplan" from showConfirmDialog, and
        // "cerstdchangeback" from validateStandChange.
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if ("applytype".equals(callBackId)) {
            // 点击确定，变更值
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                IPageCache pageCache = this.getView().getPageCache();
                // The model already holds the new type, so both type keys take it as the accepted
                // value. CHANGE_PLAN is dropped, so the next plan pick counts as a first
                // selection.
                pageCache.put(APPLY_TYPE, getModel().getDataEntity().getString("applytype"));
                pageCache.put(APPLY_TYPE_OLD, this.getModel().getDataEntity().getString("applytype"));
                pageCache.remove(CHANGE_PLAN);
                pageCache.put(CHANGE_PLAN_OLD, getModel().getDataEntity().getString("cerplan.id"));

                // 清空方案
                this.setControlValueNoChange(null, new String[]{"cerplan", "cerstand", "cerlevel", "cerstdsorid"});
                // The plan was just cleared, so showMaterialPanel only wipes the materials and
                // leaves the grid hidden.
                showMaterialPanel();
                Map<String, Boolean> map = new HashMap(2);

                String nowAppLyType = getView().getPageCache().get(APPLY_TYPE);
                // For a plan application, the standard stays locked until a plan is chosen. For a
                // non-plan application, the standard is enabled at once. In both cases the level
                // is locked and the limit fields hidden.
                if (ApplyTypeEnum.PLAN_APPLY.getNumber().equals(nowAppLyType)) {
                    // 方案申请
                    getView().setVisible(true, new String[]{"cerplan"});
                    getView().setEnable(true, new String[]{"cerplan"});

                    map.put("cerstand", Boolean.FALSE);

                    CommUtils.setValueNoChangedEvent(getView(),"cerplan", null);
                } else {
                    // 非方案申请
                    getView().setVisible(false, new String[]{"cerplan"});

                    map.put("cerstand", Boolean.TRUE);
                }

                map.put("cerlevel", Boolean.FALSE);
                setStandAndLevelEnableVisible(map, Boolean.FALSE);

                // When isempcer is "2" or "3", defaultpic is shown, and the self-assessment panel
                // and limitexdate are hidden.
                String isEmpcer = this.getModel().getDataEntity().getString("isempcer");
                if ("2".equals(isEmpcer) || "3".equals(isEmpcer)) {
                    getView().setVisible(true, new String[]{"defaultpic"});
                    getView().setVisible(false, new String[]{"selfassesspanel", "limitexdate"});
                }
            } else {
                // 点击取消，还原值
                this.setControlValueNoChange(getView().getPageCache().get(APPLY_TYPE_OLD), new String[]{"applytype"});

                if (HRObjectUtils.isEmpty(getModel().getDataEntity().get("applytype"))) {
                    getView().getPageCache().remove(APPLY_TYPE);
                }

                // Plan visibility and the mandatory flag follow the restored type, not the type
                // the user tried to pick.
                boolean oldApplyTypeIsPlan = ApplyTypeEnum.PLAN_APPLY.getNumber().equals(getView().getPageCache().get(APPLY_TYPE_OLD));
                getView().setVisible(oldApplyTypeIsPlan, new String[]{"cerplan"});
                BasedataEdit basedataEdit = (BasedataEdit) this.getControl("cerplan");
                basedataEdit.setMustInput(oldApplyTypeIsPlan);

                setEnableApplyInfo();
            }
        }

        if ("cerplan".equals(callBackId)) {
            // 点击确定，变更值，清空相关字段
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Both keys take the newly accepted plan, so the next change asks again and a
                // later cancel returns to this plan.
                String cerplanId = this.getModel().getDataEntity().getString("cerplan.id");
                getView().getPageCache().put(CHANGE_PLAN, cerplanId);
                getView().getPageCache().put(CHANGE_PLAN_OLD, cerplanId);

                // The previous plan's standard and level no longer apply, so they are cleared and
                // the materials are reloaded from the new plan.
                this.setControlValueNoChange(null, new String[]{"cerstand", "cerlevel", "cerstdsorid"});
                showMaterialPanel();
                Map<String, Boolean> map = new HashMap(2);

                // A plan id of null or "0" counts as no plan and keeps the standard locked. Any
                // other id enables it. The level stays locked until a standard is picked.
                if (cerplanId == null || "0".equals(cerplanId)) {
                    map.put("cerstand", Boolean.FALSE);
                } else {
                    map.put("cerstand", Boolean.TRUE);
                }
                map.put("cerlevel", Boolean.FALSE);
                setStandAndLevelEnableVisible(map, Boolean.FALSE);

                String isEmpcer = this.getModel().getDataEntity().getString("isempcer");
                if ("2".equals(isEmpcer) || "3".equals(isEmpcer)) {
                    getView().setVisible(true, new String[]{"defaultpic"});
                    getView().setVisible(false, new String[]{"selfassesspanel", "limitexdate"});
                }
            } else {
                // 点击取消，还原值
                this.setControlValueNoChange(getView().getPageCache().get(CHANGE_PLAN_OLD), new String[]{"cerplan"});
                if (HRObjectUtils.isEmpty(getModel().getDataEntity().get("cerplan"))) {
                    getView().getPageCache().remove(CHANGE_PLAN);
                }
                setEnableApplyInfo();
            }
            // The plan control is shown after either answer.
            getView().setVisible(true, new String[]{"cerplan"});
        }

        // This dialog offers only OK, so the result is not checked. The outdated standard and its
        // dependents are cleared, and enableCerLevel then disables the level and hides the limit
        // fields.
        if ("cerstdchangeback".equals(callBackId)) {
            // 清空相关字段
            this.setControlValueNoChange(null, new String[]{"cerstand", "cerlevel", "cerstdsorid"});
            enableCerLevel();
        }

        // 动态创建的字段不需要标记为已被更改
        formService.setPropertyNotDataChanged(getModel(), new String[]{"cerstdsorid"});
        // Runs for every callback that reaches this method, including ids not handled above.
        getView().setVisible(Boolean.TRUE,new String[]{"cermaterialpanel"});
    }

    /**
     * 设置控件是否可编辑
     */
    private void setStandAndLevelEnableVisible(Map<String, Boolean> map, Boolean b) {
        // Map keys are control keys, and their values are enable flags. The second argument sets
        // the visibility of the three limit fields.
        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            getView().setEnable(entry.getValue(),new String[] {entry.getKey()});
        }
        getView().setVisible(b, new String[]{"limitexdate", "directapply", "limitlowtenure"});
    }

    // 强行改变字段值，不触发数据变更
    private void setControlValueNoChange(Object value, String... controlKeys) {
        // The same value is written to every key, so callers pass null to clear several fields or
        // one key to restore one value.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Writes made between beginInit and endInit are what keep the change events from firing.
        // endInit must run before the view and cache refresh below.
        model.beginInit();
        for (String key : controlKeys) {
            this.getModel().setValue(key, value);
        }
        model.endInit();
        // The view and the model cache are refreshed so the client and later requests see the
        // values written in init mode.
        this.getView().updateView();
        this.getModel().updateCache();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();

        // Only form operations keyed "save" or "submit" are checked here.
        if (source instanceof FormOperate) {
            FormOperate button = (FormOperate)source;
            String operateKey = button.getOperateKey();

            // 单据保存或提交前，判断标准版本是否变更
            if (HRStringUtils.equals(operateKey, "save")
                    || HRStringUtils.equals(operateKey, "submit")) {
                // A standard that is no longer current cancels the operation. The confirmation
                // already shown clears the standard when closed.
                if (validateStandChange()) {
                    args.setCancel(true);
                    return;
                }

                // With no standard, cerstdsorid is reset to 0 before saving and marked as
                // unchanged.
                if (this.getModel().getDataEntity().getDynamicObject("cerstand") == null) {
                    this.getModel().getDataEntity().set("cerstdsorid", 0L);
                    formService.setPropertyNotDataChanged(getModel(), new String[]{"cerstdsorid"});
                }
            }
        }
    }

    @Override public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 方案申请数更新
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // getLong returns 0 when no plan is set. Boxed to Long, that value equals 0L in the check
        // below, so bills without a plan are skipped.
        Object cerPlanId = getModel().getDataEntity().getLong("cerplan.id");
        // All four conditions must hold: the operation key is in updateApplyNumOpKeySet, an
        // operation result exists, a plan is set, and the operation succeeded.
        if (ApplyConstants.updateApplyNumOpKeySet.contains(operateKey) && afterDoOperationEventArgs.getOperationResult()!=null
                && !Objects.equals(cerPlanId, 0L) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {

            // The amount applied to the plan's count comes from defaultApplyNum for the operation
            // key.
            PLAN_SERVICE.updatePlanApplyNum(Lists.newArrayList(cerPlanId),
                PLAN_SERVICE.defaultApplyNum(operateKey));
        }
    }

    /**
     * Returns true only when it has shown the outdated-standard dialog. Plan applications,
     * statuses other than SUBMIT_NO, a missing standard, and a missing lookup record all return
     * false.
     */
    private boolean validateStandChange() {
        String applyType = getModel().getDataEntity().getString("applytype");
        if (ApplyTypeEnum.PLAN_APPLY.getNumber().equals(applyType)) {
            // 方案申请时不校验
            return false;
        }
        String cerStatus = getModel().getDataEntity().getString("cerstatus");
        if (CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)) {
            // 未提交的申请单才校验
            DynamicObject standObj = this.getModel().getDataEntity().getDynamicObject("cerstand");
            if (standObj == null) {
                return false;
            }
            Long standId = standObj.getLong("id");
            Long boid = standObj.getLong("boid");
            // The record fetched for the standard's boid supplies sourcevid, which is compared
            // against the selected standard's id.
            DynamicObject lastStandObj = QUAL_SERVICE.queryById("sourcevid", boid);
            if (lastStandObj == null) {
                return false;
            }
            Long lastSourcevid = lastStandObj.getLong("sourcevid");
            // Example: a selected standard with id 101 whose boid record has sourcevid 205
            // differs, so the dialog is shown and true is returned. Equal ids return false.
            if (!standId.equals(lastSourcevid)) {
                String content = ResManager
                        .loadKDString("检测到“任职资格（认证）标准”版本发生变更，变更内容将被清除，请在内容清除后重新选择。",
                                "CerApplyCommonPlugin_2",  "tdc-caqm-formplugin", new Object[0]);
                this.getView().showConfirm(content, MessageBoxOptions.OK, new ConfirmCallBackListener("cerstdchangeback"));
                // 弹框提示，确认后清空标准相关字段
                return true;
            }

        }
        return false;
    }

    /**
     * The order matters: the grid is hidden and every material is removed first, meaning panel
     * data, the stored attachments of this caqm_cerapplybill record, and the entry rows. Only
     * then, if the current plan has material rows, is the grid shown and refilled from the plan.
     */
    private void showMaterialPanel() {
        // 重置材料相关字段为空
        getView().setVisible(Boolean.FALSE, new String[] {"entryentity"});
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanel");
        attachmentPanel.bindData(new ArrayList());
        AttachmentServiceHelper.remove("caqm_cerapplybill", getModel().getDataEntity().getPkValue());
        List<Map<String, Object>> attachList = attachmentPanel.getAttachmentData();
        if (!CollectionUtils.isEmpty(attachList)) {
            // Any attachment entries still reported by the panel after rebinding are removed one
            // by one.
            attachList.forEach(attachmentPanel::remove);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getView().getModel();
        // The entry rows are deleted and the cache updated before the refill, so the plan's rows
        // do not mix with old ones.
        model.deleteEntryData("entryentity");
        getModel().updateCache();

        //通过方案内容来判断是否需要显示信息
        DynamicObject cerPlanDy = getModel().getDataEntity(true).getDynamicObject("cerplan");
        if (cerPlanDy != null && HRCollUtil.isNotEmpty(cerPlanDy.getDynamicObjectCollection("entryentity"))) {
            getView().setVisible(Boolean.TRUE, new String[] {"entryentity"});
            List<Map<String, Object>> mapList = APPLY_SERVICE.selectMaterialsData(cerPlanDy);
            // 将方案带出的数据填充到申请单申请材料分录中
            APPLY_SERVICE.setDataForEntry(this.getView(), "entryentity", CERSCHEME_FIELD, mapList);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (beforeF7SelectEvent.getSource() instanceof BasedataEdit) {
            BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
            //过滤出已开始且适用于当前组织的认证计划
            if (HRStringUtils.equals(source.getKey(), "cerplan")) {
                // Offered plans must have the started status and match the organization condition
                // built below.
                QFilter statusQFilter =
                    new QFilter("scdustatus", "=",
                        ScheduleStatusEnum.HAS_START.getCode());

                // The organization comes from the bill's record field. Its id is 0 when the field
                // is absent.
                long affOrgId =
                    getModel().getDataEntity().getLong("record.affiliateadminorg.id");
                QFilter rangeQFilter =
                    new QFilter(
                        "adminorgentry.adminorgvid.id",
                        "=", affOrgId);
                // Ancestor org ids come from the org's long number. An empty list results when no
                // structure info is found.
                List<Long> orgParentIds = getOrgParentOrgNumbers(affOrgId);

                QFilter parentQFilter =
                    new QFilter(
                        "adminorgentry.adminorgvid.id",
                        "in", orgParentIds)
                        .and(new QFilter("adminorgentry.adminorgisincludesub", "=", "1"));
                QFilter oldQFilter =
                    new QFilter("adminorgentry.adminorgvid.id", "is null", null);
                // A plan qualifies when its org entry is the bill's organization itself, or one of
                // the listed orgs whose includesub flag is "1", or when it has no org entry at
                // all.
                beforeF7SelectEvent.addCustomQFilter(statusQFilter
                    .and(rangeQFilter.or(parentQFilter).or(oldQFilter)));
            }

            //认证方案-过滤出方案中内容配置的标准
            if (HRStringUtils.equals(source.getKey(), "cerstand")) {
                // With a plan, only standards listed in its standentryentity are offered. Without
                // a plan, the standard lookup is not narrowed here.
                DynamicObject planObj = getModel().getDataEntity(true).getDynamicObject("cerplan");
                if (planObj != null) {
                    ListShowParameter formShowParameter =
                        (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    formShowParameter.setCustomParam("source", "CerApplyCommonPlugin#beforeF7Select");
                    DynamicObjectCollection standCollObj = planObj.getDynamicObjectCollection("standentryentity");
                    List<Long> standIds = standCollObj.stream().map(v -> v.getDynamicObject("stand").getLong("id")).collect(Collectors.toList());

                    QFilter standIdsQFilter = new QFilter("id", "in", standIds);
                    beforeF7SelectEvent.addCustomQFilter(standIdsQFilter);
                    beforeF7SelectEvent.setFormShowParameter(formShowParameter);
                }
            }

            //认证级别-过滤出标准在认证方案中对应的级别范围
            if (HRStringUtils.equals(source.getKey(), "cerlevel")) {

                // The level lookup does not open at all until a standard is selected.
                DynamicObject standObj = getModel().getDataEntity().getDynamicObject("cerstand");
                if (standObj == null) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                DynamicObject planObj = getModel().getDataEntity(true).getDynamicObject("cerplan");
                if (planObj != null) {
                    DynamicObjectCollection standCollObj = planObj.getDynamicObjectCollection("standentryentity");
                    // Each plan row is keyed by its standard id. Two rows for the same standard
                    // would make toMap throw an IllegalStateException.
                    Map<Long, DynamicObject> rowEntryMap = standCollObj.stream().collect(Collectors.toMap(k -> k.getDynamicObject("stand").getLong("id"),v -> v));
                    Long standId = standObj.getLong("id");
                    DynamicObject oneEntryObj = rowEntryMap.get(standId);
                    // A standard that is not listed in the plan gets no rank-range filter, only
                    // the rank-scheme filter below.
                    if (oneEntryObj != null) {
                        Long lowLevelId = oneEntryObj.getDynamicObject("loweststandlevel").getLong("id");
                        Long highLevelId = oneEntryObj.getDynamicObject("higheststandlevel").getLong("id");
                        addRankQFilter(beforeF7SelectEvent,lowLevelId,highLevelId);
                    }
                } else {
                    // 没有计划就用标准的默认范围即可
                    Long lowLevelId = 0L;
                    if (standObj.getDynamicObject("lowestrankcombo") != null) {
                        lowLevelId = standObj.getDynamicObject("lowestrankcombo").getLong("id");
                    }
                    Long highLevelId = 0L;
                    if (standObj.getDynamicObject("highstrankcombo") != null) {
                        highLevelId = standObj.getDynamicObject("highstrankcombo").getLong("id");
                    }
                    addRankQFilter(beforeF7SelectEvent,lowLevelId,highLevelId);

                }

                // 级别限定只能选择所属体系的级别
                DynamicObject rankObj = standObj.getDynamicObject("rankscheme");
                Long randkId = 0L;
                if (rankObj != null) {
                    randkId = rankObj.getLong("id");
                }
                QFilter standIdsQFilter = new QFilter("baseid", "=", randkId);
                beforeF7SelectEvent.addCustomQFilter(standIdsQFilter);
            }
        }
    }

    private List<Long> getOrgParentOrgNumbers(long orgId) {
        // Structure info comes back keyed by the org id as a string. A missing result or entry
        // gives an empty list, which leaves the ancestor condition with an empty "in" list.
        Map<String, Map<String, Object>> res =
            AdminOrgService.getInstance().getAdminOrgStructInfoByIds(Collections.singletonList(orgId));
        if (CollectionUtils.isEmpty(res)) {
            return Collections.emptyList();
        }
        Map<String, Object> orgInfoMap = res.get(String.valueOf(orgId));
        if (CollectionUtils.isEmpty(orgInfoMap)) {
            return Collections.emptyList();
        }
        String longNumber = (String) orgInfoMap.get("longnumber");
        // The long number is split on "!". Each segment is one org number, so "10!1001!100101"
        // yields three numbers, and the ids of the orgs found for them are returned.
        String[] orgStructNumbers = longNumber.split("!");
        DynamicObject[] orgs = AdminOrgService.getInstance().getAdminOrgInfos(Arrays.asList(orgStructNumbers));
        // The string round trip returns the same long value as getLong.
        return Arrays.stream(orgs).map(row -> Long.parseLong(String.valueOf(row.getLong("id"))))
            .collect(Collectors.toList());
    }

    /**
     * Both bounds must resolve to a rankindex before any filter is added. If either lookup returns
     * null, the method returns and the lookup stays unranged. Example: low index 3 and high 7
     * offer levels with rankindex 3 through 7.
     */
    private void addRankQFilter(BeforeF7SelectEvent beforeF7SelectEvent,Long lowLevelId,Long highLevelId) {
        DynamicObject lowObj = RANK_SERVICE.queryEntryByEntryId("rankindex", lowLevelId);
        if (lowObj == null) {
            return;
        }
        Integer lowRankIndex = lowObj.getInt("rankindex");
        QFilter lowQFilter = new QFilter("rankindex", ">=", lowRankIndex);

        DynamicObject highObj = RANK_SERVICE.queryEntryByEntryId("rankindex", highLevelId);
        if (highObj == null) {
            return;
        }
        Integer highRankIndex = highObj.getInt("rankindex");
        QFilter highQFilter = new QFilter("rankindex", "<=", highRankIndex);

        beforeF7SelectEvent.addCustomQFilter(lowQFilter);
        beforeF7SelectEvent.addCustomQFilter(highQFilter);

        ListShowParameter formShowParameter =
            (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        // The offered levels are listed in ascending rankindex, from the lowest bound upward.
        listFilterParameter.setOrderBy("rankindex asc");
    }

}
