package kd.tdc.caqm.bussiness.application.external;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the talent files of the talent app (tdcs_talentfile: employee, person, empposrel, org).
 */
public class TalentService {

    /**
     * The talent files of an employee, oldest (lowest id) first.
     */
    public DynamicObject[] getTalentByEmpId(Long employeeId) {
        DynamicObject[] files = new HRBaseServiceHelper("tdcs_talentfile").loadDynamicObjectArray(
            new QFilter[] {new QFilter("employee.id", "=", employeeId)});
        Arrays.sort(files, Comparator.comparingLong(file -> file.getLong("id")));
        return files;
    }
}
