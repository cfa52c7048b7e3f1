// Stand-in of the platform's vector (icon) control, not the platform.
package kd.bos.form.control;

public class Vector extends Control {
}
