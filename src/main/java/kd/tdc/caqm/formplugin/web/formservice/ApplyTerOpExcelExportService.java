/*
 * Builds the Excel-ready data for the batch termination confirmation: ten column heads and one row
 * map per certification application bill. It follows the same steps as the delete export: it
 * groups failure messages by bill id, then flattens each bill into name strings, a yes/no flag and
 * a reason. Its heads, however, name termination, and the submitter columns are labelled as
 * initiator and initiation date. ApplyBatchTerFormService calls both methods and passes the two
 * lists to its confirmation page, so head keys and row keys must match.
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

public class ApplyTerOpExcelExportService {

    /**
     * @return java.util.List<kd.hr.hbp.business.servicehelper.HRExportHeadObject>
     * @description 生成列表的表头，并返回
     */
    public List<HRExportHeadObject> createExcelHeadData() {
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        headDatalist.add(new HRExportHeadObject("isdosuccess", ResManager.loadKDString("是否成功终止", "ApplyTerOpExcelExportService_0",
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
        // The key stays submiter, matching the row map, even though the caption shown is the
        // initiator; only the captions differ from the delete export.
        headDatalist.add(new HRExportHeadObject("submiter",  ResManager.loadKDString("认证发起人", "ExcealExport_8",
                "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("submittime", ResManager.loadKDString("认证发起日期", "ExcealExport_9",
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

        // Error and validation messages are the only source of failure, so a bill with no message
        // counts as successfully terminated.
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Primary keys are converted through their string form, so a non-numeric key throws from
        // Long.valueOf. Several messages for one bill are joined by the line separator, so two
        // messages for bill 2002 become one two-line string.
        final Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage,
                (v1, v2) -> v1 + System.lineSeparator() + v2));

        List<Map<String, Object>> exportData = new ArrayList<>(10);
        // Each bill in the array gets exactly one row, in array order.
        for (DynamicObject qual : qualBills) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            final DynamicObject person = qual.getDynamicObject("person");
            // Without a person, both person and personnum are set to empty strings, so each row
            // still carries those keys.
            if (HRObjectUtils.isEmpty(person)) {
                excelRowData.put("person", "");
                excelRowData.put("personnum", "");
            } else {
                excelRowData.put("person", person.getString("name"));
                excelRowData.put("personnum", person.getString("number"));
            }
            // Each dotted path reads the name of a referenced object and relies on that reference
            // being in the caller's queried field list.
            excelRowData.put("org", qual.getString("org.name"));
            excelRowData.put("adminorg", qual.getString("adminorghis.name"));
            excelRowData.put("cerstand", qual.getString("cerstand.name"));
            excelRowData.put("cerlevel", qual.getString("cerlevel.name"));
            excelRowData.put("submiter", qual.getString("submiter.name"));
            // A missing submittime leaves the key out of the row; otherwise the date is formatted
            // as year-month-day.
            if (qual.getDate("submittime") != null) {
                excelRowData.put("submittime", HRDateTimeUtils.format(qual.getDate("submittime"), "yyyy-MM-dd"));
            }
            long billId = qual.getLong("id");
            // Looks up the message by the bill's long id, boxed to Long to match the map keys.
            String errorMessage = errorInfo.get(billId);
            // An absent or empty message gives 是, and any message gives 否. These two labels are
            // loaded from the tdc-caqm-business resources rather than the formplugin ones.
            excelRowData.put("isdosuccess", HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是",
                    "CerStandardInfoService_0", "tdc-caqm-business", new Object[0]) :
                    ResManager.loadKDString("否","CerStandardInfoService_1",
                            "tdc-caqm-business", new Object[0]));
            // This is null for successful bills, so their reason cell has no value.
            excelRowData.put("excelreason", errorMessage);

            exportData.add(excelRowData);
        }
        return exportData;
    }
}
