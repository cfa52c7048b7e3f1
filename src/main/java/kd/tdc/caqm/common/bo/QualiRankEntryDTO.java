package kd.tdc.caqm.common.bo;

import java.io.Serializable;

/**
 * What the capability check form builds for a standard's ranks; it carries whether the rows may be edited.
 */
public class QualiRankEntryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean edit;

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
