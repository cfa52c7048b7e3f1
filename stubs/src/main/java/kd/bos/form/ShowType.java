// Stand-in of the platform's show types, not the platform.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer, InCurrentForm, Floating
}
