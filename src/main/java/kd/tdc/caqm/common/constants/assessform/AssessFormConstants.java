package kd.tdc.caqm.common.constants.assessform;

/**
 * Constants of the assessment form (caqm_assessform).
 */
public final class AssessFormConstants {

    /** Hidden when the form opens: the panels and labels of every review type, the preview tip and all score columns. */
    public static final String[] INIT_VISIBLE_FALSE = {"optionflex", "scoreflex", "staroptionflex", "labelnotscore",
        "labelscore", "labelpreview", "low0", "high0", "low1", "high1", "low2", "high2"};

    private AssessFormConstants() {
    }
}
