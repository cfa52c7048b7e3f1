// Stand-in of the platform's Html control, not the platform.
package kd.bos.form.control;

public class Html extends Control {

    public void setConent(String conent) {
        shown.put("conent", conent);
    }
}
