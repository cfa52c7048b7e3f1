package kd.tdc.caqm.bussiness.domain.examine.service;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Domain service of the examination bills (caqm_cerexamine): reads and writes them as the HR base helper does.
 */
public class ExamineDomainService extends HRBaseServiceHelper {

    public ExamineDomainService() {
        super("caqm_cerexamine");
    }
}
