package kd.tdc.caqm.common.constants.qualification;

/**
 * Constants shared by the person cards. The cards implement it and use none of its members yet.
 */
public interface CommConstants {
}
