package kd.tdc.caqm.bussiness.application.external;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the form designer's metadata: the extension fields that a customer added to a form, one record of
 * bos_formextfield each (formid, key, name, range = MatchExtendFieldRangeEnum number, mustinput).
 */
public class MetaFormDesignApplicationService {

    private static final HRBaseServiceHelper EXT_FIELD = new HRBaseServiceHelper("bos_formextfield");

    /**
     * The must-input flags of the form's fields, Base64 of a Map&lt;String, Boolean&gt;: the given flags, where
     * an extension-field record of the form for the same key overrides its flag.
     */
    public String setMustInputFlag(String formId, Map<String, Boolean> fieldFlags) {
        Map<String, Boolean> flags = new HashMap<>(fieldFlags);
        for (DynamicObject field : EXT_FIELD.loadDynamicObjectArray(new QFilter[] {new QFilter("formid", "=", formId)})) {
            if (flags.containsKey(field.getString("key"))) {
                flags.put(field.getString("key"), field.getBoolean("mustinput"));
            }
        }
        return SerializationUtils.serializeToBase64(flags);
    }

    /**
     * The form's extension fields of a range as a JSON list of {key, name, mustInput}; "[]" when there are
     * none.
     */
    public String getExtendFieldToJSONString(String formId, int range) {
        List<Map<String, Object>> fields = new ArrayList<>();
        QFilter filter = new QFilter("formid", "=", formId).and(new QFilter("range", "=", range));
        for (DynamicObject field : EXT_FIELD.loadDynamicObjectArray(new QFilter[] {filter})) {
            Map<String, Object> one = new HashMap<>(4);
            one.put("key", field.getString("key"));
            one.put("name", field.getString("name"));
            one.put("mustInput", field.getBoolean("mustinput"));
            fields.add(one);
        }
        return SerializationUtils.toJsonString(fields);
    }
}
