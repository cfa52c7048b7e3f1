/*
 * Drives the confirmation step of batch termination of certification applications on a list view,
 * mirroring the delete flow but adding a termination-reason label. When some selected rows fail
 * validation, it exports every selected bill through ApplyTerOpExcelExportService and opens a
 * confirmation page that also carries that label. When all rows pass, it opens the
 * caqm_batchallright form directly as a modal dialog. Both pages report back to the calling plugin
 * under the action id confirmterminate.
 */
package kd.tdc.caqm.formplugin.web.formservice;

import com.google.common.collect.Maps;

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
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public class ApplyBatchTerFormService extends BatchOpBaseFormService {
    /**
     * Used by the export-row builder to load the selected bills.
     */
    private final ApplyApplicationService applyApplicationService = ServiceFactory.getService(ApplyApplicationService.class);

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // MessageFormat fills {0} with the total selected count. With 8 selected and 2 failures,
        // this gives the total 8, fitNumLbl "6" and noFitNumLbl "2".
        String allNumLbl = MessageFormat.format(ResManager.loadKDString("共有{0}条数据，其中：", "BatchOp_0", "tdc-caqm-formplugin", new Object[0]),allRowsSize);
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("条数据符合条件，可操作提交", "BatchOp_1", "tdc-caqm-formplugin", new Object[0]);
        String noFitNumLbl = "" + failSize;
        String noFitLbl = ResManager.loadKDString("条数据不符合条件，将为你跳过", "BatchOp_2", "tdc-caqm-formplugin", new Object[0]);
        String excelName = ResManager.loadKDString("认证流程终止确认", "ApplyBatchTerFormService_0", "tdc-caqm-formplugin", new Object[0]);
        String finalLbl = ResManager.loadKDString("确认继续？", "BatchOp_3", "tdc-caqm-formplugin", new Object[0]);
        // The same reason label, under key ApplyBatchTerFormService_3, is loaded in both handle
        // methods, so the two pages show one wording.
        String details = ResManager.loadKDString("终止原因", "ApplyBatchTerFormService_3", "tdc-caqm-formplugin", new Object[0]);


        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // Unlike the delete flow, this uses getSigReasonConfirmPage, which also takes the details
        // label. Its argument order puts excelName and the two lists before details and finalLbl.
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, excelName, exportDataList, headDataList,details,finalLbl);

        // confirmterminate is the action id the calling plugin receives on close; the all-success
        // page uses the same id.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmterminate"));
        confirmPage.setCaption(ResManager.loadKDString("终止认证", "ApplyBatchTerFormService_1",
                "tdc-caqm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        final ApplyTerOpExcelExportService applyTerOpExcelExportService = new ApplyTerOpExcelExportService();
        return applyTerOpExcelExportService.createExcelHeadData();

    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        final IListView listView = (IListView) formPlugin.getView();
        // Every selected row's primary key is collected, so the export covers passing and failing
        // bills alike.
        final List<Object> pkIds = listView.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // The field list must hold each field ApplyTerOpExcelExportService reads; it is the same
        // list the delete flow queries.
        final DynamicObject[] applys = applyApplicationService.queryApplyByIds("id,person,adminorghis,org,cerstand,cerlevel,submiter,submittime", pkIds);
        final ApplyTerOpExcelExportService applyTerOpExcelExportService = new ApplyTerOpExcelExportService();
        return applyTerOpExcelExportService.createExcelExportData(operationResult, applys);
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        // The selected count is the argument for {0}, so 4 selected rows yield a prompt naming 4
        // applications.
        String reason = ResManager.loadKDString("终止选中的{0}条认证申请流程后将无法撤销，请确认是否继续？", "ApplyBatchTerFormService_2", "tdc-caqm-formplugin", new Object[]{allRowsSize});
        String detail = ResManager.loadKDString("终止原因", "ApplyBatchTerFormService_3", "tdc-caqm-formplugin", new Object[0]);
        // This page is built by hand rather than through ConfirmPageUtil, so the form id, the
        // custom parameters and the modal style are all set in this method.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("caqm_batchallright");
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("tips", reason);
        // The keys tips and tittle are sent exactly as written, so renaming either changes which
        // parameter the form receives.
        customMap.put("tittle", detail);

        showParameter.setCustomParams(customMap);
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "confirmterminate"));
        // The form opens as a modal dialog, and its answer returns through the confirmterminate
        // callback.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Shows the form through the plugin's view without casting to IListView, unlike the
        // partial-failure path.
        formPlugin.getView().showForm(showParameter);
        return true;
    }


}
