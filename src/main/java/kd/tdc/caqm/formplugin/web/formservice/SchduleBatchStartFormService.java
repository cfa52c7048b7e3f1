/*
 * Handles the batch start of certification schedules from a list when validation passed for only
 * some of the selected rows. It builds the shared batch confirm page with counts, a closing
 * question and an Excel export. ScheduleStartOpExcelExportService builds that export from the
 * selected schedules, reloaded by primary key. The page closes into the calling plugin under the
 * key "STARTCALLBACK" for the plugin to continue. Only this partial-failure handler and the two
 * Excel builders are overridden here.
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

public class SchduleBatchStartFormService extends BatchOpBaseFormService {

    /**
     * Looked up once per instance and used only to reload the selected schedules for the Excel
     * rows.
     */
    private final ScheduleApplicationService scheduleApplicationService = (ScheduleApplicationService) ServiceFactory.getService(ScheduleApplicationService.class);

    @Override
    protected boolean handleValidateResultForSomeFail(final OperationResult operationResult, final FormOperate operate, final int allRowsSize, final int failSize, final AbstractFormPlugin formPlugin) {
        // The view must be a list view, since both the confirm page and the row selection come
        // from it.
        IListView listView = (IListView) formPlugin.getView();

        // 确认内容
        String allNumLbl = MessageFormat.format(
                ResManager.loadKDString("共有{0}条数据，其中：",
                        "SchduleBatchStartFormService_0", "tdc-caqm-formplugin", new Object[0]), allRowsSize);
        // For example, 5 selected schedules with 2 failing validation give "3" here and "2" for
        // the unfit count.
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("条数据符合条件，可操作启动",
                "SchduleBatchStartFormService_1", "tdc-caqm-formplugin", new Object[0]);
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("条数据不符合条件，将为你跳过",
                "SchduleBatchStartFormService_2", "tdc-caqm-formplugin", new Object[0]);
        String excelName = ResManager.loadKDString("认证计划启动确认", "SchduleBatchStartFormService_3", "tdc-caqm-formplugin", new Object[0]);
        // A non-empty closing question, shown on the confirm page after the counts.
        String finalLbl = ResManager.loadKDString("确认继续？", "SchduleBatchStartFormService_4", "tdc-caqm-formplugin", new Object[0]);
        // 2.拼Excel头部数据
        List<HRExportHeadObject> headDataList = this.createExcelHeadData(operate);
        // 3.拼Excel行数据
        List<Map<String, Object>> exportDataList = this.createExcelExportData(operationResult, operate, formPlugin);
        // getBatchConfirmPage takes finalLbl before excelName, and its argument order is kept as
        // written here.
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl,
                finalLbl, excelName, exportDataList, headDataList);

        // 关闭回调
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "STARTCALLBACK"));
        // Caption of the confirm dialog, set after the close callback is registered.
        confirmPage.setCaption(ResManager.loadKDString("启动计划", "SchduleBatchStartFormService_5", "tdc-caqm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;
    }



    @Override
    protected List<HRExportHeadObject> createExcelHeadData(final FormOperate operate) {
        // A new exporter is created per call, matching how the row builder below creates its own.
        ScheduleStartOpExcelExportService scheduleStartOpExcelExportService = new ScheduleStartOpExcelExportService();

        return scheduleStartOpExcelExportService.createExcelHeadData();
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(final OperationResult operationResult, final FormOperate operate, final AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();

        // 获取选中的行的主键id
        List<Object> pkIds = listView.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // Only id, number, name and org are loaded for every selected schedule, so the start
        // exporter works from these fields alone.
        DynamicObject[] applys = this.scheduleApplicationService.queryByIds("id,number,name,org", pkIds);
        ScheduleStartOpExcelExportService scheduleStartOpExcelExportService = new ScheduleStartOpExcelExportService();
        return scheduleStartOpExcelExportService.createExcelExportData(operationResult, applys);
    }
}
