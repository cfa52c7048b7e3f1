// Stand-in of the platform's attachment panel, not the platform: holds the attachment rows it is given.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> data = new ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        listeners.add(listener);
    }

    public void bindData(List<Map<String, Object>> rows) {
        data.clear();
        data.addAll(rows);
        shown.put("attachments", new ArrayList<>(data));
    }

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(data);
    }

    public void remove(Map<String, Object> attachment) {
        data.remove(attachment);
        shown.put("attachments", new ArrayList<>(data));
    }
}
