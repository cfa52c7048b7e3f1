package kd.tdc.caqm.bussiness.domain.examine.service;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Domain service of the resolution bills (caqm_cerresolution): reads and writes them as the HR base helper does.
 */
public class ResolutionDomainService extends HRBaseServiceHelper {

    public ResolutionDomainService() {
        super("caqm_cerresolution");
    }
}
