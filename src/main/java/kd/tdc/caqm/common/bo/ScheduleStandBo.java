/*
 * Read-only holder of four Long ids fixed at construction and returned unchanged by the getters;
 * being Serializable, it can be written out whole.
 */
package kd.tdc.caqm.common.bo;

import java.io.Serializable;

/**
 * A standard row of a certification plan: row id, standard and the chosen lowest and highest levels.
 */
public class ScheduleStandBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final Long standId;
    private final Long loweststandlevelId;
    private final Long higheststandlevelId;

    /**
     * No id is checked, so any may be null, and the lowest and highest level ids are kept as given
     * without comparing them.
     */
    public ScheduleStandBo(Long id, Long standId, Long loweststandlevelId, Long higheststandlevelId) {
        this.id = id;
        this.standId = standId;
        this.loweststandlevelId = loweststandlevelId;
        this.higheststandlevelId = higheststandlevelId;
    }

    public Long getId() {
        return id;
    }

    public Long getStandId() {
        return standId;
    }

    public Long getLoweststandlevelId() {
        return loweststandlevelId;
    }

    public Long getHigheststandlevelId() {
        return higheststandlevelId;
    }
}
