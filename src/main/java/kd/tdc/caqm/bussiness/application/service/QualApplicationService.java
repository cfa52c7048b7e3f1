package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.service.workBench.PremInfoInterface;
import kd.tdc.caqm.bussiness.domain.qual.QualExamStatusEnum;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

/**
 * Application service of the qualification reviews (caqm_qualexamine).
 */
public class QualApplicationService implements PremInfoInterface {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("caqm_qualexamine");

    /** The reviews not yet made, in the orgs of the permission data. */
    @Override
    public DynamicObject[] queryByPermInfo(String fields, PermInfoBo permInfoBo) {
        QFilter filter = new QFilter("qualstatus", "=", QualExamStatusEnum.QUALEXAM_NO.getNumber())
            .and(new QFilter("org.id", "in", permInfoBo.getBosOrgIds()));
        return helper.queryOriginalArray(fields, new QFilter[] {filter});
    }
}
