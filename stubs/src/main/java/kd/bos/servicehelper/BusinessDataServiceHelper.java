// Stand-in of the platform's data service, not the platform: reads and writes host.Store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Reads entity records from host.Store by filter, ignoring the fields argument, so every stored
 * property comes back.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        return Store.get().query(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject obj : Store.get().query(entityName, filters, null)) {
            out.put(obj.getPkValue(), obj);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadFromCache(entityName, "", new QFilter[] {new QFilter("id", "in", pks)});
    }
}
