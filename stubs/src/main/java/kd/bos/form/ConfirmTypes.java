// Stand-in of the platform's confirm kinds, not the platform.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
