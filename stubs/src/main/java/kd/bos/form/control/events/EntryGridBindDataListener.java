// Stand-in of the platform's listener, not the platform.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(java.util.EventObject evt) {}

}
