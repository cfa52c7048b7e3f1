// Stand-in of the platform's list column, not the platform.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    boolean isFixed();

    void setFixed(boolean fixed);
}
