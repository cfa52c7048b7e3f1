// Stand-in of the platform's list column description, not the platform.
package kd.bos.entity.list.column;

public class ColumnDesc {
    private final String fieldKey;

    public ColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
