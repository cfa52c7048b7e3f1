// Stand-in of the platform's selected list row, not the platform.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue;
    private String name;
    private String number;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** Rows are the same when their primary keys are (a number whatever its Java type). */
    @Override
    public boolean equals(Object other) {
        return other instanceof ListSelectedRow
            && String.valueOf(primaryKeyValue).equals(String.valueOf(((ListSelectedRow) other).primaryKeyValue));
    }

    @Override
    public int hashCode() {
        return String.valueOf(primaryKeyValue).hashCode();
    }
}
