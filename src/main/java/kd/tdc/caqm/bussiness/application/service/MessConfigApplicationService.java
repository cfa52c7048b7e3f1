package kd.tdc.caqm.bussiness.application.service;

/**
 * Application service of the certification message templates (caqm_cermessconfig). The result notice holds it
 * without calling it: the notice reads the message content the application carries.
 */
public class MessConfigApplicationService {
}
