// Stand-in of the platform's bill list control, not the platform.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
}
