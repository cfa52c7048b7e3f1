package kd.tdc.caqm.common.bo.workbench;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * What the current user may see of one entity: the business orgs his query grants name. It travels Base64-serialized
 * in the workbench's page cache, under the entity's name. An empty one sees nothing.
 */
public class PermInfoBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> bosOrgIds = new HashSet<>();

    public Set<Long> getBosOrgIds() {
        return bosOrgIds;
    }

    public void setBosOrgIds(Set<Long> bosOrgIds) {
        this.bosOrgIds = bosOrgIds;
    }
}
