package kd.tdc.caqm.bussiness.formservice.workbench;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

/**
 * The current user's permission data for the bills the workbench boards count: per entity, the orgs where he holds
 * the query permission item of the app.
 */
public class PermInfoService {

    /** The bills the workbench boards read, by entity name. */
    private static final String[] ENTITIES = {"caqm_cerplan", "caqm_cerapplybill", "caqm_qualexamine", "caqm_examschedule",
        "caqm_appealdealbill", "caqm_appealarrange"};

    /** The query permission item. */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    private final HRBaseServiceHelper grantHelper = new HRBaseServiceHelper("perm_grant");

    /**
     * One PermInfoBo per entity on which the current user holds a query grant of the app "caqm"; entities without a
     * grant are left out.
     */
    public Map<String, PermInfoBo> queryPermInfoByEntityName() {
        Map<String, PermInfoBo> result = new HashMap<>(8);
        QFilter filter = new QFilter("user.id", "=", RequestContext.get().getCurrUserId()).and(new QFilter("app", "=", "caqm"))
            .and(new QFilter("permitem", "=", QUERY_PERM_ITEM)).and(new QFilter("form", "in", ENTITIES));
        for (DynamicObject grant : grantHelper.query("form,org", new QFilter[] {filter})) {
            PermInfoBo bo = result.computeIfAbsent(grant.getString("form"), k -> new PermInfoBo());
            Set<Long> orgs = new HashSet<>(bo.getBosOrgIds());
            orgs.add(grant.getLong("org.id"));
            bo.setBosOrgIds(orgs);
        }
        return result;
    }
}
