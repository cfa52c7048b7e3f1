/*
 * Builds the header and row data for the qualification review Excel export. The header is a fixed
 * list of ten columns, and each row is a map keyed by those same column ids. Rows are filled from
 * each application's referenced names and from the operation's error or validation infos, grouped
 * by bill primary key. A bill with any message is marked as failed, with its messages joined as
 * the reason. The class keeps no state, so callers simply create a new instance each time.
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

public class QualOpExcelExportService {



    public List<HRExportHeadObject> createExcelHeadData() {
        // The order of the adds below is the order of the columns. Each key here must match a key
        // put into the row maps by createExcelExportData.
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        // The success and reason columns come first; they are filled from the error map rather
        // than from the bill fields.
        headDatalist.add(new HRExportHeadObject("isdosuccess", ResManager.loadKDString("是否成功审查", "QualExport_0", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("excelreason", ResManager.loadKDString("失败原因", "ExcealExport_1", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("person", ResManager.loadKDString("员工姓名", "ExcealExport_2", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("personnum", ResManager.loadKDString("工号", "ExcealExport_3", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("org", ResManager.loadKDString("人才管理组织", "ExcealExport_4", "tdc-caqm-formplugin", new Object[0])));
        // The "adminorg" column is filled from the bill's adminorghis reference in
        // createExcelExportData.
        headDatalist.add(new HRExportHeadObject("adminorg", ResManager.loadKDString("部门", "ExcealExport_5", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("cerstand", ResManager.loadKDString("申请认证标准", "ExcealExport_6", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("cerlevel", ResManager.loadKDString("申请认证等级", "ExcealExport_7", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("submiter", ResManager.loadKDString("认证发起人", "ExcealExport_8", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("submittime", ResManager.loadKDString("认证发起日期", "ExcealExport_9", "tdc-caqm-formplugin", new Object[0])));
        return headDatalist;
    }

    /**
     * Produces exactly one row per element of qualBills, in array order. operationResult and
     * qualBills must both be non-null, since both are dereferenced straight away.
     */
    public List<Map<String, Object>> createExcelExportData(final OperationResult operationResult,final DynamicObject[] qualBills) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();

        // Infos are keyed by primary key, parsed from its string form into a Long. Several
        // messages for one bill are joined with a line separator; for example, infos "A" and "B"
        // for bill 1001 become "A", a newline, then "B".
        Map<Long,String> errorInfo = allErrorOrValidateInfo.stream().collect(
                Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()),
                        IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));

        List<Map<String, Object>> exportData = new ArrayList<>(10);

        for(DynamicObject qual:qualBills){
            Map<String, Object> excelRowData = new HashMap<>(16);
            // An empty person reference writes blank strings instead of leaving both the name and
            // number cells unset.
            DynamicObject person = qual.getDynamicObject("person");
            if (HRObjectUtils.isEmpty(person)) {
                excelRowData.put("person", "");
                excelRowData.put("personnum", "");
            } else {
                excelRowData.put("person", person.getString("name"));
                excelRowData.put("personnum", person.getString("number"));
            }
            // The dotted paths read the name of each referenced object on the bill.
            excelRowData.put("org", qual.getString("org.name"));
            excelRowData.put("adminorg", qual.getString("adminorghis.name"));
            excelRowData.put("cerstand", qual.getString("cerstand.name"));
            excelRowData.put("cerlevel", qual.getString("cerlevel.name"));
            excelRowData.put("submiter", qual.getString("submiter.name"));
            // With no submit time the key is left out of the map entirely. Otherwise the date is
            // formatted as year-month-day, for example 2023-05-01.
            if (qual.getDate("submittime") != null) {
                excelRowData.put("submittime", HRDateTimeUtils.format(qual.getDate("submittime"), "yyyy-MM-dd"));
            }
            // Read as a long so that autoboxing matches the Long keys of errorInfo; a bill absent
            // from the map gets a null message.
            long billId = qual.getLong("id");
            String errorMessage = errorInfo.get(billId);
            // A null or empty message yields "是" (yes), and any message yields "否" (no). Both
            // texts are loaded from the tdc-caqm-business resources.
            excelRowData.put("isdosuccess", (HRStringUtils.isEmpty(errorMessage)) ?
                    ResManager.loadKDString("是", "CerStandardInfoService_0", "tdc-caqm-business", new Object[0]) :
                    ResManager.loadKDString("否", "CerStandardInfoService_1","tdc-caqm-business", new Object[0]));
            // Rows that succeeded get a null reason, which leaves that cell without text.
            excelRowData.put("excelreason",errorMessage);

            exportData.add(excelRowData);
        }
        return exportData;
    }





}
