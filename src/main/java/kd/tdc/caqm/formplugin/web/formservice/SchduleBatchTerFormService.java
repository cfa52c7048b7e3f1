/*
 * Handles the batch termination of certification schedules from a list, covering three outcomes of
 * the base validation. On partial failure it shows a confirm page with counts and an Excel export
 * built by ScheduleTerOpExcelExportService. On full success it shows a plain confirm page stating
 * how many schedules will be terminated. On full failure it runs the base handling and then
 * notifies the user that only started schedules can be terminated. Both confirm pages close into
 * the plugin under "TERCALLBACK", so the plugin's close handler continues the termination from
 * either page.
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
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public class SchduleBatchTerFormService extends BatchOpBaseFormService {


    /**
     * Used only by createExcelExportData to reload the selected schedules by primary key.
     */
    private final ScheduleApplicationService scheduleApplicationService = (ScheduleApplicationService) ServiceFactory.getService(ScheduleApplicationService.class);

    @Override
    protected boolean handleValidateResultForSomeFail(final OperationResult operationResult, final FormOperate operate, final int allRowsSize, final int failSize, final AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();

        // 确认内容
        String allNumLbl = MessageFormat.format(
                ResManager.loadKDString("共有{0}条数据，其中：",
                        "SchduleBatchTerFormService_0", "tdc-caqm-formplugin", new Object[0]), allRowsSize);
        // The subtraction runs before the concatenation, so 8 selected schedules with 8 failures
        // would give "0".
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("条数据符合条件，可操作终止",
                "SchduleBatchTerFormService_1", "tdc-caqm-formplugin", new Object[0]);
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("条数据不符合条件，将为你跳过",
                "SchduleBatchTerFormService_2", "tdc-caqm-formplugin", new Object[0]);
        String excelName = ResManager.loadKDString("认证计划终止确认", "SchduleBatchTerFormService_3", "tdc-caqm-formplugin", new Object[0]);
        // A non-empty closing question, shown on the confirm page after the counts.
        String finalLbl = ResManager.loadKDString("确认继续？", "SchduleBatchTerFormService_4", "tdc-caqm-formplugin", new Object[0]);
        // 2.拼Excel头部数据
        List<HRExportHeadObject> headDataList = this.createExcelHeadData(operate);
        // 3.拼Excel行数据
        List<Map<String, Object>> exportDataList = this.createExcelExportData(operationResult, operate, formPlugin);
        // finalLbl comes before excelName in this call, unlike the sig-reason page used for
        // qualification reject.
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl,
                finalLbl, excelName, exportDataList, headDataList);

        // 关闭回调
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "TERCALLBACK"));
        confirmPage.setCaption(ResManager.loadKDString("终止计划", "SchduleBatchTerFormService_5", "tdc-caqm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(final FormOperate operate) {
        // A new exporter is created per call, just as createExcelExportData does.
        ScheduleTerOpExcelExportService scheduleTerOpExcelExportService = new ScheduleTerOpExcelExportService();

        return scheduleTerOpExcelExportService.createExcelHeadData();
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(final OperationResult operationResult, final FormOperate operate, final AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();

        // 获取选中的行的主键id
        List<Object> pkIds = listView.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // Every selected schedule is reloaded, not only the failed ones, so the Excel lists all of
        // them with their result.
        DynamicObject[] applys = this.scheduleApplicationService.queryByIds("id,number,name,org", pkIds);
        ScheduleTerOpExcelExportService scheduleTerOpExcelExportService = new ScheduleTerOpExcelExportService();
        return scheduleTerOpExcelExportService.createExcelExportData(operationResult, applys);
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(final OperationResult operationResult, final FormOperate operate, final int allRowsSize, final int failSize, final AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();

        // 全部成功
        String reason = ResManager.loadKDString("将要终止选中的{0}条认证计划，请确认是否继续？", "SchduleBatchTerFormService_6", "tdc-caqm-formplugin", new Object[] {allRowsSize});
        // No Excel is offered on this path; the page carries only the tip text with the selected
        // count.
        FormShowParameter confirmPage = ConfirmPageUtil.getAllRightConfirmPage(reason);

        // 关闭回调
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "TERCALLBACK"));
        // Caption of the all-success confirm dialog.
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "SchduleBatchTerFormService_7", "tdc-caqm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected boolean handleValidateResultForAllFail(final OperationResult operationResult, final FormOperate operate, final AbstractFormPlugin formPlugin) {
        // The base handling runs first, and its return value is ignored; this method returns true
        // whatever the base returns.
        super.handleValidateResultForAllFail(operationResult, operate, formPlugin);
        IListView listView = (IListView) formPlugin.getView();
        // The message tells the user that only schedules in the "已启动" (started) status can be
        // terminated. The status check itself happens during validation, not here.
        listView.showErrorNotification(ResManager.loadKDString("只可终止状态为“已启动”的认证计划。", "SchduleBatchTerFormService_8", "tdc-caqm-formplugin", new Object[0]));
        return true;
    }
}
