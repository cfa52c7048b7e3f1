package kd.tdc.caqm.bussiness.application.service;

import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

/**
 * Application service of the certification applications (caqm_cerapplybill).
 */
public class ApplyApplicationService {

    private final HRBaseServiceHelper applyHelper = new HRBaseServiceHelper("caqm_cerapplybill");

    /**
     * One application by id, or null.
     */
    public DynamicObject queryApplyById(String fields, Long applyId) {
        return applyHelper.queryOne(fields, applyId);
    }

    /**
     * Replaces the rows of an entry with one row per map, with the values of the given fields, and refreshes the entry.
     */
    public void setDataForEntry(IFormView view, String entryName, String[] fields, List<Map<String, Object>> dataList) {
        CommonUtils.setDataForEntry(view, entryName, fields, dataList);
        view.updateView(entryName);
    }

    /** Saves a changed application. */
    public void updateOne(DynamicObject applyInfo) {
        applyHelper.updateOne(applyInfo);
    }

    /** The applications of the plans, in the orgs of the permission data. */
    public DynamicObject[] queryApplyByScheduleList(String fields, List<Long> planIds, PermInfoBo permInfoBo) {
        QFilter filter = new QFilter("cerplan.id", "in", planIds).and(new QFilter("org.id", "in", permInfoBo.getBosOrgIds()));
        return applyHelper.queryOriginalArray(fields, new QFilter[] {filter});
    }

    /** The applications in certification that have a current activity, in the orgs of the permission data. */
    public DynamicObject[] queryByPermInfo(String fields, PermInfoBo permInfoBo) {
        QFilter filter = new QFilter("cerstatus", "=", CerStatusEnum.CER_IN.getNumber())
            .and(new QFilter("actvstatus", "is not null", null)).and(new QFilter("org.id", "in", permInfoBo.getBosOrgIds()));
        return applyHelper.queryOriginalArray(fields, new QFilter[] {filter});
    }

    /** The applications of a plan for the given standards. */
    public DynamicObject[] queryApplyByScheduleIdAndStandIds(String fields, Long planId, List<Long> standIds) {
        QFilter filter = new QFilter("cerplan.id", "=", planId).and(new QFilter("cerstand.id", "in", standIds));
        return applyHelper.queryOriginalArray(fields, new QFilter[] {filter});
    }

    /**
     * The applications with the given ids.
     */
    public DynamicObject[] queryApplyByIds(String fields, List<Object> ids) {
        return applyHelper.queryOriginalArray(fields, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * The material rows that a plan asks for (its entryentity: materialid (the material, caqm_cermaterial),
     * materialname, the template file attachname and attachurl, ismustupload, materialdesc), as values of the
     * application's material entry (cermaterial = the material's name, templatename, templateurl, ...).
     */
    public List<Map<String, Object>> selectMaterialsData(DynamicObject plan) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> data = new HashMap<>(8);
            data.put("cermaterial", row.getString("materialname"));
            Object material = row.get("materialid");
            data.put("materialid", material instanceof DynamicObject ? ((DynamicObject) material).getPkValue() : material);
            data.put("templatename", row.getString("attachname"));
            data.put("templateurl", row.getString("attachurl"));
            data.put("ismustupload", row.get("ismustupload"));
            data.put("materialdesc", row.getString("materialdesc"));
            rows.add(data);
        }
        return rows;
    }

    /**
     * The applications with the id (an array, for callers that read the first one).
     */
    public DynamicObject[] querysApplyByFilter(String fields, Long applyId) {
        return applyHelper.queryOriginalArray(fields, new QFilter[] {new QFilter("id", "=", applyId)});
    }

    /**
     * The material rows of an application (its entryentity) as values of a material entry: cermaterial, materialdesc,
     * materialid, templatename, ismustupload, templateurl, attachname, attachurl, submitmsg.
     */
    public List<Map<String, Object>> selectApplyAttachData(Long applyId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        DynamicObject apply = applyHelper.queryOne("id,entryentity", applyId);
        if (apply == null) {
            return rows;
        }
        for (DynamicObject row : apply.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> data = new HashMap<>(16);
            for (String field : new String[] {"cermaterial", "materialdesc", "materialid", "templatename", "ismustupload", "templateurl",
                "attachname", "attachurl", "submitmsg"}) {
                data.put(field, row.get(field));
            }
            rows.add(data);
        }
        return rows;
    }
}
