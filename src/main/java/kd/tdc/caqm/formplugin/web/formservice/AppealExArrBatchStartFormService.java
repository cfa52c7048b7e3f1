/*
 * Builds the confirmation UI for starting review arrangements on appeal bills selected in a list
 * view. On partial failure it shows a summary page with counts and an Excel of all selected rows,
 * built by AppealOpExcelExportService. On full success it shows a short prompt. On full failure it
 * first runs the base handling, then shows an error notification. The two confirm pages share the
 * "startExamCloseCallBack" close key on the calling plugin.
 */
package kd.tdc.caqm.formplugin.web.formservice;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/***
 * 申诉安排启动
 */
public class AppealExArrBatchStartFormService extends BatchOpBaseFormService {
   /**
    * Fetched from ServiceFactory in the constructor and used to load the selected bills for the
    * Excel.
    */
   private final AppealArrangeApplicationService appealArrangeApplicationService;

   public AppealExArrBatchStartFormService() {
      this.appealArrangeApplicationService = (AppealArrangeApplicationService) ServiceFactory.getService(AppealArrangeApplicationService.class);
   }

   @Override
   protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
      // The plugin view must be a list view, or this cast fails.
      IListView listView = (IListView)formPlugin.getView();
      String allNumLbl = MessageFormat.format(ResManager.loadKDString("共有{0}条数据，其中：", "BatchOp_0","tdc-caqm-formplugin", new Object[0]), allRowsSize);
      // The count of rows that passed is the total minus the failures, computed before the string
      // is appended: 8 rows with 2 failures gives "6".
      String fitNumLbl = allRowsSize-failSize+"";
      String fitLbl = ResManager.loadKDString("条数据符合条件，可操作提交", "BatchOp_1","tdc-caqm-formplugin", new Object[0]);
      String noFitNumLbl = failSize+"";
      String noFitLbl = ResManager.loadKDString("条数据不符合条件，将为你跳过", "BatchOp_2","tdc-caqm-formplugin", new Object[0]);
      String excelName = ResManager.loadKDString("复核安排确认", "AppealExArrBatchStartFormService_0", "tdc-caqm-formplugin", new Object[0]);
      // Uses a generic "continue?" prompt, unlike the delete flow, which warns that the data
      // cannot be recovered.
      String finalLbl = ResManager.loadKDString("确认继续？", "BatchOp_3", "tdc-caqm-formplugin", new Object[0]);
      List<HRExportHeadObject> headDataList = this.createExcelHeadData(operate);
      List<Map<String, Object>> exportDataList = this.createExcelExportData(operationResult, operate, formPlugin);
      FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
      // The close key lets the plugin resume the start operation when the user confirms.
      confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "startExamCloseCallBack"));
      confirmPage.setCaption(ResManager.loadKDString("启动复核", "AppealExArrBatchStartFormService_1", "tdc-caqm-formplugin", new Object[0]));
      listView.showForm(confirmPage);
      return true;
   }

   @Override
   protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
      AppealOpExcelExportService excelExportService = new AppealOpExcelExportService();
      return excelExportService.createExcelHeadData();
   }

   @Override
   protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
      IListView listView = (IListView)formPlugin.getView();
      // The primary keys come from all selected rows, so rows that passed validation also appear
      // in the export with an empty reason.
      List<Object> pkIds = (List<Object>) listView.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
      // The requested fields include org and cerapply.department, because the export reads
      // org.name and cerapply.department.name.
      DynamicObject[] applys =appealArrangeApplicationService.queryByIds("id,person,cerapply.department,org,cerstand,cerlevel", pkIds);
      AppealOpExcelExportService excelExportService = new AppealOpExcelExportService();
      return excelExportService.createExcelExportData(operationResult, applys);
   }

   @Override
   protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
      IListView listView = (IListView)formPlugin.getView();
      String reason = ResManager.loadKDString("将要启动选中的{0}条单据进行复核，请确认是否继续？", "AppealExArrBatchStartFormService_2", "tdc-caqm-formplugin", new Object[]{allRowsSize});
      FormShowParameter confirmPage = ConfirmPageUtil.getAllRightConfirmPage(reason);
      confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "startExamCloseCallBack"));
      // The caption uses a different resource key from the partial-failure page's "启动复核" caption.
      confirmPage.setCaption(ResManager.loadKDString("操作确认", "CaqmBatchOpCommonFormService_6", "tdc-caqm-formplugin", new Object[0]));
      listView.showForm(confirmPage);
      return true;
   }

   @Override
   protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
      // The base class handling runs first, and the notification is added afterwards.
      super.handleValidateResultForAllFail(operationResult, operate, formPlugin);
      IListView listView = (IListView)formPlugin.getView();
      // Names two causes, unfinished data entry or a changed process state, because per-row
      // reasons are not shown on this path.
      listView.showErrorNotification(ResManager.loadKDString("启动失败。单据未完成信息录入，或流程状态已发生变更。", "ExamArrangeList_17", "tdc-caqm-formplugin", new Object[0]));
      return true;
   }

}
