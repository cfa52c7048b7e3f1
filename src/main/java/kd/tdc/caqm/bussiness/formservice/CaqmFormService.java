package kd.tdc.caqm.bussiness.formservice;

import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;

/**
 * Form-side helpers shared by the certification plug-ins.
 */
public class CaqmFormService {

    /**
     * Fixes the named columns of a list at its left edge, so that they stay in sight while the list scrolls.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args, List<String> fieldKeys) {
        for (IListColumn column : args.getListColumns()) {
            if (fieldKeys.contains(column.getListFieldKey())) {
                column.setFixed(true);
            }
        }
    }
}
