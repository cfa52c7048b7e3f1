/*
 * Immutable snapshot of one arrangement row: the constructor takes all twelve values and each
 * getter hands back its field unchanged. Being Serializable, a row can be written out and read
 * back whole; no value is checked, so any may be null.
 */
package kd.tdc.caqm.common.bo.examine;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of a batch arrangement as the page caches it: the review data, the group, the judges and the processor of an
 * arrangement.
 */
public class BatchArrangeEntryBo implements Serializable {

    /**
     * Kept at 1L; changing it stops instances serialized before from being read back.
     */
    private static final long serialVersionUID = 1L;

    private final Long reviewFormId;
    private final Date reviewBeginTime;
    private final Integer reviewDuration;
    private final String reviewLocation;
    private final Long groupId;
    /**
     * Both arrays are stored as passed and returned as is, not copied, so changing an array
     * outside also changes this row.
     */
    private final Long[] examerIds;
    private final Long[] bosExamerIds;
    private final Long resoerId;
    private final Long bosResoerId;
    private final Long arrangeInfoId;
    /**
     * Boxed and possibly null; using the getter's result as a plain boolean then throws
     * NullPointerException.
     */
    private final Boolean judgesEval;
    private final String resoContent;

    /**
     * Arguments are positional and five share the type Long, so swapped ids still compile; keep
     * each call site in this order.
     */
    public BatchArrangeEntryBo(Long reviewFormId, Date reviewBeginTime, Integer reviewDuration, String reviewLocation, Long groupId,
        Long[] examerIds, Long[] bosExamerIds, Long resoerId, Long bosResoerId, Long arrangeInfoId, Boolean judgesEval,
        String resoContent) {
        this.reviewFormId = reviewFormId;
        this.reviewBeginTime = reviewBeginTime;
        this.reviewDuration = reviewDuration;
        this.reviewLocation = reviewLocation;
        this.groupId = groupId;
        this.examerIds = examerIds;
        this.bosExamerIds = bosExamerIds;
        this.resoerId = resoerId;
        this.bosResoerId = bosResoerId;
        this.arrangeInfoId = arrangeInfoId;
        this.judgesEval = judgesEval;
        this.resoContent = resoContent;
    }

    public Long getReviewFormId() {
        return reviewFormId;
    }

    public Date getReviewBeginTime() {
        return reviewBeginTime;
    }

    public Integer getReviewDuration() {
        return reviewDuration;
    }

    public String getReviewLocation() {
        return reviewLocation;
    }

    public Long getGroupId() {
        return groupId;
    }

    public Long[] getExamerIds() {
        return examerIds;
    }

    public Long[] getBosExamerIds() {
        return bosExamerIds;
    }

    public Long getResoerId() {
        return resoerId;
    }

    public Long getBosResoerId() {
        return bosResoerId;
    }

    public Long getArrangeInfoId() {
        return arrangeInfoId;
    }

    public Boolean getJudgesEval() {
        return judgesEval;
    }

    public String getResoContent() {
        return resoContent;
    }
}
