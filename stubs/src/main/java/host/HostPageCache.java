// Part of the host stand-in, not the platform: a view's page cache.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * Keeps values only in this object's own map, for the object's lifetime.
 */
public class HostPageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void put(Map<String, String> more) {
        values.putAll(more);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }

    @Override
    public void batchRemove(java.util.List<String> keys) {
        keys.forEach(values::remove);
    }
}
