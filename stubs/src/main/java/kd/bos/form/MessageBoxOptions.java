// Stand-in of the platform's message box buttons, not the platform.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, None
}
