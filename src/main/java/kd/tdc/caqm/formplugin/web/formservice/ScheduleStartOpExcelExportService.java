/*
 * Builds the header columns and the per-record rows for an Excel sheet that reports which records
 * came through an operation and which failed. createExcelExportData groups the operation's error
 * and validation messages by primary key. It then builds one row per bill, filling the failure
 * reason and a yes/no success label from that lookup. The column keys in createExcelHeadData are
 * the same keys each row map uses, so the two methods must change together.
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
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 启动的EXCEL导出Service
 *
 */
public class ScheduleStartOpExcelExportService {

    /**
     * 创建导出Excel的表头
     *
     * @return List<HRExportHeadObject>
     */
    public List<HRExportHeadObject> createExcelHeadData() {
        // Capacity 16 is only a sizing hint; five columns are added.
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        // Each key passed here is also put into every row map by createExcelExportData, which is
        // how a header lines up with its cell.
        headDatalist.add(new HRExportHeadObject("number", ResManager.loadKDString("编码",
            "ScheduleStartOpExcelExportService_0", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("名称",
            "ScheduleStartOpExcelExportService_1", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("org", ResManager.loadKDString("人才管理组织",
            "ScheduleStartOpExcelExportService_2", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("excelreason", ResManager.loadKDString("失败原因",
            "ScheduleStartOpExcelExportService_3", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("isdosuccess", ResManager.loadKDString("是否成功启动",
            "ScheduleStartOpExcelExportService_4", "tdc-caqm-formplugin", new Object[0])));
        return headDatalist;
    }

    /**
     * 创建导出EXCEL的数据
     *
     * @param operationResult
     * @param bills
     * @return List<Map < String , Object>>
     */
    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult,
        DynamicObject[] bills) {
        // 取出操作结果中的错误信息
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Keys are each message's primary key turned into a Long through toString, so a
        // non-numeric key throws NumberFormatException. When one record has several messages, they
        // are joined with the line separator; for example, "A" and "B" for id 100 become "A" +
        // newline + "B". Collectors.toMap rejects a null message with a NullPointerException.
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream()
            .collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()),
                IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        // Bills with no entry in errorInfo get a null reason and count as successful.
        for (DynamicObject bill : bills) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            excelRowData.put("number", bill.getString("number"));
            excelRowData.put("name", bill.getString("name"));
            // The dotted path reads the name of the referenced org rather than its id.
            excelRowData.put("org", bill.getString("org.name"));
            // The primitive long is boxed to Long on lookup, matching the Long keys built above.
            long billId = bill.getLong("id");
            String errorMessage = errorInfo.get(billId);
            excelRowData.put("excelreason", errorMessage);
            // A missing or empty message selects the "yes" label and any message selects "no", so
            // success is judged only by the absence of errors for the bill's id.
            String isSuccess = HRStringUtils.isEmpty(errorMessage)
                ? ResManager.loadKDString("是",
                "ScheduleStartOpExcelExportService_5", "tdc-caqm-formplugin", new Object[0])
                : ResManager.loadKDString("否",
                    "ScheduleStartOpExcelExportService_6", "tdc-caqm-formplugin", new Object[0]);
            excelRowData.put("isdosuccess", isSuccess);
            exportData.add(excelRowData);
        }
        return exportData;
    }
}
