package kd.tdc.caqm.bussiness.application.external;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.ServiceFactory;

/**
 * Reads the administrative org structure (haos_adminorghr): an org's structure long number and orgs by number.
 */
public class AdminOrgService {

    private final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorghr");

    public static AdminOrgService getInstance() {
        return ServiceFactory.getService(AdminOrgService.class);
    }

    /**
     * The structure info {longnumber} of each org, keyed by the org id as text; orgs that are not found are left out.
     */
    public Map<String, Map<String, Object>> getAdminOrgStructInfoByIds(List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject org : orgHelper.queryOriginalArray("id,longnumber", new QFilter[] {new QFilter("id", "in", orgIds)})) {
            Map<String, Object> info = new HashMap<>();
            info.put("longnumber", org.getString("longnumber"));
            result.put(String.valueOf(org.getLong("id")), info);
        }
        return result;
    }

    /**
     * The orgs with the given numbers.
     */
    public DynamicObject[] getAdminOrgInfos(List<String> numbers) {
        return orgHelper.queryOriginalArray("id,number", new QFilter[] {new QFilter("number", "in", numbers)});
    }
}
