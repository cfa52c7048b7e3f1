package kd.tdc.caqm.bussiness.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the talent files of the talent app (tdcs_talentfile: employee, person, empposrel, org).
 */
public class TalentService {

    /**
     * The talent files of an employee, oldest first.
     */
    public DynamicObject[] getTalentByEmpId(Long employeeId) {
        return new HRBaseServiceHelper("tdcs_talentfile").loadDynamicObjectArray(
            new QFilter[] {new QFilter("employee.id", "=", employeeId)});
    }
}
