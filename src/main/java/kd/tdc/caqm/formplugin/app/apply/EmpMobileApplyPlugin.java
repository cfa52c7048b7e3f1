/*
 * Mobile employee-side certificate application form. In beforeBindData it first fills the
 * applicant's person and job data from the logged-in user, then decides whether the certificate
 * plan field and the attachment or material panel are shown, then picks the page to show.
 * propertyChanged then keeps the plan field tied to cerstand and cerlevel. Changing the plan
 * clears the entry rows and rebuilds them from the plan's material list. The model fields
 * cerstand, cerlevel, cerplan and the entry "entryentity" are the state these methods share.
 */
package kd.tdc.caqm.formplugin.app.apply;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.TalentService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.ActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.utils.CommonUtils;

/**
 * 员工端申请
 */
public class EmpMobileApplyPlugin extends AbstractMobFormPlugin {
    /**
     * Logs an info line when the current user has no person data or no talent record; the form
     * then stays unfilled.
     */
    private static final Log logger = LogFactory.getLog(EmpMobileApplyPlugin.class);
    /**
     * The three services are taken from ServiceFactory once per plugin instance and used by the
     * methods below.
     */
    private final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);
    private final TalentService TALENT_SERVICE = ServiceFactory.getService(TalentService.class);
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);

    /**
     * Field keys handed to setDataForEntry; each row map built in showMaterialPanel uses the same
     * single key "cermaterial".
     */
    private static final String[] CERSCHEME_FIELD = {"cermaterial"};
    private static final String ADMIN_ORG = "adminorg";
    private static final String POSITION = "position";
    private static final String HEAD_SCULPTURE = "headsculpture";

    /**
     * Person info is filled first, then plan and panel visibility is set from the bound entity,
     * then the record, audit or exam page is chosen, all before the first render.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 构造个人信息
        constructPersonInfo();
        // 构造证书方案字段控制
        showCerPlan();
        // 动态显示对应界面
        dynamicShowPanel();
    }

    /**
     * Only delegates; all setup happens in beforeBindData.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 证书标准、等级都已填写时显示证书方案
        String changeName = e.getProperty().getName();
        // The plan field appears only after the change leaves both cerstand and cerlevel filled.
        // For example, with cerstand already set, choosing a cerlevel shows it, while clearing
        // either one falls to the branch below.
        if ((HRStringUtils.equals(changeName, "cerstand") || HRStringUtils.equals(changeName, "cerlevel"))
                && getModel().getDataEntity(true).getDynamicObject("cerstand") != null &&
                getModel().getDataEntity(true).getDynamicObject("cerlevel") != null) {
            getView().setVisible(Boolean.TRUE, "cerplan");
        } else if (HRStringUtils.equals(changeName, "cerstand") || HRStringUtils.equals(changeName, "cerlevel")) {
            // A plan picked for the earlier standard and level pair is dropped, and its panels are
            // hidden, so no stale plan stays on the bill.
            getModel().setValue("cerplan", null);
            getView().setVisible(Boolean.FALSE, "cerplan", "attachmentpanel", "cermaterialpanel");
        }

        // Any plan change first discards the existing entry rows, so materials from a previous
        // plan are not mixed with the new plan's rows.
        if (HRStringUtils.equals(changeName, "cerplan")) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            showMaterialPanel();
        }
    }

    /**
     * With no plan, the entry is emptied and the attachment panel is shown. With a plan that lists
     * materials, stored attachments are removed, the material panel replaces the attachment panel,
     * and one entry row is filled per material. A plan with an empty material list leaves the
     * attachment panel visible.
     */
    private void showMaterialPanel() {
        DynamicObject cerPlanDy = getModel().getDataEntity(true).getDynamicObject("cerplan");
        getView().setVisible(Boolean.FALSE, "attachmentpanel","cermaterialpanel");
        getView().setVisible(Boolean.TRUE, "attachmentpanel");
        if (null == cerPlanDy) {//选择证书方案为空时
            DynamicObjectCollection dynamicObjects = getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            dynamicObjects.removeAll(dynamicObjects);
            // The rows were removed from the collection directly, so the model cache is refreshed
            // to match the emptied entry.
            getModel().updateCache();
            getView().setVisible(Boolean.TRUE, "attachmentpanel");
            getView().setVisible(Boolean.FALSE, "cermaterialpanel");
        }else{
            if (!CollectionUtils.isEmpty(cerPlanDy.getDynamicObjectCollection("entryentity"))){
                //清空附件字段
                AttachmentServiceHelper.remove("caqm_cerapplybill", getModel().getDataEntity().getPkValue());
                getView().setVisible(Boolean.FALSE, "attachmentpanel");
                getView().setVisible(Boolean.TRUE, "cermaterialpanel");
                DynamicObjectCollection materialColl = cerPlanDy.getDynamicObjectCollection("entryentity");
                // One map per plan material, e.g. materials "A" and "B" give two rows,
                // {cermaterial=A} and {cermaterial=B}.
                List<Map<String,Object>> mapList=new ArrayList<>();
                materialColl.forEach(dynamicObject -> {
                    Map<String,Object> map=new HashMap<>();
                    map.put("cermaterial",dynamicObject.get("materialname"));
                    mapList.add(map);
                });
                APPLY_SERVICE.setDataForEntry(getView(), "entryentity", CERSCHEME_FIELD, mapList);
            }
        }
    }

    /**
     * 构造证书方案字段
     */
    private void showCerPlan() {
        // All three controls start hidden and stay hidden unless both cerstand and cerlevel hold
        // values.
        getView().setVisible(Boolean.FALSE, "cerplan","attachmentpanel","cermaterialpanel");
        if (HRObjectUtils.isEmpty(getModel().getDataEntity().get("cerstand")) ||
                HRObjectUtils.isEmpty(getModel().getDataEntity().get("cerlevel"))) {
            return;
        }
        getView().setVisible(Boolean.TRUE, "cerplan");
        DynamicObject cerPlanDy = getModel().getDataEntity(true).getDynamicObject("cerplan");
        // The panel is chosen from the bill's own entry rows, not from the plan. A plan with rows
        // already in the entry shows the material panel, and anything else shows the attachment
        // panel.
        if (cerPlanDy == null || (cerPlanDy != null && CollectionUtils.isEmpty(getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")))) {
            getView().setVisible(Boolean.TRUE, "attachmentpanel");
            getView().setVisible(Boolean.FALSE, "cermaterialpanel");
        }else if(cerPlanDy != null && !CollectionUtils.isEmpty(getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"))){
            getView().setVisible(Boolean.FALSE, "attachmentpanel");
            getView().setVisible(Boolean.TRUE, "cermaterialpanel");
        }
    }

    /**
     * 根据当前登录用户补充个人信息
     */
    private void constructPersonInfo() {
        // A bill that already has a person is left as stored, and no lookup is made.
        if (!StringUtils.isEmpty(this.getModel().getDataEntity().getString("person"))) {
            return;
        }
        IDataModel model = this.getModel();

        // 通过当前登录人获取任职信息
        Map<String, Object> personMap = HRPI_SERVICE
                .getPersonInfoByUserId(RequestContext.get().getCurrUserId());
        if (CollectionUtils.isEmpty(personMap)) {
            logger.info("===========EmpMobileApplyPlugin=== getPersonInfoByUserId data is null===");
            return;
        }
        DynamicObject[] talentFiles = TALENT_SERVICE.getTalentByEmpId((Long) personMap.get("employee"));
        if (HRArrayUtils.isEmpty(talentFiles)) {
            logger.info("===========EmpMobileApplyPlugin=== no talent===");
            return;
        }
        // Only the first talent record is used when several are returned.
        DynamicObject talentFile = talentFiles[0];
        DynamicObject employee = talentFile.getDynamicObject("employee");
        model.setValue("employee", employee);
        model.setValue("record", talentFile);
        // 获取当前员工岗位经历关系数据
        DynamicObject empJobRel = HRPI_SERVICE.getEmpJobRelByEmpProsel(
                "company, adminorg, position, job", talentFile.getLong("empposrel.id")
        );
        if (HRObjectUtils.isEmpty(empJobRel)) {
            return;
        }
        model.setValue("positionhis", empJobRel.getLong("position.id"));
        model.setValue("jobhis", empJobRel.getLong("job.id"));
        model.setValue("adminorghis", empJobRel.getLong("adminorg.id"));
        model.setValue("companyhis", empJobRel.getLong("company.id"));
        model.setValue("companyage", HRPI_SERVICE.getCompanyServiceAge(employee.getLong("id")));
        DynamicObject eduDy = HRPI_SERVICE.getEducation(talentFile.getLong("person.id"));
        // 0L is written when no education record is found; person gets the same fallback below.
        model.setValue("education", HRObjectUtils.isEmpty(eduDy) ? 0L : eduDy.getLong("id"));
        model.setValue("person", HRObjectUtils.isEmpty(talentFile.get("person")) ? 0L : talentFile.get("person"));

        // 个人信息赋值
        Map<String, Object> personInfoMap = HRPI_SERVICE.getPersonInfo(talentFile.getLong("person.id"));
        // The header labels take name, number and position from the person info map, and the dept
        // label reads the map's "adminorg" entry.
        CommonUtils.setLableVal(getView(), "name", (String) personInfoMap.get("name"));
        CommonUtils.setLableVal(getView(), "number", (String) personInfoMap.get("number"));
        CommonUtils.setLableVal(getView(), POSITION, (String) personInfoMap.get(POSITION));
        CommonUtils.setLableVal(getView(), "dept", (String) personInfoMap.get(ADMIN_ORG));
        Image image = this.getControl("personimg");
        image.setUrl(HRImageUrlUtil.getImageFullUrl((String) personInfoMap.get(HEAD_SCULPTURE)));
        // The values were written by code, so the form is marked unchanged and opening it does not
        // count as an edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * 展示的信息
     */
    private void dynamicShowPanel() {
        // The record page shows only when cerstatus is non-empty and differs from SUBMIT_NO; a new
        // or unsubmitted bill keeps it hidden.
        getView().setVisible(false, "recordpage");
        if (!CerStatusEnum.SUBMIT_NO.getNumber().equals(getModel().getDataEntity().getString("cerstatus")) &&
                !HRStringUtils.isEmpty(getModel().getDataEntity().getString("cerstatus"))) {
            getView().setVisible(true, "recordpage");
        }

        // In the CER_RESAUDIT activity state the audit page is shown. Otherwise the form
        // "caqm_mobexaminfo" is embedded in the container "exampanel".
        if (ActvStatusEnum.CER_RESAUDIT.getNumber().equals(getModel().getDataEntity().getString("actvstatus"))) {
            getView().setVisible(true, "auditpage");
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("caqm_mobexaminfo");
            showParameter.getOpenStyle().setTargetKey("exampanel");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            Map<String, Object> customParams = Maps.newHashMap();
            // The embedded form gets this bill's primary key as "applyId".
            customParams.put("applyId", getModel().getDataEntity().getPkValue());
            showParameter.setCustomParams(customParams);
            getView().showForm(showParameter);
        }
    }
}
