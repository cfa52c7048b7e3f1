package kd.tdc.caqm.bussiness.application.external;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the talent app's capability storages (hrti_capacitystorage: number, name, description, createorg,
 * jobscm, jobseq, jobfamily, jobclass, and an entryentity of capitem rows).
 */
public class HrtiService {

    private static final HRBaseServiceHelper STORAGE = new HRBaseServiceHelper("hrti_capacitystorage");

    /**
     * The storages that serve a job node: params jobScmId, jobSeqId, jobFamilyId, jobClassId (0 when the
     * path ends higher up) and, when given, createOrgId. A storage serves the node when it has the same
     * scheme and each of its sequence, family and class is either empty or the node's.
     */
    public List<DynamicObject> queryCapacityStorage(Map<String, Object> params) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("jobscm.id", "=", params.get("jobScmId")));
        Object createOrgId = params.get("createOrgId");
        if (createOrgId != null && DynamicObject.toLong(createOrgId) != 0L) {
            filters.add(new QFilter("createorg.id", "=", createOrgId));
        }
        String[][] levels = {{"jobseq", "jobSeqId"}, {"jobfamily", "jobFamilyId"}, {"jobclass", "jobClassId"}};
        for (String[] level : levels) {
            QFilter any = new QFilter(level[0], "is null", null);
            filters.add(any.or(new QFilter(level[0] + ".id", "=", params.get(level[1]))));
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject storage : STORAGE.loadDynamicObjectArray(filters.toArray(new QFilter[0]))) {
            out.add(storage);
        }
        return out;
    }
}
