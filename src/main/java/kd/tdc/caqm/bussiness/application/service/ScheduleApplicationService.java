package kd.tdc.caqm.bussiness.application.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

/**
 * Application service of the certification plans (caqm_cerplan).
 */
public class ScheduleApplicationService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("caqm_cerplan");

    /** The plans of the business orgs (the orgs of the user's permission data), in the order given. */
    public DynamicObject[] queryByBusOrgFilter(String fields, String orderBy, Set<Long> bosOrgs, PermInfoBo permInfoBo) {
        QFilter filter = new QFilter("org.id", "in", bosOrgs);
        return helper.query(fields, new QFilter[] {filter}, orderBy).toArray(new DynamicObject[0]);
    }

    /** The plans with the given ids. */
    public DynamicObject[] queryByIds(String fields, List<?> ids) {
        return helper.queryOriginalArray(fields, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * Adds num to the application count (applynumber) of each plan once for every time its id stands in ids (one entry
     * per application), stores the plans that changed, and answers the counts by plan id; num 0 only reads them.
     */
    public Map<Long, Integer> updatePlanApplyNum(List<?> ids, int num) {
        Map<Long, Integer> counts = new HashMap<>(ids.size());
        // whole plans, since the changed ones are stored again
        for (DynamicObject plan : helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)})) {
            long times = ids.stream().filter(id -> DynamicObject.toLong(id) == plan.getLong("id")).count();
            int count = plan.getInt("applynumber") + num * (int) times;
            if (num != 0) {
                plan.set("applynumber", count);
                helper.updateOne(plan);
            }
            counts.put(plan.getLong("id"), count);
        }
        return counts;
    }

    /**
     * The change of a plan's application count that an operation of ApplyConstants.updateApplyNumOpKeySet makes: 1 for
     * a submit, -1 for the others (delete, reject to the previous step).
     */
    public int defaultApplyNum(String operateKey) {
        return "submit".equals(operateKey) ? 1 : -1;
    }

    /** The plan with its entries, or null. */
    public DynamicObject queryById(String fields, Long id) {
        return helper.queryOne(fields, id);
    }
}
