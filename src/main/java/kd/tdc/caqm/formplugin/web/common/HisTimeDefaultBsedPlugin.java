/*
 * Gives each new record a bsed value of the current date, truncated by
 * HRDateTimeUtils.truncateDate so its time of day is cut away.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.Date;
import java.util.EventObject;

import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class HisTimeDefaultBsedPlugin extends HRDataBaseEdit {
    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认当前统一到当天
        getModel().setValue("bsed", HRDateTimeUtils.truncateDate(new Date()));
    }
}
