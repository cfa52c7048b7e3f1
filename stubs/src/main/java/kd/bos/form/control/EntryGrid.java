// Stand-in of the platform's entry grid, not the platform: records hidden row operations and cell styles.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    public void hideOperateItems(String operationColumnKey, int row, List<String> itemKeys) {
        ((List<String>) shown.computeIfAbsent("hiddenItems", k -> new ArrayList<String>())).add(row + ":" + itemKeys);
    }

    @SuppressWarnings("unchecked")
    public void setCellStyle(List<CellStyle> styles) {
        List<String> list = (List<String>) shown.computeIfAbsent("cellStyles", k -> new ArrayList<String>());
        for (CellStyle s : styles) {
            list.add(s.getRow() + ":" + s.getFieldKey() + "=" + s.getForeColor());
        }
    }

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        listeners.add(listener);
    }

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        listeners.add(listener);
    }

    /** Sets a property of a column (e.g. "vi", visible); the screen records it as column.PROPERTY. */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        shown.put(fieldKey + "." + property, value);
    }
}
