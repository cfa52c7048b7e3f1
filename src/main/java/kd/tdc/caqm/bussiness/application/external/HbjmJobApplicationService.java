package kd.tdc.caqm.bussiness.application.external;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the job structure of the job-management app: which job sequences belong to a job scheme, which job
 * families to a sequence and which job classes to a family. Each relation is an entity of that app
 * (hbjm_scmseqrelation: jobscm, jobseq; hbjm_seqfamilyrelation: jobscm, jobseq, jobfamily;
 * hbjm_familyclassrelation: jobscm, jobfamily, jobclass with its jobclasslevel, parent and jobfamily).
 */
public class HbjmJobApplicationService {

    private static final HRBaseServiceHelper SCM_SEQ = new HRBaseServiceHelper("hbjm_scmseqrelation");
    private static final HRBaseServiceHelper SEQ_FAMILY = new HRBaseServiceHelper("hbjm_seqfamilyrelation");
    private static final HRBaseServiceHelper FAMILY_CLASS = new HRBaseServiceHelper("hbjm_familyclassrelation");

    public DynamicObject[] getScmAndSeqRelation(List<Long> jobScmIds) {
        return SCM_SEQ.loadDynamicObjectArray(new QFilter[] {new QFilter("jobscm.id", "in", jobScmIds)});
    }

    public DynamicObject[] getSeqAndFamilyRelation(List<Long> jobScmIds) {
        return SEQ_FAMILY.loadDynamicObjectArray(new QFilter[] {new QFilter("jobscm.id", "in", jobScmIds)});
    }

    public DynamicObject[] getFamilyAndClassRelation(List<Long> jobScmIds) {
        return FAMILY_CLASS.loadDynamicObjectArray(new QFilter[] {new QFilter("jobscm.id", "in", jobScmIds)});
    }

    /**
     * The relations as a qualification standard sees them. The job structure keeps no versions here, so a
     * standard sees the current relations of its schemes.
     */
    public DynamicObject[] getScmAndSeqRelation(DynamicObject standard, List<Long> jobScmIds) {
        return getScmAndSeqRelation(jobScmIds);
    }

    public DynamicObject[] getSeqAndFamilyRelation(DynamicObject standard, List<Long> jobScmIds) {
        return getSeqAndFamilyRelation(jobScmIds);
    }

    public DynamicObject[] getFamilyAndClassRelation(DynamicObject standard, List<Long> jobScmIds) {
        return getFamilyAndClassRelation(jobScmIds);
    }
}
