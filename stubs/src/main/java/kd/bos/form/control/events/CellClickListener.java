// Stand-in of the platform's listener, not the platform.
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent evt) {}

    default void cellDoubleClick(CellClickEvent evt) {}

}
