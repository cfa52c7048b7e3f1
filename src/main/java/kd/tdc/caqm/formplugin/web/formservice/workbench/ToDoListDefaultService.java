/*
 * Presets the common filter columns of a list opened from the workbench, using values passed in
 * the form's custom parameters. The method does nothing unless "fromWorkBench" is present. For
 * each filter column it first sets a base default, either the org id or a blank. It then lets any
 * matching field-specific rule overwrite that default. The "isplan" and "isoverdue" rules also
 * store their value in the view's page cache.
 */
package kd.tdc.caqm.formplugin.web.formservice.workbench;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.domain.database.enums.ScheduleStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.bussiness.domain.qual.QualExamStatusEnum;

public class ToDoListDefaultService {

    /**
     * Reads the customParams keys "fromWorkBench", "entityNum", "cerstatus", "cerplan", "isplan",
     * "actvstatus" and "isoverdue". Because the checks below run in order, the last matching check
     * decides a column's final defaults.
     */
    public static void setListDefaultValues(FilterContainerInitArgs args, Map<String, Object> customParams, Object bosOrgId, IFormView view) {
        if (customParams.get("fromWorkBench") != null) {
            args.getCommonFilterColumns().forEach(filterColumn -> {
                String fieldName = filterColumn.getFieldName();
                // Only the "caqm_cerplan" entity gets its org column (org.name or useorg.id)
                // preset to bosOrgId. Every other column starts as a blank, which the checks below
                // may then replace.
                if ("caqm_cerplan".equals(customParams.get("entityNum")) && bosOrgId != null && ("org.name".equals(fieldName) || "useorg.id".equals(fieldName))) {
                    filterColumn.setDefaultValues(new Object[]{bosOrgId});
                } else {
                    filterColumn.setDefaultValues(new Object[]{""});
                }
                //默认筛选未考试的
                if (HRStringUtils.equals("qualstatus", fieldName)) {
                    filterColumn.setDefaultValues(new Object[]{QualExamStatusEnum.QUALEXAM_NO.getNumber()});
                }
                //默认筛选考试安排中
                if (HRStringUtils.equals("examinestatus", fieldName)) {
                    filterColumn.setDefaultValues(new Object[]{ExamineArrangeEnum.ARRANGE_START.getNumber()});
                }
                if (HRStringUtils.equals("dealstatus", fieldName)) {
                    // Takes the same "cerstatus" list that the cerstatus column uses, but with no
                    // fallback when the list is missing or empty.
                    List<Object> dealStatus = (List<Object>) customParams.get("cerstatus");
                    filterColumn.setDefaultValues(dealStatus);
                }
                //默认筛选考试安排中
                if (HRStringUtils.equals("arrangestatus", fieldName)) {
                    filterColumn.setDefaultValues(new Object[]{ExamineArrangeEnum.ARRANGE_START.getNumber()});
                }

                if (HRStringUtils.equals("scdustatus", fieldName)) {
                    filterColumn.setDefaultValues(new Object[]{ScheduleStatusEnum.HAS_START.getCode()});
                }

                //默认筛选考证状态为考证中的
                if (HRStringUtils.equals("cerstatus", fieldName)) {
                    List<Object> statusList = (List<Object>) customParams.get("cerstatus");
                    // A null or empty list falls back to the single CER_IN status. Otherwise the
                    // caller's statuses are used as given.
                    if (CollectionUtils.isEmpty(statusList)) {
                        filterColumn.setDefaultValues(new Object[]{CerStatusEnum.CER_IN.getNumber()});
                    } else {
                        filterColumn.setDefaultValues(statusList);
                    }
                }
                if (HRStringUtils.equals("cerplan.name", fieldName)&&customParams.get("cerplan")!=null) {
                    List<Long> cerPlanIds = (List<Long>) customParams.get("cerplan");
                    // The filter takes ids as strings, so [101L, 202L] becomes ["101", "202"].
                    List<Object> collect = cerPlanIds.stream().map(id -> id.toString()).collect(Collectors.toList());
                    filterColumn.setDefaultValues(collect);
                }
                if (HRStringUtils.equals("isplan", fieldName) &&  customParams.get("isplan")!=null) {
                    // Only the presence of "isplan" matters here. Both the cache and the filter
                    // get "1" whatever value was passed.
                    view.getPageCache().put("isplan","1");
                    filterColumn.setDefaultValues(new Object[]{"1"});
                }
                if (HRStringUtils.equals("actvstatus", fieldName) &&  customParams.get("actvstatus")!=null) {
                    Object acvtStatus = customParams.get("actvstatus");
                    filterColumn.setDefaultValues(new Object[]{acvtStatus});
                }


                if (HRStringUtils.equals("isoverdue", fieldName) &&  customParams.get("isoverdue")!=null) {
                    Object isOverdue = customParams.get("isoverdue");
                    // The cache keeps the value's string form, so Boolean true is stored as
                    // "true". The filter gets the raw object.
                    view.getPageCache().put("isoverdue", isOverdue==null?"":String.valueOf(isOverdue));
                    filterColumn.setDefaultValues(new Object[]{isOverdue});
                }
            });
        }
    }

}
