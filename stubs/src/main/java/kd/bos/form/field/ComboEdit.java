// Stand-in of the platform's drop-down field, not the platform: records the items it offers.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        shown.put("items", items.toString());
    }
}
