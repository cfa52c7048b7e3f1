package kd.tdc.caqm.bussiness.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineResultEnum;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

/**
 * Small view and data helpers shared by the certification plug-ins.
 */
public class CommonUtils {

    /**
     * Shows a text in a label of the view.
     */
    public static void setLableVal(IFormView view, String labelKey, String value) {
        Label label = view.getControl(labelKey);
        label.setText(value);
    }

    /**
     * Replaces the rows of an entry with one row per map, each field taken from the map under its own name (as data
     * of the form: no change events).
     */
    public static void setDataForEntry(IFormView view, String entryKey, String[] fields, List<Map<String, Object>> rows) {
        IDataModel model = view.getModel();
        model.deleteEntryData(entryKey);
        if (rows == null || rows.isEmpty()) {
            return;
        }
        int[] created = model.batchCreateNewEntryRow(entryKey, rows.size());
        model.beginInit();
        for (int i = 0; i < created.length; i++) {
            for (String field : fields) {
                if (rows.get(i).containsKey(field)) {
                    model.setValue(field, rows.get(i).get(field), created[i]);
                }
            }
        }
        model.endInit();
    }

    /**
     * Removes every row of an entry.
     */
    public static void deleteEntity(IFormView view, String entryKey) {
        view.getModel().deleteEntryData(entryKey);
    }

    /**
     * Share of passed examinations (examineresult PASS) among the given ones, as "66.7%"; "0%" for none.
     */
    public static String caculateRadio(List<DynamicObject> examines) {
        if (examines == null || examines.isEmpty()) {
            return "0%";
        }
        long pass = examines.stream().filter(e -> ExamineResultEnum.PASS.getNumber().equals(e.getString("examineresult"))).count();
        return new BigDecimal(pass * 100).divide(new BigDecimal(examines.size()), 1, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * Midnight of 1 January of the current year.
     */
    public static Date getFristDayOfCurrYear() {
        return Date.from(LocalDate.now().withDayOfYear(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The last node of an activity chain ("a->b->c" split on the separator, here ">"), without the separator's
     * remains; "" for an empty chain.
     */
    public static String getLastChainNode(String chain, String separator) {
        if (chain == null || chain.isEmpty()) {
            return "";
        }
        String[] nodes = chain.split(java.util.regex.Pattern.quote(separator));
        String last = nodes[nodes.length - 1];
        return last.endsWith("-") ? last.substring(0, last.length() - 1) : last;
    }
}
