// Stand-in of the platform's message centre, not the platform: a sent message is recorded in host.Store (wf_msg_message).
package kd.bos.servicehelper.workflow;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static Long sendMessage(MessageInfo info) {
        DynamicObject msg = new DynamicObject(new DynamicObjectType("wf_msg_message"));
        msg.set("title", info.getTitle());
        msg.set("content", info.getContent());
        msg.set("tag", info.getTag());
        msg.set("entitynumber", info.getEntityNumber());
        msg.set("bizdataid", info.getBizDataId());
        msg.set("receivers", String.valueOf(info.getUserIds()));
        msg.set("state", "sent");
        return Store.get().save(msg);
    }

    /** Marks the pending messages of a bill and tag as dealt with; returns how many. */
    public static int dealMessage(String entityNumber, Long bizDataId, String tag) {
        QFilter filter = new QFilter("entitynumber", "=", entityNumber).and(new QFilter("bizdataid", "=", bizDataId))
            .and(new QFilter("tag", "=", tag)).and(new QFilter("state", "=", "sent"));
        int n = 0;
        for (DynamicObject msg : Store.get().query("wf_msg_message", new QFilter[] {filter}, null)) {
            msg.set("state", "dealt");
            Store.get().save(msg);
            n++;
        }
        return n;
    }
}
