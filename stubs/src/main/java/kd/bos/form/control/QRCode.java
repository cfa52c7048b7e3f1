// Stand-in of the platform's QRCode control, not the platform.
package kd.bos.form.control;

public class QRCode extends Control {

    public void setUrl(String url) {
        shown.put("url", url);
    }
}
