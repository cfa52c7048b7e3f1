package kd.tdc.caqm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Application service of the certificate materials (caqm_cermaterial).
 */
public class MaterialApplicationService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("caqm_cermaterial");

    /** The materials with the given ids. */
    public DynamicObject[] queryDatasByFilter(String fields, List<Long> ids) {
        return helper.queryOriginalArray(fields, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** One material by id, or null. */
    public DynamicObject queryOne(String fields, Object id) {
        return helper.queryOne(fields, id);
    }
}
