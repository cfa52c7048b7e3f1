/*
 * Builds the confirmation dialog shown before batch-deleting appeal bills from a list view. When
 * only some of the selected rows pass validation, it shows a summary page with counts and an Excel
 * of every selected bill, marked as passed or failed. When all rows pass, it shows a short prompt
 * instead. Both pages return through the same "confirmdelete" close callback on the calling
 * plugin. The Excel rows come from the appeal service, which is queried by the selected primary
 * keys, and are then turned into rows by AppealDelOpExcelExportService.
 */
package kd.tdc.caqm.formplugin.web.formservice;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**申诉单 批量删除确认
 */
public class AppealBatchDeleteFormService extends BatchOpBaseFormService
{
    /**
     * Looked up once per instance from ServiceFactory. Despite its constant-style name, this is an
     * instance field.
     */
    private final EmpAppealApplicationService EMPAPPEAL_SERVICE = (EmpAppealApplicationService) ServiceFactory.getService(EmpAppealApplicationService.class);
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        // The plugin's view is cast to a list view, so this service only works when the plugin is
        // attached to a list page.
        IListView listView = (IListView)formPlugin.getView();
        // MessageFormat fills {0} with the total and uses number grouping, so 1234 rows would read
        // as "1,234".
        String allNumLbl = MessageFormat.format(ResManager.loadKDString("共有{0}条数据，其中：", "BatchOp_0","tdc-caqm-formplugin", new Object[0]), allRowsSize);
        // Evaluated left to right, so the subtraction happens before the string conversion: 10
        // rows with 3 failures gives "7", not "103".
        String fitNumLbl = allRowsSize-failSize+"";
        String fitLbl = ResManager.loadKDString("条数据符合条件，可操作提交", "BatchOp_1","tdc-caqm-formplugin", new Object[0]);
        String noFitNumLbl = failSize+"";
        String noFitLbl = ResManager.loadKDString("条数据不符合条件，将为你跳过", "BatchOp_2","tdc-caqm-formplugin", new Object[0]);
        String excelName = ResManager.loadKDString("删除确认", "ApplyBatchDeleteFormService_0",
                "tdc-caqm-formplugin", new Object[0]);
        String finalLbl = ResManager.loadKDString("操作成功后，已选中的数据将被删除且不可撤回，确认继续？",
                "BatchOp_4", "tdc-caqm-formplugin", new Object[0]);

        // Header keys must match the keys that the export service puts in each row map.
        List<HRExportHeadObject> headDataList = this.createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = this.createExcelExportData(operationResult, operate, formPlugin);
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // The callback key is the same as on the all-success path, so the plugin's close handler
        // cannot tell which page was closed by this key alone.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmdelete"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppealBatchDeleteFormService_1", "tdc-caqm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        AppealDelOpExcelExportService appealDelOpExcelExportService = new AppealDelOpExcelExportService();
        return appealDelOpExcelExportService.createExcelHeadData();
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView)formPlugin.getView();
        // Takes every selected row, not only the failed ones, so the Excel lists both the rows
        // that passed and the rows that failed.
        List<Object> pkIds = (List) listView.getSelectedRows().stream().map(selectedRow -> selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        // The field list must cover every property the export service reads, such as the person's
        // name and number and the names of the standard and level.
        DynamicObject[] applys=EMPAPPEAL_SERVICE.queryAppealByIds("id,person,billno,cerstand,cerlevel,appealtime,cerapply.billno", pkIds);
        AppealDelOpExcelExportService appealDelOpExcelExportService = new AppealDelOpExcelExportService();
        return appealDelOpExcelExportService.createExcelExportData(operationResult, applys);
    }


    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
    	IListView listView = (IListView)formPlugin.getView();
    	String reason = ResManager.loadKDString("删除选中的{0}条记录后，将无法恢复。确认继续？", "AppealBatchDeleteFormService_0", "tdc-caqm-formplugin", new Object[]{allRowsSize});
    	// Unlike the partial-failure page, no Excel is attached, because no row needs explaining.
    	FormShowParameter confirmPage = ConfirmPageUtil.getAllRightConfirmPage(reason);
    	confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmdelete"));
    	confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppealBatchDeleteFormService_1", "tdc-caqm-formplugin", new Object[0]));
    	listView.showForm(confirmPage);
    	return true;
    }

}
