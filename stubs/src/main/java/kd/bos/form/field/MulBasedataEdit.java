// Stand-in of the platform's multi-select reference (F7) field, not the platform.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
