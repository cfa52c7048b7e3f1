// Stand-in of the HR base layer's application cache, not the HR base layer.
package kd.hr.hbp.common.cache;

import java.util.HashMap;
import java.util.Map;

public class HRAppCache {
    private static final Map<String, HRAppCacheImpl> CACHES = new HashMap<>();

    public static synchronized Object get(String app) {
        return CACHES.computeIfAbsent(app, k -> new HRAppCacheImpl());
    }
}
