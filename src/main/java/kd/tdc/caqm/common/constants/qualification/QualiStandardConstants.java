package kd.tdc.caqm.common.constants.qualification;

/**
 * Constants of the qualification-standard forms. The plug-ins that implement it write their cache keys
 * and form ids as literals, so it declares nothing yet.
 */
public interface QualiStandardConstants {
}
