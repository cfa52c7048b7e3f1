/*
 * Turns a batch start operation's validation result, together with the queried appeal-arrangement
 * bills, into Excel header and row data. Each row map uses the header identifiers as keys. Error
 * messages are matched to rows through the bill id, and that match decides each row's success
 * flag.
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
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class AppealOpExcelExportService {
   public AppealOpExcelExportService() {
   }

   /**
    * Eight columns in display order. Unlike the delete export, it has no bill number or appeal
    * date, and it adds organization and department.
    */
   public List<HRExportHeadObject> createExcelHeadData() {
      List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
      headDatalist.add(new HRExportHeadObject("isdosuccess", ResManager.loadKDString("是否成功启动", "AppealOpExcelExportService_0", "tdc-caqm-formplugin", new Object[0])));
      headDatalist.add(new HRExportHeadObject("excelreason", ResManager.loadKDString("失败原因", "ExcealExport_1", "tdc-caqm-formplugin", new Object[0])));
      headDatalist.add(new HRExportHeadObject("person", ResManager.loadKDString("员工姓名", "ExcealExport_2", "tdc-caqm-formplugin", new Object[0])));
      headDatalist.add(new HRExportHeadObject("personnum", ResManager.loadKDString("工号", "ExcealExport_3", "tdc-caqm-formplugin", new Object[0])));
      headDatalist.add(new HRExportHeadObject("org", ResManager.loadKDString("人才管理组织", "ExcealExport_4", "tdc-caqm-formplugin", new Object[0])));
      headDatalist.add(new HRExportHeadObject("adminorg", ResManager.loadKDString("部门", "ExcealExport_5", "tdc-caqm-formplugin", new Object[0])));
      headDatalist.add(new HRExportHeadObject("cerstand", ResManager.loadKDString("申请认证标准", "ExcealExport_6", "tdc-caqm-formplugin", new Object[0])));
      headDatalist.add(new HRExportHeadObject("cerlevel", ResManager.loadKDString("申请认证等级", "ExcealExport_7", "tdc-caqm-formplugin", new Object[0])));
      return headDatalist;
   }

   public List<Map<String, Object>> createExcelExportData(OperationResult operationResult, DynamicObject[] qualBills) {
      List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
      // Groups messages by primary key parsed as Long. Repeated keys are joined with the line
      // separator, so a bill with two messages shows both lines in its reason cell. A key that is
      // not numeric throws NumberFormatException.
      Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(Collectors.toMap((opInfo) -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));
      List<Map<String, Object>> exportData = new ArrayList<>(10);
      DynamicObject[] bills = qualBills;
      // With zero bills the loop is skipped and an empty list is returned.
      int billCount = qualBills.length;

      for(int i = 0; i < billCount; ++i) {
         DynamicObject qual = bills[i];
         Map<String, Object> excelRowData = new HashMap<>(16);
         DynamicObject person = qual.getDynamicObject("person");
         // When a bill has no person, blank strings keep both person cells present in the row.
         if (HRObjectUtils.isEmpty(person)) {
            excelRowData.put("person", "");
            excelRowData.put("personnum", "");
         } else {
            excelRowData.put("person", person.getString("name"));
            excelRowData.put("personnum", person.getString("number"));
         }

         excelRowData.put("org", qual.getString("org.name"));
         // The department is read through the linked certification application, not from the bill
         // itself.
         excelRowData.put("adminorg", qual.getString("cerapply.department.name"));
         excelRowData.put("cerstand", qual.getString("cerstand.name"));
         excelRowData.put("cerlevel", qual.getString("cerlevel.name"));
         long billId = qual.getLong("id");
         // Returns null when the bill had no error, and that makes the success flag below "是".
         String errorMessage = errorInfo.get(billId);
         excelRowData.put("isdosuccess", HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是", "ExcealExport_10", "tdc-caqm-formplugin", new Object[0]) : ResManager.loadKDString("否", "ExcealExport_11", "tdc-caqm-formplugin", new Object[0]));
         // Successful rows store null as the reason.
         excelRowData.put("excelreason", errorMessage);
         exportData.add(excelRowData);
      }

      return exportData;
   }
}
