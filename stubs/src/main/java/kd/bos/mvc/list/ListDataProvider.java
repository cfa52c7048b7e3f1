// Stand-in of the platform's list data provider, not the platform: pages the rows that host.HostListView read from the store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ListDataProvider {
    private List<DynamicObject> rows = new ArrayList<>();

    /** Set by the host's list before it asks for a page. */
    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        int from = Math.min(start, rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new DynamicObjectCollection(new DynamicObjectType("listpage"), null, rows.subList(from, to));
    }
}
