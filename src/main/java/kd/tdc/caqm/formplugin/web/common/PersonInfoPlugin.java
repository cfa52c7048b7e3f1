/*
 * Fills a read-only personal profile card just before data binding, using custom parameters passed
 * in by the opening form: person id, employee id and an optional application id. beforeBindData
 * checks the person id and stores the ids on the model. It then calls setCerInfo, then
 * setPersonInfo, which ends by calling setSuperierInfo, and showPersonEemp only when an
 * application id is given. Each section hides its own label pair when the remote data is missing
 * rather than showing blanks. Because showPersonEemp runs last, its bill values for company,
 * organization and position overwrite the current values written by setPersonInfo.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.constants.qualification.CommConstants;

/**
 * 人员信息展示
 */
public class PersonInfoPlugin extends HRDataBaseEdit implements CommConstants {

    private static final Log logger = LogFactory.getLog(PersonInfoPlugin.class);

    // 远程服务
    private final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);
    /**
     * Service handles are resolved from ServiceFactory once per plugin instance, when it is
     * constructed, and are only read afterwards.
     */
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);
    private final RecordApplicationService RECORD_SERVICE = ServiceFactory.getService(RecordApplicationService.class);
    private final AppealDealApplicationService APPDEAL_SERVICE =
        ServiceFactory.getService(AppealDealApplicationService.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object personId = formShowParameter.getCustomParam("personid");
        // A missing id or the string "0" means no person was passed, so returning here leaves
        // every field unset and every section at its default visibility.
        if (personId == null || "0".equals(personId.toString())) {
            logger.info("AppointBaseInfoPlugin is fail, personId is empty");
            return;
        }
        Long employeeId =
            HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("employeeId"));

        getModel().setValue("person", personId);
        // This query result only decides whether the history panel is visible: an employee with no
        // records has it hidden.
        DynamicObject[] dynamicObjects = RECORD_SERVICE.queryRecordByEmpId("id", employeeId);
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"viewhispanel"});
        }
        getModel().setValue("employee", employeeId);

        Object cerApply = formShowParameter.getCustomParam("cerapply");
        // The optional application id becomes a string, and the check before showPersonEemp treats
        // null, empty and "0" all as absent.
        String applyId = cerApply == null ? null : cerApply.toString();

        // 查询是否存在改认证记录
        setCerInfo(employeeId);

        // 查询个人信息
        setPersonInfo(Long.parseLong(personId.toString()));

        // 查询人员员工信息
        if (HRStringUtils.isNotEmpty(applyId) && !"0".equals(applyId)) {
            showPersonEemp(applyId);
        }

    }

    /**
     * 认定信息可见性
     * 
     * @param employeeId
     */
    private void setCerInfo(long employeeId) {
        // Runs the same record query as beforeBindData through getApplyRecord; when the employee
        // has no records, the current certification section and its label are hidden.
        DynamicObject[] recordDy = getApplyRecord(employeeId);
        // 认定信息可见
        if (ArrayUtils.isEmpty(recordDy)) {
           this.getView().setVisible(Boolean.FALSE, new String[]{"currcer", "labelap"});
        }

    }

    /**
     * 设置个人信息
     * 
     * @param personId 人员id 
     */
    private void setPersonInfo(long personId) {
        // 查询个人信息
        Map<String, Object> personInfoMap = HRPI_SERVICE.getPersonInfo(personId);
        // Map values are cast directly, so each key must hold a String or null in the remote
        // result; a missing key reads as null and hides that field below.
        String name = (String)personInfoMap.get("name");
        String number = (String)personInfoMap.get("number");
        String headSculpture = (String)personInfoMap.get("headsculpture");
        String gender = (String)personInfoMap.get("gender");
        String company = (String)personInfoMap.get("company");
        String adminOrg = (String)personInfoMap.get("adminorg");
        String position = (String)personInfoMap.get("position");
        // 本公司司龄
        BigDecimal compangAge = (BigDecimal)personInfoMap.get("entservicelen");

        // 个人基本信息
        getModel().setValue("personid", personId);
        getModel().setValue("name", name);
        getModel().setValue("empnumber", number);

        // 头像设置
        if (!HRStringUtils.isEmpty(headSculpture)) {
            Image image = (Image)this.getControl("imageap");
            image.setUrl(HRImageUrlUtil.getImageFullUrl(headSculpture));
        }

        if (HRStringUtils.isEmpty(gender)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"gender", "vgender"});
        } else {
            getModel().setValue("gender", gender);
        }

        // 公司为空 不显示
        if (HRStringUtils.isEmpty(company)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"company", "vcompany"});
        } else {
            CommonUtils.setLableVal(getView(), "company", company);
        }
        // 行政组织为空 不显示
        if (HRStringUtils.isEmpty(adminOrg)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"adminorg", "vadminorg"});
        } else {
            CommonUtils.setLableVal(getView(), "adminorg", adminOrg);
        }

        // 职位为空 不显示
        if (HRStringUtils.isEmpty(position)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"position", "vposition"});
        } else {
            CommonUtils.setLableVal(getView(), "position", position);
        }

        // 本公司司龄为空 不显示
        if (compangAge == null) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"companyage", "vcompanyage"});
        } else {
            String compangAgeUnit =
                ResManager.loadKDString("年", "PersonInfoPlugin_0", "tdc-caqm-formplugin");
            // Service length is rounded to one decimal with HALF_DOWN before the localized year
            // unit is appended, e.g. 3.25 becomes 3.2 while 3.26 becomes 3.3.
            CommonUtils.setLableVal(getView(), "companyage", compangAge.setScale(1, BigDecimal.ROUND_HALF_DOWN) + compangAgeUnit);
        }

        // 学历
        DynamicObject eduDy = HRPI_SERVICE.getEducation(personId);
        // The education row is hidden both when no education record exists and when the record has
        // no education name.
        if (HRObjectUtils.isEmpty(eduDy) || HRStringUtils.isEmpty(eduDy.getString("education.name"))) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"education", "veducation"});
        } else {
            getModel().setValue("education", eduDy.getString("education.name"));
        }
        setSuperierInfo(personId);
    }

    /**
     * 直接上级信息
     * 
     * @param personId
     */
    private void setSuperierInfo(long personId) {
        // 查询直接上级
        String deptId = HRPI_SERVICE.getPrimaryEmposorgrels(personId);
        // The superior panel starts hidden and is shown again only at the end, when a superior
        // entry with data is found, so every early return below leaves it hidden.
        this.getView().setVisible(Boolean.FALSE, new String[] {"directorsupflex"});
        logger.info("deptId ====" + deptId);
        if (HRStringUtils.isEmpty(deptId)) {
            return;
        }
        // The department id arrives as a string and is parsed twice, once for the lookup and once
        // as the key into the returned map; a non-numeric value throws NumberFormatException.
        Map<Long, List<Map<String, Object>>> dirextSuperMap =
            HRPI_SERVICE.getDirectSuperiorByDepempId(Long.parseLong(deptId));
        if (CollectionUtils.isEmpty(dirextSuperMap)) {
            return;
        }
        List<Map<String, Object>> dsrList = dirextSuperMap.get(Long.parseLong(deptId));
        if (CollectionUtils.isEmpty(dsrList)) {
            return;
        }
        // Only the first superior in the list is displayed; any further entries are ignored.
        Map<String, Object> dsrMap = dsrList.get(0);
        if (!CollectionUtils.isEmpty(dsrMap)) {
            String superiorName = (String)dsrMap.get("superior.name");
            String superiorNumber = (String)dsrMap.get("superior.number");
            String supHeadSculpture = (String)dsrMap.get("superior.headsculpture");
            
            CommonUtils.setLableVal(getView(), "supname", superiorName);
            CommonUtils.setLableVal(getView(), "supno", superiorNumber);
            Image image1 = (Image)this.getControl("supimageap");
            image1.setUrl(HRImageUrlUtil.getImageFullUrl(supHeadSculpture));
            logger.info("suprior ==== " + superiorName + " = " + superiorNumber);
            this.getView().setVisible(Boolean.TRUE, new String[] {"directorsupflex"});
        }
    }

    /**
     * 获取认定记录
     * 
     * @param employeeId
     * @return
     */
    private DynamicObject[] getApplyRecord(Long employeeId) {
        return RECORD_SERVICE.queryRecordByEmpId("id", employeeId);
    }

    /**
     * 展示员工信息
     * 
     * @param applyId
     */
    private void showPersonEemp(String applyId) {
        DynamicObject appealBill = APPDEAL_SERVICE.queryAppealById(
            "id,companyhis,adminorghis,positionhis,education", Long.valueOf(applyId));
        DynamicObject applyBill = APPLY_SERVICE.queryApplyById(
            "id,companyhis,adminorghis,positionhis,education", Long.valueOf(applyId));
        // Both lookups use the same id, and an appeal record, when one exists, wins over the
        // application record, so the id may belong to either kind of bill.
        applyBill = appealBill != null ? appealBill : applyBill;

        if (applyBill == null) {
            return;
        }

        DynamicObject bCompanyHis= applyBill.getDynamicObject("companyhis");
        DynamicObject bAdminOrgHis = applyBill.getDynamicObject("adminorghis");
        DynamicObject bPositionHis = applyBill.getDynamicObject("positionhis");
        applyBill.getDynamicObject("education");

        // These calls overwrite the current values written by setPersonInfo with the values stored
        // on the bill, showing "-" for any reference that is empty.
        CommonUtils.setLableVal(getView(), "position",
            HRObjectUtils.isEmpty(bPositionHis) ? "-" : bPositionHis.getString("name"));
        CommonUtils.setLableVal(getView(), "adminorg",
            HRObjectUtils.isEmpty(bAdminOrgHis) ? "-" : bAdminOrgHis.getString("name"));
        CommonUtils.setLableVal(getView(), "company",HRObjectUtils.isEmpty(bCompanyHis) ? "-" : bCompanyHis.getString("name"));
    }

}
