package kd.tdc.caqm.bussiness.formservice.quastandard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Form-side helpers of the qualification-standard forms: the customer's extension fields of the rank,
 * group and item pages (described by the JSON of MetaFormDesignApplicationService.getExtendFieldToJSONString:
 * a list of {key, name, mustInput}) and the empty-entry tip of a capability-item page.
 */
public class QuaStandardFormService {

    private static List<Map> fields(String extendJson) {
        if (StringUtils.isBlank(extendJson)) {
            return Collections.emptyList();
        }
        return SerializationUtils.fromJsonStringToList(extendJson, Map.class);
    }

    /**
     * The values of the extension fields read from a data object or row: field key -> value.
     */
    public static Map<String, Object> getExtendValueFromDyObj(String extendJson, DynamicObject obj) {
        Map<String, Object> values = new HashMap<>();
        for (Map field : fields(extendJson)) {
            String key = (String) field.get("key");
            values.put(key, obj.get(key));
        }
        return values;
    }

    /**
     * The names of the must-input extension fields that have no value.
     */
    public static List<String> checkExtendMustInput(String extendJson, Map<String, Object> values) {
        List<String> missing = new ArrayList<>();
        for (Map field : fields(extendJson)) {
            Object value = values.get(field.get("key"));
            if (Boolean.TRUE.equals(field.get("mustInput")) && (value == null || StringUtils.isBlank(value.toString()))) {
                missing.add((String) field.get("name"));
            }
        }
        return missing;
    }

    /**
     * Sets the extension fields of the plug-in's form from the values: on the head when row is
     * Integer.MAX_VALUE, else on that row of the entry that holds the field.
     */
    public static void setExtendFieldViewValue(String extendJson, AbstractFormPlugin plugin, Map<String, Object> values,
        int row) {
        if (values == null) {
            return;
        }
        for (Map field : fields(extendJson)) {
            String key = (String) field.get("key");
            if (values.containsKey(key)) {
                if (row == Integer.MAX_VALUE) {
                    plugin.getModel().setValue(key, values.get(key));
                } else {
                    plugin.getModel().setValue(key, values.get(key), row);
                }
            }
        }
    }

    /**
     * Copies the extension fields' values into the parameters handed to a child page.
     */
    public static void setExtendFieldViewValue(String extendJson, Map<String, Object> params, Map<String, Object> values) {
        if (values == null) {
            return;
        }
        for (Map field : fields(extendJson)) {
            String key = (String) field.get("key");
            if (values.containsKey(key)) {
                params.put(key, values.get(key));
            }
        }
    }

    /**
     * Shows the empty tip (emptytipsflex) of a capability-item page while its entry has no rows.
     */
    public void setEmptyTipsFlexVisible(IFormView view) {
        view.setVisible(view.getModel().getEntryRowCount("entryentity") == 0, "emptytipsflex");
    }
}
