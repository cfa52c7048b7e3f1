// Stand-in of the platform's listener, not the platform.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
