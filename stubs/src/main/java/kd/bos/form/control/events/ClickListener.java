// Stand-in of the platform's listener, not the platform.
package kd.bos.form.control.events;

public interface ClickListener {
    default void click(java.util.EventObject evt) {}

}
