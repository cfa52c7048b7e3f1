// Stand-in of the sibling app's licence check, not the sibling app: it stands for a licence server and always refuses.
package kd.tdc.tdcs.bussiness.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TDCSCertCommonHelper {

    private static final String MESSAGE = "许可校验未通过：当前环境没有可用的许可。";

    /** Answers infoType FORBIDDEN with a message, whatever the licence and form. */
    public static Map<String, Object> verifyCert(String licenceKey, String formId) {
        Map<String, Object> result = new HashMap<>();
        result.put("infoType", "FORBIDDEN");
        result.put("message", MESSAGE);
        return result;
    }

    /** Answers STATE FORBID with DATA.message, whatever the licence, form and persons. */
    public static Map<String, Object> verifyCertByPersonId(String licenceKey, String formId, List<Long> personIds) {
        Map<String, Object> data = new HashMap<>();
        data.put("message", MESSAGE);
        Map<String, Object> result = new HashMap<>();
        result.put("STATE", "FORBID");
        result.put("DATA", data);
        return result;
    }
}
