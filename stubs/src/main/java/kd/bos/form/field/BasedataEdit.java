// Stand-in of the platform's reference (F7) field, not the platform: its F7 listeners are fired by host.FormHost.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Opens the F7 list; the host records that it was opened (the pick is a set of the field). */
    public void click() {
        shown.merge("f7opened", 1, (a, b) -> (Integer) a + (Integer) b);
    }
}
