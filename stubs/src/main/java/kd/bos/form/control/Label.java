// Stand-in of the platform's Label control, not the platform.
package kd.bos.form.control;

public class Label extends Button {

    public void setText(String text) {
        shown.put("text", text);
    }

    public String getText() {
        Object v = shown.get("text");
        return v == null ? null : v.toString();
    }

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        listeners.add(listener);
    }
}
