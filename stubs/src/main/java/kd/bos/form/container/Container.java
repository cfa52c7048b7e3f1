// Stand-in of the platform's container control, not the platform.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    public void setCollapse(boolean collapse) {
        shown.put("collapse", collapse);
    }
}
