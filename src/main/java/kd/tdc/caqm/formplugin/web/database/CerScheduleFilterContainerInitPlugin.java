/*
 * Sets default values for the list's common filter columns, but only when the "source" show
 * parameter equals "applylink", the value CerScheduleListPlugin sends when its applynumber link is
 * clicked. It clears the organization-name filter, preselects the CER_IN and CER_DONE certificate
 * statuses, and, when a planId is given, preselects that plan in the plan-name filter. When the
 * list is opened any other way, the defaults stay as the parent set them.
 */
package kd.tdc.caqm.formplugin.web.database;

import com.google.common.collect.Lists;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;

public class CerScheduleFilterContainerInitPlugin extends HRCoreBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if ("applylink".equals(customParams.get("source"))){
            String planId = (String) customParams.get("planId");
            args.getCommonFilterColumns().forEach(filterColumn -> {
                String fieldName = filterColumn.getFieldName();
                if (HRStringUtils.equals("org.name",fieldName)){
                    filterColumn.setDefaultValues(new Object[]{""});
                }
                // 默认获取办证中和已总结的
                if (HRStringUtils.equals("cerstatus",fieldName)){
                    filterColumn.setDefaultValues(Lists.newArrayList(CerStatusEnum.CER_IN.getNumber(),CerStatusEnum.CER_DONE.getNumber()));
                }
                // Without a planId, the plan-name filter keeps its default while the other two
                // filters are still set.
                if (HRStringUtils.equals("cerplan.name",fieldName) && planId != null){
                    filterColumn.setDefaultValues(new Object[]{planId});
                }
            });
        }
    }
}
