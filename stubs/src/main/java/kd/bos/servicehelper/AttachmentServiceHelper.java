// Stand-in of the platform's attachment service, not the platform: attachments are records of host.Store (bos_attachment).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    /** The attachments of one panel of one record: rows of bos_attachment with formid, pkid and attachkey. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId);
        filter.and(new QFilter("pkid", "=", String.valueOf(pkId)));
        filter.and(new QFilter("attachkey", "=", attachKey));
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : Store.get().query("bos_attachment", new QFilter[] {filter}, null)) {
            out.add(new java.util.LinkedHashMap<>(row.values()));
        }
        return out;
    }

    /** Removes every stored attachment of the record (all panels). */
    public static void remove(String formId, Object pkId) {
        QFilter filter = new QFilter("formid", "=", formId).and(new QFilter("pkid", "=", String.valueOf(pkId)));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.get().query("bos_attachment", new QFilter[] {filter}, null)) {
            ids.add(row.getPkValue());
        }
        Store.get().delete("bos_attachment", ids);
    }
}
