package kd.tdc.caqm.bussiness.domain.meta.enums;

/**
 * Which extension fields of a form to take: those of the head and its containers but no entry, or only
 * those of entries.
 */
public enum MatchExtendFieldRangeEnum {

    ENTITY_CONTROL_NO_ENTRY(1),
    ONLY_ENTRY_CONTROL(2);

    private final int number;

    MatchExtendFieldRangeEnum(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
