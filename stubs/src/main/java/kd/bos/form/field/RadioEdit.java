// Stand-in of the platform's radio button editor, not the platform.
package kd.bos.form.field;

public class RadioEdit extends FieldEdit {
}
