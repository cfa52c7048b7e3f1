// Stand-in of the platform's field editor, not the platform.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
