package kd.tdc.caqm.bussiness.application.external;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import java.util.Collections;

/**
 * Sends the certification messages through the platform's message centre.
 */
public class MessageService {

    /**
     * Sends the PC content of the enabled message template (caqm_cermessconfig) with the number to the users, about
     * one bill; tagged with the template number. Nothing is sent without users or without such a template.
     */
    public void sendTemplateMessage(long bizId, List<Long> userIds, String entityNumber, String templateNumber) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("number", "=", templateNumber).and(new QFilter("enable", "=", "1"));
        DynamicObject template = new HRBaseServiceHelper("caqm_cermessconfig").queryOne("name,pccontent_tag", new QFilter[] {filter});
        if (template == null) {
            return;
        }
        MessageInfo info = new MessageInfo();
        info.setTitle(template.getString("name"));
        info.setContent(template.getString("pccontent_tag"));
        info.setTag(templateNumber);
        info.setEntityNumber(entityNumber);
        info.setBizDataId(bizId);
        info.setUserIds(userIds);
        MessageCenterServiceHelper.sendMessage(info);
    }

    /** Sends a message of a bill (entity and id) with a tag to one user. */
    public Long sendMessage(String tag, String entity, Long billId, Long userId, String content) {
        MessageInfo info = new MessageInfo();
        info.setTag(tag);
        info.setEntityNumber(entity);
        info.setBizDataId(billId);
        info.setTitle(content);
        info.setContent(content);
        info.setUserIds(Collections.singletonList(userId));
        return MessageCenterServiceHelper.sendMessage(info);
    }

    /** Sends the template message to the users of a person (hrpi_personuserrel), about one bill. */
    public void sendTemplateMessageWithPersonId(long bizId, long personId, String entityNumber, String templateNumber) {
        List<Long> userIds = kd.tdc.caqm.bussiness.application.ServiceFactory.getService(HrpiService.class)
            .getUserIdFromPersonId(personId, "person");
        sendTemplateMessage(bizId, userIds, entityNumber, templateNumber);
    }
}
