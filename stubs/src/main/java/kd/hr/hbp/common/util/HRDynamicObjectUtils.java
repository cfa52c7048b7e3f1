// Stand-in of the HR base layer's data object utility, not the HR base layer.
package kd.hr.hbp.common.util;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    /** Copies every value but the primary key from one object to another. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> e : Store.copy(source).values().entrySet()) {
            if (!"id".equals(e.getKey())) {
                target.set(e.getKey(), e.getValue());
            }
        }
    }
}
