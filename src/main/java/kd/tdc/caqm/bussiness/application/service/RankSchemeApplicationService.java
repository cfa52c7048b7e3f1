package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the qualification rank schemes (caqm_qualirankscheme).
 */
public class RankSchemeApplicationService {

    private static final HRBaseServiceHelper RANK_SCHEME = new HRBaseServiceHelper("caqm_qualirankscheme");

    /**
     * The rank scheme with the id, with the fields asked for; null when there is none.
     */
    public DynamicObject queryById(String fields, Long id) {
        return RANK_SCHEME.queryOne(fields, id);
    }

    /**
     * One rank of a rank scheme (a row of its entry, kept as caqm_qualirank with its scheme in baseid), or null.
     */
    public DynamicObject queryEntryByEntryId(String fields, Long entryId) {
        return new HRBaseServiceHelper("caqm_qualirank").queryOne(fields, entryId);
    }
}
