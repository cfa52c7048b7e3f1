package kd.tdc.caqm.bussiness.domain.qualification;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Domain service of the qualification standards (caqm_qualistandard).
 */
public class QualiStandardDomainService {

    private final HRBaseServiceHelper standardHelper = new HRBaseServiceHelper("caqm_qualistandard");

    /**
     * The whole standard with its entries (qualicaprankentry, qualirequireentity), or null.
     */
    public DynamicObject loadById(long standId) {
        return standardHelper.loadDynamicObject(standId);
    }

    /**
     * The requirement row (qualirequireentity) of a rank of the standard, or null.
     */
    public DynamicObject queryQualiRequireEntity(Long standId, Long levelId) {
        DynamicObject standard = standId == null ? null : loadById(standId);
        if (standard == null) {
            return null;
        }
        for (DynamicObject row : standard.getDynamicObjectCollection("qualirequireentity")) {
            if (row.getLong("qualirankinfoid") == DynamicObject.toLong(levelId)) {
                return row;
            }
        }
        return null;
    }
}
