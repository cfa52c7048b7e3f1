/*
 * Turns the result of a batch delete validation, together with the queried appeal bills, into
 * header and row data for an Excel export. Row maps are keyed by the same identifiers as the
 * header list, so each value lands in its matching column. Errors are matched to bills through the
 * bill id.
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

/**
 * 批量删除Excel导出
 *
 */
public class AppealDelOpExcelExportService {

    /**
     * Defines eight columns in display order. The first two show whether the row succeeded and why
     * it failed, and the rest describe the appeal bill.
     */
    public List<HRExportHeadObject> createExcelHeadData() {
        List<HRExportHeadObject> headDatalist = new ArrayList(16);
        headDatalist.add(new HRExportHeadObject("isdosuccess", ResManager.loadKDString("是否成功删除", "ApplyDelOpExcelExportService_0", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("excelreason", ResManager.loadKDString("失败原因", "ExcealExport_1", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("billno", ResManager.loadKDString("认证申诉单编码", "ExcealExport_15", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("person", ResManager.loadKDString("员工姓名", "ExcealExport_2", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("personnum", ResManager.loadKDString("工号", "ExcealExport_3", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("cerstand", ResManager.loadKDString("申请认证标准", "ExcealExport_6", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("cerlevel", ResManager.loadKDString("申请认证等级", "ExcealExport_7", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("appealtime", ResManager.loadKDString("申诉日期", "ExcealExport_14", "tdc-caqm-formplugin", new Object[0])));
        return headDatalist;
    }

    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult, DynamicObject[] qualBills) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // The operation result's primary keys are turned into Long through toString, so a key that
        // is not numeric throws NumberFormatException.
        Map<Long, String> errorInfo = (Map) allErrorOrValidateInfo.stream().collect(Collectors.toMap((opInfo) -> {
            return Long.valueOf(opInfo.getPkValue().toString());
        }, IOperateInfo::getMessage, (v1, v2) -> {
            return v1 + System.lineSeparator() + v2;
        }));
        List<Map<String, Object>> exportData = new ArrayList(10);
        DynamicObject[] bills = qualBills;
        // An empty array yields an empty list, so the Excel has only headers.
        int billCount = qualBills.length;

        for(int i = 0; i < billCount; ++i) {
            DynamicObject qual = bills[i];
            Map<String, Object> excelRowData = new HashMap(16);
            excelRowData.put("billno", qual.getString("billno"));
            DynamicObject person = qual.getDynamicObject("person");
            // A bill without a person still gets blank name and number cells, so the columns stay
            // aligned.
            if (HRObjectUtils.isEmpty(person)) {
                excelRowData.put("person", "");
                excelRowData.put("personnum", "");
            } else {
                excelRowData.put("person", person.getString("name"));
                excelRowData.put("personnum", person.getString("number"));
            }
            // Dotted paths read the name of the referenced standard and level records.
            excelRowData.put("cerstand", qual.getString("cerstand.name"));
            excelRowData.put("cerlevel", qual.getString("cerlevel.name"));
            // The date key is only added when a date is present, so a missing date leaves the key
            // out of the map rather than writing null.
            if(qual.getDate("appealtime")!=null){
                excelRowData.put("appealtime", HRDateTimeUtils.format(qual.getDate("appealtime"), "yyyy-MM-dd"));
            }
            long billId = qual.getLong("id");
            // The primitive long is boxed to Long for the lookup, which matches the map's Long
            // keys.
            String errorMessage = (String)errorInfo.get(billId);
            // Any bill with no message counts as success ("是"), and any bill with a message counts
            // as failure ("否").
            excelRowData.put("isdosuccess", HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是", "ExcealExport_10", "tdc-caqm-formplugin", new Object[0]) : ResManager.loadKDString("否", "ExcealExport_11", "tdc-caqm-formplugin", new Object[0]));
            // Successful rows put null here, which leaves the reason cell without text.
            excelRowData.put("excelreason", errorMessage);
            exportData.add(excelRowData);
        }

        return exportData;
    }
}
