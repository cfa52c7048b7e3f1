/*
 * Handles the batch reject step of qualification review on a list view, once the base batch
 * operation has validated the selected rows. When only some rows passed, it opens a confirm page
 * that shows the fit and unfit counts and offers an Excel export. The Excel header comes from
 * QualOpExcelExportService, and its rows come from applications re-queried by the selected primary
 * keys. On the all-success path it opens the modal form "caqm_batchallright" with a tip message
 * instead. Both pages close into the calling plugin under the key "confirmreject", so the plugin's
 * close handling carries on from either.
 */
package kd.tdc.caqm.formplugin.web.formservice;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * @Description 资格审查-批量驳回
 */
public class QualBatchRejectFormService extends BatchOpBaseFormService {

    /**
     * Looked up once per instance from ServiceFactory and used only by createExcelExportData to
     * reload the selected applications.
     */
    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        // The cast requires the plugin's view to be a list view, because the confirm page is shown
        // from that list.
        IListView listView = (IListView) formPlugin.getView();
        // 确认内容
        String allNumLbl = MessageFormat.format(
                ResManager.loadKDString("共有{0}条数据，其中：",
                        "BatchOp_0", "tdc-caqm-formplugin", new Object[0]), allRowsSize);
        // The subtraction runs before the string concatenation, so 10 selected rows with 3
        // failures give the label "7".
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("条数据符合条件，可操作提交",
                "BatchOp_1", "tdc-caqm-formplugin", new Object[0]);
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("条数据不符合条件，将为你跳过",
                "BatchOp_2", "tdc-caqm-formplugin", new Object[0]);
        // Used as the name of the exported Excel on the confirm page.
        String excelName = ResManager.loadKDString("资格审查确认", "QualFormService_2", "tdc-caqm-formplugin", new Object[0]);
        String finalLbl = "";
        String details = ResManager.loadKDString("审查意见", "QualFormService_0", "tdc-caqm-formplugin", new Object[0]);
        // 2.拼Excel头部数据
        List<HRExportHeadObject> headDataList = this.createExcelHeadData(operate);
        // 3.拼Excel行数据
        List<Map<String, Object>> exportDataList = this.createExcelExportData(operationResult, operate, formPlugin);
        // This sig-reason variant takes the details label and finalLbl after the Excel data. That
        // order differs from getBatchConfirmPage in the schedule services, so keep the argument
        // positions aligned when editing.
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl,
                excelName, exportDataList, headDataList, details, finalLbl);

        // 关闭回调
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmreject"));
        // Caption of the confirm dialog, set after the page object has been built by
        // ConfirmPageUtil.
        confirmPage.setCaption(ResManager.loadKDString("资格审查", "QualFormService_1", "tdc-caqm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(final FormOperate operate) {
        // A new exporter is created per call; it has no fields, so nothing carries over between
        // calls.
        final QualOpExcelExportService excelExportService = new QualOpExcelExportService();
        return excelExportService.createExcelHeadData();
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(final OperationResult operationResult, final FormOperate operate, final AbstractFormPlugin formPlugin) {
        // The selection is read from the list view, so the export covers every selected row and
        // not only those that failed.
        IListView listView = (IListView) formPlugin.getView();

        // 获取选中的行的主键id
        List<Object> pkIds = listView.getSelectedRows().stream().map(selectedRow -> selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        // The field list covers everything the exporter reads: id matches rows to error messages,
        // person supplies name and number, and the rest are read through their name paths.
        DynamicObject[] applys = this.APPLY_SERVICE.queryApplyByIds("id,person,adminorghis,org,cerstand,cerlevel,submiter,submittime", pkIds);
        final QualOpExcelExportService excelExportService = new QualOpExcelExportService();
        return excelExportService.createExcelExportData(operationResult, applys);
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(final OperationResult operationResult, final FormOperate operate, final int allRowsSize, final int failSize, final AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        OperateOption operateOption = OperateOption.create();

        // The total selected count, allRowsSize, is the value put into the {0} slot of the tip.
        String reason = ResManager.loadKDString("将要驳回{0}人的认证申请至上一流程环节，确认继续？", "QualBatchRejectFormService_0", "tdc-caqm-formplugin", new Object[] {allRowsSize});

        String detail = ResManager.loadKDString("审查意见", "QualFormService_0", "tdc-caqm-formplugin", new Object[0]);
        FormShowParameter showParameter = new FormShowParameter();
        // The opened form receives its text through custom parameters and not through a caption.
        showParameter.setFormId("caqm_batchallright");
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("tips", reason);
        // The key is spelled "tittle" as it stands, and the opened form must read this exact key.
        customMap.put("tittle", detail);
        showParameter.setCustomParams(customMap);
        // 关闭回调
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "confirmreject"));
        // Shown as a modal so the user must answer before going back to the list.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        formPlugin.getView().showForm(showParameter);

        return true;
    }
}
