/*
 * Builds a person header card for the person selected in the parent form's model. beforeBindData
 * calls initData, which reads person.id from the parent entity, loads profile, education and
 * supervisor data through HrpiService, and writes them to this form's model. Each optional item
 * that is empty hides its container, so the card shows only what is known.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Image;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.common.constants.qualification.CommConstants;

public class PersonInfoHeadShowPlugin extends HRDataBaseEdit implements CommConstants {

    /**
     * The service is looked up once per plugin instance and reused for all three lookups in
     * initData.
     */
    private final HrpiService HRPI_SERVICE = (HrpiService) ServiceFactory.getService(HrpiService.class);


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        this.initData();
    }



    private void initData() {
        //获取父亲数据
        DynamicObject parentDataEntity = this.getView().getParentView().getModel().getDataEntity();
        Long personId = parentDataEntity.getLong("person.id");
        // An id of 0 means no person is chosen; the card is then left with its default, unfilled
        // values.
        if (personId == 0L) {
            return;
        }
        Map<String, Object> personInfoMap = HRPI_SERVICE.getPersonInfo(personId);
        String name = (String) personInfoMap.get("name");
        this.getModel().setValue("name", name);

        String number = (String) personInfoMap.get("number");
        this.getModel().setValue("number", number);

        String headSculpture = (String) personInfoMap.get("headsculpture");
        // The stored head picture path is turned into a full image URL before use; with no path,
        // the image control keeps its default.
        if (HRStringUtils.isNotEmpty(headSculpture)) {
            Image image = (Image) this.getControl("imageap");
            image.setUrl(HRImageUrlUtil.getImageFullUrl(headSculpture));
        }
        String gender = (String) personInfoMap.get("gender");
        if (HRStringUtils.isEmpty(gender)) {
            this.getView().setVisible(Boolean.FALSE, "genderflex");
        } else {
            this.getModel().setValue("gender", gender);
        }
        String company = (String) personInfoMap.get("company");
        if (HRStringUtils.isEmpty(company)) {
            this.getView().setVisible(Boolean.FALSE, "companyflex");
        } else {
            this.getModel().setValue("company", company);
        }
        String adminOrg = (String) personInfoMap.get("adminorg");
        if (HRStringUtils.isEmpty(adminOrg)) {
            this.getView().setVisible(Boolean.FALSE, "adminorgflex");
        } else {
            this.getModel().setValue("adminorg", adminOrg);
        }
        String position = (String) personInfoMap.get("position");
        if (HRStringUtils.isEmpty(position)) {
            this.getView().setVisible(Boolean.FALSE, "positionflex");
        } else {
            this.getModel().setValue("position", position);
        }
        DynamicObject eduDy = HRPI_SERVICE.getEducation(personId);
        // Education is hidden when the record is absent or its education name is empty.
        if (HRObjectUtils.isEmpty(eduDy) || HRStringUtils.isEmpty(eduDy.getString("education.name"))) {
            this.getView().setVisible(Boolean.FALSE, "educationflex");
        } else {
            this.getModel().setValue("education", eduDy.getString("education.name"));
        }
        BigDecimal compangAge = (BigDecimal) personInfoMap.get("entservicelen");
        if (compangAge == null) {
            this.getView().setVisible(Boolean.FALSE, "companyageflex");
        } else {
            String compangAgeUnit = ResManager.loadKDString("年", "PersonInfoPlugin_0", "tdc-caqm-formplugin");
            // Service length is rounded to one decimal with HALF_DOWN, so 3.25 shows 3.2 and 3.26
            // shows 3.3, and then the localized year unit is appended.
            this.getModel().setValue("companyage", compangAge.setScale(1,RoundingMode.HALF_DOWN)+compangAgeUnit);
        }

        //上级信息
        Map<String, Object> superiorInfoMap = HRPI_SERVICE.getSupervisor(personId);
        // An empty supervisor map hides both the supervisor block and its splitter; otherwise the
        // name is set, and the picture is set only when a path exists.
        if (!superiorInfoMap.isEmpty()){
            String superiorName = (String) superiorInfoMap.get("superior.name");
            this.getModel().setValue("superiorname", superiorName);
            String superiorPictrue = (String) superiorInfoMap.get("superior.headsculpture");
            if (HRStringUtils.isNotEmpty(superiorPictrue)) {
                Image image = (Image) this.getControl("superiorimageap");
                image.setUrl(HRImageUrlUtil.getImageFullUrl(superiorPictrue));
            }
        }else {
            this.getView().setVisible(Boolean.FALSE, "superierflex","splitflex");
        }

    }
}
