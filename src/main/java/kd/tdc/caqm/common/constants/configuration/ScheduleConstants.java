package kd.tdc.caqm.common.constants.configuration;

/**
 * Field lists of the certification plan (caqm_cerplan) entries.
 */
public final class ScheduleConstants {

    /** Fields of a material row (entryentity), in the order the plan form fills them. */
    public static final String[] ENTRY_FIELDS = {"materialid", "materialname", "materialdesc", "ismustupload", "attachname",
        "attachurl"};

    /** Fields of a standard row (standentryentity): row id, standard, lowest level, highest level, in this order. */
    public static final String[] STAND_ENTRY_FIELDS = {"id", "stand", "loweststandlevel", "higheststandlevel"};

    private ScheduleConstants() {
    }
}
