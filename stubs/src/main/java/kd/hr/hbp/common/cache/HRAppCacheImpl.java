// Stand-in of the HR base layer's application cache, not the HR base layer: values by key in memory.
package kd.hr.hbp.common.cache;

import java.util.concurrent.ConcurrentHashMap;

public class HRAppCacheImpl {
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        return (T) values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
