package kd.tdc.caqm.bussiness.application.external;

/**
 * Reaches the data of other apps for the appeal arrangement; the arrangement plug-in holds it but calls no member yet.
 */
public class ExternalDataService {
}
