// Stand-in of the platform's card entry control, not the platform: records the children hidden per row.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    @SuppressWarnings("unchecked")
    public void setChildVisible(boolean visible, int row, String... keys) {
        List<String> list = (List<String>) shown.computeIfAbsent("childVisible", k -> new ArrayList<String>());
        for (String key : keys) {
            list.add(row + ":" + key + "=" + visible);
        }
    }
}
