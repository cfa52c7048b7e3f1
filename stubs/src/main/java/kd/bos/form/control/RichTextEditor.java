// Stand-in of the platform's RichTextEditor control, not the platform.
package kd.bos.form.control;

public class RichTextEditor extends Control {

    public void setText(String text) {
        shown.put("text", text);
    }

    public String getText() {
        Object v = shown.get("text");
        return v == null ? null : v.toString();
    }
}
