package kd.tdc.caqm.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Attachment helpers of the certification forms.
 */
public class AttachmentUtils {

    /**
     * Shows in a panel of the plug-in's form the attachments stored on a panel of another record.
     */
    public void panelDataToOtherPanel(AbstractFormPlugin plugin, String formId, Object pkId, String fromPanelKey,
        String toPanelKey) {
        AttachmentPanel panel = plugin.getView().getControl(toPanelKey);
        panel.bindData(AttachmentServiceHelper.getAttachments(formId, pkId, fromPanelKey));
    }

    /**
     * Collapses the container when the bill has no stored attachment on the attachment panel, else expands it.
     */
    public static void containerCollapse(AbstractFormPlugin plugin, String attachmentPanelKey, String containerKey) {
        containerCollapse(plugin, attachmentPanelKey, containerKey, true);
    }

    /**
     * As above, but with collapseEmpty false the container stays expanded even without attachments.
     */
    public static void containerCollapse(AbstractFormPlugin plugin, String attachmentPanelKey, String containerKey,
        boolean collapseEmpty) {
        boolean empty = AttachmentServiceHelper.getAttachments(plugin.getView().getEntityId(),
            plugin.getModel().getDataEntity().getPkValue(), attachmentPanelKey).isEmpty();
        Container container = plugin.getView().getControl(containerKey);
        container.setCollapse(collapseEmpty && empty);
    }

    /**
     * The rows an attachment panel shows for the files of an attachment field (its bd_attachment records):
     * {uid, name, url, size, attPkId, entityNum, billPkId}.
     */
    public static List<Map<String, Object>> buildAttachmentDataFromEdit(DynamicObjectCollection attachmentField,
        String entityId, String pkId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : attachmentField) {
            DynamicObject file = row.getDynamicObject("fbasedataid");
            if (file == null) {
                file = new HRBaseServiceHelper("bd_attachment").loadDynamicObject(row.get("fbasedataid_id"));
            }
            if (file == null) {
                continue;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("uid", file.getString("uid"));
            data.put("name", file.getString("name"));
            data.put("url", file.getString("url"));
            data.put("size", file.get("size"));
            data.put("attPkId", file.getPkValue());
            data.put("entityNum", entityId);
            data.put("billPkId", pkId);
            rows.add(data);
        }
        return rows;
    }

    /**
     * The bd_attachment records of the panel rows, in their order: a row already stored (attPkId, or its uid) keeps
     * its record; a new upload is stored as a record of the form's field (entitynum, fieldkey, billpkid).
     */
    public static List<DynamicObject> panelDataToFieldEntry(AbstractFormPlugin plugin, String formId, String fieldKey,
        List<Map<String, Object>> panelData) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bd_attachment");
        List<DynamicObject> files = new ArrayList<>();
        for (Map<String, Object> data : panelData) {
            DynamicObject file = data.get("attPkId") == null ? null : helper.loadDynamicObject(data.get("attPkId"));
            if (file == null && data.get("uid") != null) {
                file = helper.loadDynamicObject(new QFilter("uid", "=", data.get("uid")));
            }
            if (file == null) {
                file = helper.generateEmptyDynamicObject();
                file.set("uid", data.get("uid"));
                file.set("name", data.get("name"));
                file.set("url", data.get("url"));
                file.set("size", data.get("size"));
                file.set("entitynum", formId);
                file.set("fieldkey", fieldKey);
                file.set("billpkid", plugin.getModel().getDataEntity().getString("id"));
                helper.saveOne(file);
            }
            files.add(file);
        }
        return files;
    }

    /**
     * As above, for the rows the attachment panel shows now.
     */
    public static List<DynamicObject> panelDataToFieldEntry(AbstractFormPlugin plugin, String formId, String panelKey,
        String fieldKey) {
        AttachmentPanel panel = plugin.getView().getControl(panelKey);
        return panelDataToFieldEntry(plugin, formId, fieldKey, panel.getAttachmentData());
    }

    /**
     * Shows the files of an attachment field in the attachment panel.
     */
    public static void fieldEntryToPanel(AbstractFormPlugin plugin, DynamicObjectCollection attachmentField, String pkId,
        String panelKey) {
        AttachmentPanel panel = plugin.getView().getControl(panelKey);
        panel.bindData(buildAttachmentDataFromEdit(attachmentField, plugin.getView().getEntityId(), pkId));
    }

    /**
     * Empties the attachment panel.
     */
    public static void clearPanel(AbstractFormPlugin plugin, String panelKey) {
        AttachmentPanel panel = plugin.getView().getControl(panelKey);
        panel.bindData(new ArrayList<>());
    }
}
