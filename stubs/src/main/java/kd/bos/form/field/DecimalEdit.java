// Stand-in of the platform's decimal editor, not the platform.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
