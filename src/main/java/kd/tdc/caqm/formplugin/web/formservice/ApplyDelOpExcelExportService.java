/*
 * Turns the result of a batch delete validation into Excel-ready data: a fixed list of ten column
 * heads and one row map per certification application bill. Failure messages from the
 * OperationResult are first grouped by bill id. Each bill is then flattened into name strings, a
 * yes/no success flag and its messages as the failure reason. ApplyBatchDeleteFormService calls
 * both methods and hands the two lists to the confirmation page, so the head keys and row-map keys
 * must stay identical.
 */
package kd.tdc.caqm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ApplyDelOpExcelExportService {
    /**
     * @return java.util.List<kd.hr.hbp.business.servicehelper.HRExportHeadObject>
     * @description 生成列表的表头，并返回
     */
    public List<HRExportHeadObject> createExcelHeadData() {
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        // The first argument of each head is the row-map key that createExcelExportData fills, and
        // the order of this list is the order in which the heads are passed on.
        headDatalist.add(new HRExportHeadObject("isdosuccess", ResManager.loadKDString("是否成功删除", "ApplyDelOpExcelExportService_0",
                "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("excelreason", ResManager.loadKDString("失败原因", "ExcealExport_1",
                "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("person", ResManager.loadKDString("员工姓名", "ExcealExport_2",
                "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("personnum", ResManager.loadKDString("工号", "ExcealExport_3",
                "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("org", ResManager.loadKDString("人才管理组织", "ExcealExport_4",
                "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("adminorg", ResManager.loadKDString("部门", "ExcealExport_5",
                "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("cerstand", ResManager.loadKDString("申请认证标准", "ExcealExport_6",
                "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("cerlevel", ResManager.loadKDString("申请认证等级", "ExcealExport_7",
                "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("submiter", ResManager.loadKDString("提交人", "ExcealExport_12",
                "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("submittime", ResManager.loadKDString("提交日期", "ExcealExport_13",
                "tdc-caqm-formplugin", new Object[0])));
        return headDatalist;
    }

    /**
     * @param operationResult 执行服务后的结果
     * @param qualBills 待导出的认证申请单据
     * @return 导出的行数据
     * @description 将执行结果按格式导出
     */
    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult, DynamicObject[] qualBills) {

        // Only error and validation messages are collected, so a bill with none is reported as
        // successful.
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Each primary key is turned into a Long through its string form, so keys must be numeric;
        // a non-numeric key makes Long.valueOf throw. When one bill has several messages, the
        // merge joins them with the line separator: bill 1001 with messages A and B maps to A and
        // B on two lines.
        final Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage,
                (v1, v2) -> v1 + System.lineSeparator() + v2));

        List<Map<String, Object>> exportData = new ArrayList<>(10);
        // Each queried bill gets one row, in array order, even when the result holds no message
        // for it.
        for (DynamicObject qual : qualBills) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            final DynamicObject person = qual.getDynamicObject("person");
            // A bill with no person gets empty strings for both name and number, so the row still
            // carries both keys.
            if (HRObjectUtils.isEmpty(person)) {
                excelRowData.put("person", "");
                excelRowData.put("personnum", "");
            } else {
                excelRowData.put("person", person.getString("name"));
                excelRowData.put("personnum", person.getString("number"));
            }
            // Each dotted path reads the name of a referenced object, and that reference must be
            // in the field list the caller queried.
            excelRowData.put("org", qual.getString("org.name"));
            excelRowData.put("adminorg", qual.getString("adminorghis.name"));
            excelRowData.put("cerstand", qual.getString("cerstand.name"));
            excelRowData.put("cerlevel", qual.getString("cerlevel.name"));
            excelRowData.put("submiter", qual.getString("submiter.name"));
            // When submittime is null, no entry is put, so the key is absent from the row rather
            // than mapped to an empty string.
            if (qual.getDate("submittime") != null) {
                excelRowData.put("submittime", HRDateTimeUtils.format(qual.getDate("submittime"), "yyyy-MM-dd"));
            }
            // The long id is boxed to Long for the lookup, which matches the Long keys built
            // above.
            long billId = qual.getLong("id");
            String errorMessage = errorInfo.get(billId);
            // A null or empty message marks the bill as deleted (是); any text marks it as failed
            // (否).
            excelRowData.put("isdosuccess", HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是",
                    "ExcealExport_10", "tdc-caqm-formplugin", new Object[0]) :
                    ResManager.loadKDString("否","ExcealExport_11",
                            "tdc-caqm-formplugin", new Object[0]));
            // For a successful bill this stores null, leaving the reason cell without a value.
            excelRowData.put("excelreason", errorMessage);

            exportData.add(excelRowData);
        }
        return exportData;
    }
}
