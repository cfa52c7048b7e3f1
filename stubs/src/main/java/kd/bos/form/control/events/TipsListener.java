// Stand-in of the platform's listener, not the platform.
package kd.bos.form.control.events;

public interface TipsListener {
    default void beforeShowTips(BeforeShowTipsEvent evt) {}

    default void afterShowTips(AfterShowTipsEvent evt) {}

}
