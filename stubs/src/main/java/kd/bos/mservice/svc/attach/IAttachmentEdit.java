// Stand-in of the platform, not the platform: an attachment field of an entry.
package kd.bos.mservice.svc.attach;

public interface IAttachmentEdit {

    /** Opens the upload view of the field on an entry row. */
    void openEntryUploadView(int row, boolean showUploadButton);
}
