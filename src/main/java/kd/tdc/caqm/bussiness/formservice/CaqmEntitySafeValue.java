package kd.tdc.caqm.bussiness.formservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Reads values of a form's data by path without failing on an empty reference on the way.
 */
public class CaqmEntitySafeValue {

    /**
     * The value at a dotted path of the form's data (e.g. "createorg.id") as a long; null when it is empty.
     */
    public static Long getLong(AbstractFormPlugin plugin, String path) {
        DynamicObject data = plugin.getModel().getDataEntity();
        Object value = data.get(path);
        return value == null ? null : DynamicObject.toLong(value);
    }
}
