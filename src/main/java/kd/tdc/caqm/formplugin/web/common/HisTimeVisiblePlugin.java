/*
 * Trims a bill list when it is opened to show history versions: the option custom parameter
 * decides whether the list loses its operation column and its insert button.
 */
package kd.tdc.caqm.formplugin.web.common;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;

/**
 * 时态子页面核查
 */
public class HisTimeVisiblePlugin extends HRCoreBaseBillList {

    private final Set<String> REMOVE_COLS = Sets.newHashSet("listoperatecol");

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if (HRStringUtils.equals(option, "showhisversion")){
            // Columns are dropped before the list is built, so they never appear; any other option
            // value leaves the list unchanged.
            args.getListColumns().removeIf(column -> REMOVE_COLS.contains(column.getListFieldKey()));
            this.getView().setVisible(Boolean.FALSE, "insertdatabtn");
        }
    }
}
