/*
 * Drives the confirmation step of batch deletion of certification applications on a list view.
 * After validation, the base class calls one of the two handle methods. When some selected rows
 * fail, this class builds an Excel head list and per-bill rows through
 * ApplyDelOpExcelExportService, then opens a batch confirmation page with the counts and the
 * export. When all rows pass, it opens a simple confirmation page. Both pages register a close
 * callback on the calling plugin under the action id confirmdelete, so the user's answer goes back
 * to that plugin.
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
 * 批量删除服务
 */
public class ApplyBatchDeleteFormService extends BatchOpBaseFormService {
    /**
     * Obtained once per instance from ServiceFactory and used only to load the selected bills for
     * the export rows.
     */
    private final ApplyApplicationService applyApplicationService = ServiceFactory.getService(ApplyApplicationService.class);

    /**
     * @param operationResult 操作结果
     * @param operate         表单作用
     * @param allRowsSize     列表视图中总共选中数据数量
     * @param failSize        校验失败（不满足业务条件）的视图中数据数量
     * @param formPlugin      formPlugin
     * @return boolean   返回执行结果
     * @description 将不满足条件得单据，导出并提示用户
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // MessageFormat fills {0} with the selected-row count; because the argument is an int, it
        // is grouped under the default locale, so 1234 can show as 1,234.
        String allNumLbl = MessageFormat.format(ResManager.loadKDString("共有{0}条数据，其中：", "BatchOp_0", "tdc-caqm-formplugin",
                new Object[0]),allRowsSize);
        // The passing count comes from subtraction: 10 selected with 3 failures gives fitNumLbl
        // "7" and noFitNumLbl "3".
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("条数据符合条件，可操作提交", "BatchOp_1", "tdc-caqm-formplugin",
                new Object[0]);
        String noFitNumLbl = "" + failSize;
        String noFitLbl = ResManager.loadKDString("条数据不符合条件，将为你跳过", "BatchOp_2", "tdc-caqm-formplugin",
                new Object[0]);
        String excelName = ResManager.loadKDString("删除确认", "ApplyBatchDeleteFormService_0",
                "tdc-caqm-formplugin", new Object[0]);
        String finalLbl = ResManager.loadKDString("操作成功后，已选中的数据将被删除且不可撤回，确认继续？", "BatchOp_4", "tdc-caqm-formplugin",
                new Object[0]);

        // Head and row data both come from this class's own overrides, which use the same export
        // service, so the head keys and the keys in each row map stay aligned.
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        //获取到成功失败的所有数据
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // Every argument except the last two lists is a plain string, so the argument order of
        // this call must be kept exactly.
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);

        // Both handle methods use the same action id, so the answer from either page reaches the
        // plugin under confirmdelete.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmdelete"));
        confirmPage.setCaption(ResManager.loadKDString("删除认证", "ApplyBatchDeleteFormService_1",
                "tdc-caqm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;

    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        final ApplyDelOpExcelExportService applyDelOpExcelExportService = new ApplyDelOpExcelExportService();
        return applyDelOpExcelExportService.createExcelHeadData();

    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        final IListView listView = (IListView) formPlugin.getView();
        // Collects the primary keys of every selected row, not only the failed ones, so the export
        // lists all selected bills and marks each one as passed or failed.
        final List<Object> pkIds = listView.getSelectedRows().stream().map(selectedRow -> selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        // This field list must cover every field the export service reads, including the
        // referenced names such as org.name and submiter.name. A column added there needs its
        // field added here.
        final DynamicObject[] applys = applyApplicationService.queryApplyByIds("id,person,adminorghis,org,cerstand,cerlevel,submiter,submittime", pkIds);
        final ApplyDelOpExcelExportService applyDelOpExcelExportService = new ApplyDelOpExcelExportService();
        return applyDelOpExcelExportService.createExcelExportData(operationResult, applys);
    }

    /**
     * @param operationResult 操作结果
     * @param operate         表单作用
     * @param allRowsSize     列表视图中总共选中数据数量
     * @param failSize        校验失败（不满足业务条件）的视图中数据数量
     * @param formPlugin      formPlugin
     * @return boolean   返回执行结果
     * @description 列表视图中所有数据都满足业务审核条件，将进行删除动作，提示用户
     */
    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, int allRowsSize,
                                                        int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // The selected count is passed as the argument for the {0} placeholder, so 5 selected rows
        // give a prompt about 5 applications.
        String reason = ResManager.loadKDString("删除选中的{0}条认证申请流程后，将无法恢复，确认继续？", "ApplyBatchDeleteFormService_2",
                "tdc-caqm-formplugin", new Object[]{allRowsSize});
        FormShowParameter confirmPage = ConfirmPageUtil.getAllRightConfirmPage(reason);
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmdelete"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "CaqmBatchOpCommonFormService_6",
                "tdc-caqm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;
    }



}
