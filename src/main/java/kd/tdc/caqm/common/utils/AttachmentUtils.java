package kd.tdc.caqm.common.utils;

import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;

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
}
