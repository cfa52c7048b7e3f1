package kd.tdc.caqm.bussiness.application.service;

/**
 * Application service of the certification configuration. Its plug-in holds it without calling it yet.
 */
public class ConfigApplicationService {
}
