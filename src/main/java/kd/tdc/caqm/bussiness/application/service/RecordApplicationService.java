package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Application service of the certification records (caqm_cerrecord): one record per certified application.
 */
public class RecordApplicationService {

    private final HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("caqm_cerrecord");

    /**
     * The records of an employee, oldest first.
     */
    public DynamicObject[] queryRecordByEmpId(String fields, Long empId) {
        return recordHelper.query(fields, new QFilter[] {new QFilter("employee", "=", empId)}, "id asc")
            .toArray(new DynamicObject[0]);
    }

    /**
     * The record of an application (cerapply), or null when it has none.
     */
    public DynamicObject querypRecordByApplyId(String fields, Long applyId) {
        return recordHelper.queryOne(fields, new QFilter[] {new QFilter("cerapply.id", "=", applyId)});
    }

    /** The records of a person, oldest first. */
    public DynamicObject[] queryRecordByPersonId(String fields, Long personId) {
        return recordHelper.query(fields, new QFilter[] {new QFilter("person.id", "=", personId)}, "id asc")
            .toArray(new DynamicObject[0]);
    }
}
