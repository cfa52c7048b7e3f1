package kd.tdc.caqm.bussiness.application.service;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/**
 * Maintains the messages the application has sent.
 */
public class MsgMaintainApplicationService {

    /**
     * Marks the pending messages of a bill and scene as dealt with, so that they leave the receivers' to-do lists.
     */
    public void dismissingMsg(Long billId, String entityNumber, String scene) {
        MessageCenterServiceHelper.dealMessage(entityNumber, billId, scene);
    }
}
