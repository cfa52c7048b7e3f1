// Stand-in of the platform's tab page metadata, not the platform.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class TabPageAp extends ControlAp {

    public void setId(String id) {
        setKey(id);
    }
}
