// Stand-in of the HR base layer, not the HR base layer: reads the id and name of a data object.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {

    /** The object's id, 0 for no object. */
    public static long getId(DynamicObject obj) {
        return obj == null ? 0L : DynamicObject.toLong(obj.getPkValue());
    }

    /** The object's name, null for no object. */
    public static String getName(DynamicObject obj) {
        return obj == null ? null : obj.getString("name");
    }
}
