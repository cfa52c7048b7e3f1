// Stand-in of the platform's page cache, not the platform.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    void batchRemove(java.util.List<String> keys);
}
