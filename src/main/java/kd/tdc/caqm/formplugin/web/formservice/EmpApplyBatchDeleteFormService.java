/*
 * Prepares the confirmation dialog shown before a batch delete of application documents selected
 * in a list. The two handlers cover a partly failed validation and a fully passed one. The first
 * shows a summary page with pass and skip counts plus an Excel export of the selected
 * applications, built by the two export methods below through ApplyDelOpExcelExportService. The
 * second shows a plain confirm page with the row count. Both dialogs report back under the close
 * callback key "confirmdelete", so the form plugin handles the user's answer in one place.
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
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 删除（单据）
 */
public class EmpApplyBatchDeleteFormService extends BatchOpBaseFormService {

    /**
     * Looked up once when the instance is built and reused by createExcelExportData to load the
     * selected applications.
     */
    private final ApplyApplicationService applyApplicationService =
            ServiceFactory.getService(ApplyApplicationService.class);

    /**
     * 当部分单据不符合条件时调用此方法进行处理
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        // The plugin's view is cast to a list view, so this handler only works from a list page;
        // any other view type throws ClassCastException here.
        IListView listView = (IListView) formPlugin.getView();

        // Counts go into separate labels: with 10 selected rows and 3 failures, allNumLbl carries
        // 10, fitNumLbl becomes "7" and noFitNumLbl "3".
        String allNumLbl = MessageFormat.format(ResManager.loadKDString("共有{0}条数据，其中：", "BatchOp_0", "tdc-caqm-formplugin", new Object[0]), allRowsSize);
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("条数据符合条件，可操作提交", "BatchOp_1", "tdc-caqm-formplugin", new Object[0]);
        String noFitNumLbl = "" + failSize;
        String noFitLbl = ResManager.loadKDString("条数据不符合条件，将为你跳过", "BatchOp_2", "tdc-caqm-formplugin", new Object[0]);
        String excelName = ResManager.loadKDString("删除确认", "EmpApplyBatchDeleteFormService_0", "tdc-caqm-formplugin", new Object[0]);
        String finalLbl = ResManager.loadKDString("操作成功后，已选中的数据将被删除且不可撤回，确认继续？", "BatchOp_4", "tdc-caqm-formplugin", new Object[0]);
        // Header and rows come from this class's own overrides, so the export uses the delete
        // exporter's columns and the list's current selection.
        List<HRExportHeadObject> headDataList = this.createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = this.createExcelExportData(operationResult, operate, formPlugin);
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // The same key is registered in the all-success handler, so either dialog closes into one
        // callback branch of the form plugin.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmdelete"));
        confirmPage.setCaption(ResManager.loadKDString("删除认证", "EmpApplyBatchDeleteFormService_1", "tdc-caqm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;
    }

    /**
     * 准备导出的表头
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        ApplyDelOpExcelExportService excelExportService = new ApplyDelOpExcelExportService();
        return excelExportService.createExcelHeadData();
    }

    /**
     * 准备导出的数据
     */
    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {

        IListView listView = (IListView) formPlugin.getView();
        // Keys are taken from the list's current selection rather than from the operation result,
        // so every selected row is queried; the operation result goes to the exporter alongside
        // them.
        List<Object> pkIds = (List<Object>) listView.getSelectedRows().stream()
                .map(selectedRow -> selectedRow.getPrimaryKeyValue())
                .collect(Collectors.toList());

        // Only the listed fields are loaded into the returned objects, so any field the export
        // service reads has to appear in this string.
        DynamicObject[] applys = applyApplicationService.queryApplyByIds("id,person,adminorghis,org,cerstand,cerlevel,submiter,submittime", pkIds);

        ApplyDelOpExcelExportService applyDelOpExcelExportService = new ApplyDelOpExcelExportService();
        return applyDelOpExcelExportService.createExcelExportData(operationResult, applys);
    }

    /**
     * 当所有单据都符合条件时调用此方法进行处理
     */
    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // Unlike the partial case, which formats with MessageFormat, the row count is handed to
        // loadKDString as its argument array.
        String reason = ResManager.loadKDString("将要删除选中的{0}条单据，请确认是否继续？", "EmpApplyBatchDeleteFormService_2", "tdc-caqm-formplugin", new Object[]{allRowsSize});

        FormShowParameter confirmPage = ConfirmPageUtil.getAllRightConfirmPage(reason);
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmdelete"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "CaqmBatchOpCommonFormService_6"
                , "tdc-caqm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;
    }

}
