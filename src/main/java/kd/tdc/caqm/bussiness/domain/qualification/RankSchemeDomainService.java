package kd.tdc.caqm.bussiness.domain.qualification;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Domain service of the ranks of the rank schemes (caqm_qualirank: one row per rank, its scheme in baseid).
 */
public class RankSchemeDomainService {

    private final HRBaseServiceHelper rankHelper = new HRBaseServiceHelper("caqm_qualirank");

    /**
     * The ranks with the ids, lowest rank first.
     */
    public DynamicObjectCollection queryEntryByEntryIds(String fields, List<Long> entryIds) {
        return rankHelper.query(fields, new QFilter[] {new QFilter("id", "in", entryIds)}, "rankindex asc");
    }
}
