// Stand-in of the platform's Image control, not the platform.
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String url) {
        shown.put("url", url);
    }
}
