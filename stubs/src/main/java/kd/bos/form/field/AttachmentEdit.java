// Stand-in of the platform's attachment field, not the platform: records the upload view it opens.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mservice.svc.attach.IAttachmentEdit;

public class AttachmentEdit extends Control implements IAttachmentEdit {

    @Override
    public void openEntryUploadView(int row, boolean showUploadButton) {
        shown.put("uploadViewRow", row);
    }
}
