package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.service.workBench.PremInfoInterface;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealDealStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

/**
 * Application service of the appeal handling bills (caqm_appealdealbill).
 */
public class AppealDealApplicationService implements PremInfoInterface {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("caqm_appealdealbill");

    /** One appeal handling bill by id, or null. */
    public DynamicObject queryAppealById(String fields, Long id) {
        return helper.queryOne(fields, id);
    }

    /** The appeals not yet accepted or refused, in the orgs of the permission data. */
    @Override
    public DynamicObject[] queryByPermInfo(String fields, PermInfoBo permInfoBo) {
        QFilter filter = new QFilter("dealstatus", "=", AppealDealStatusEnum.SUBMIT_NO.getNumber())
            .and(new QFilter("org.id", "in", permInfoBo.getBosOrgIds()));
        return helper.queryOriginalArray(fields, new QFilter[] {filter});
    }

    /** The appeals in process (appeal status APPEAL_IN), in the orgs of the permission data. */
    public DynamicObject[] queryAppealDealByProcess(String fields, PermInfoBo permInfoBo) {
        QFilter filter = new QFilter("appealstatus", "=", EmpAppealStatusEnum.APPEAL_IN.getNumber())
            .and(new QFilter("org.id", "in", permInfoBo.getBosOrgIds()));
        return helper.queryOriginalArray(fields, new QFilter[] {filter});
    }
}
