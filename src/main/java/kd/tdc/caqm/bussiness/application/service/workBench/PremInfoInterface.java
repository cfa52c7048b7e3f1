package kd.tdc.caqm.bussiness.application.service.workBench;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

/**
 * A service whose pending bills the workbench's to-do board counts, within the orgs of the user's permission data.
 */
public interface PremInfoInterface {

    /** The pending bills of the service in the orgs of the permission data. */
    DynamicObject[] queryByPermInfo(String fields, PermInfoBo permInfoBo);
}
