// Stand-in of the platform, not the platform: the data cache of a table; clearing it is recorded.
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.List;

public class DataEntityCacheManager {

    /** The tables whose cache was cleared, in order. */
    public static final List<String> CLEARED = new ArrayList<>();

    private final String table;

    public DataEntityCacheManager(String table) {
        this.table = table;
    }

    public void removeByDt() {
        CLEARED.add(table);
    }
}
