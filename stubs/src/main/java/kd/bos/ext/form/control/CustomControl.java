// Stand-in of the platform's custom control, not the platform: records the data pushed to it.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public void setData(Object data) {
        shown.put("data", data);
    }
}
