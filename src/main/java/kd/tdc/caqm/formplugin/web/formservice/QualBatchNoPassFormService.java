/*
 * Prepares the confirmation dialog shown before a batch of applications selected in a list is
 * marked as not passing qualification review. For a partly failed validation it builds a summary
 * page with pass and skip counts, a review-opinion label and an Excel export whose columns and
 * rows come from QualOpExcelExportService. For a fully passed validation it opens the
 * caqm_batchallright form modally with a tip and a field title. Both dialogs report back under the
 * close callback key "confirmnopass"; apart from that key and the message text the class matches
 * QualBatchPassFormService.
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
 * 设置为不通过（单据）
 */
public class QualBatchNoPassFormService extends BatchOpBaseFormService {

    /**
     * Looked up once per instance and used only by createExcelExportData to load the selected
     * applications.
     */
    private final ApplyApplicationService APPLY_SERVICE =
            ServiceFactory.getService(ApplyApplicationService.class);

    /**
     * 当部分单据不符合条件时调用此方法进行处理
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        // Casting means this handler only works from a list page; another view type throws
        // ClassCastException.
        IListView listView = (IListView) formPlugin.getView();

        // With 5 selected rows and 1 failure, allNumLbl carries 5, fitNumLbl becomes "4" and
        // noFitNumLbl "1".
        String allNumLbl = MessageFormat.format(ResManager.loadKDString("共有{0}条数据，其中：", "BatchOp_0", "tdc-caqm-formplugin", new Object[0]), allRowsSize);
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("条数据符合条件，可操作提交", "BatchOp_1", "tdc-caqm-formplugin", new Object[0]);
        String noFitNumLbl = "" + failSize;
        String noFitLbl = ResManager.loadKDString("条数据不符合条件，将为你跳过", "BatchOp_2", "tdc-caqm-formplugin", new Object[0]);
        String excelName = ResManager.loadKDString("资格审查确认", "QualFormService_2", "tdc-caqm-formplugin", new Object[0]);
        String finalLbl = "";
        // Label for the review-opinion input, passed to getSigReasonConfirmPage after the export
        // data and header.
        String details = ResManager.loadKDString("审查意见", "QualFormService_0", "tdc-caqm-formplugin", new Object[0]);
        List<HRExportHeadObject> headDataList = this.createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = this.createExcelExportData(operationResult, operate, formPlugin);
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, excelName, exportDataList, headDataList, details, finalLbl);
        // The all-success handler registers the same key, so both dialogs close into one callback
        // branch of the form plugin.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmnopass"));
        confirmPage.setCaption(ResManager.loadKDString("资格审查", "QualFormService_1", "tdc-caqm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;
    }

    /**
     * 准备导出的表头
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        QualOpExcelExportService excelExportService = new QualOpExcelExportService();
        return excelExportService.createExcelHeadData();
    }

    /**
     * 准备导出的数据
     */
    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {

        IListView listView = (IListView) formPlugin.getView();
        // Keys come from the list's current selection, so the export covers every selected row;
        // the operation result is passed to the exporter with them.
        List<Object> pkIds = (List<Object>) listView.getSelectedRows().stream()
                .map(selectedRow -> selectedRow.getPrimaryKeyValue())
                .collect(Collectors.toList());

        // Only these fields are loaded, so any field QualOpExcelExportService reads must be listed
        // here.
        DynamicObject[] applys = APPLY_SERVICE.queryApplyByIds("id,person,adminorghis,org,cerstand,cerlevel,submiter,submittime", pkIds);
        QualOpExcelExportService excelExportService = new QualOpExcelExportService();
        return excelExportService.createExcelExportData(operationResult, applys);
    }

    /**
     * 当所有单据都符合条件时调用此方法进行处理
     */
    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        OperateOption option = OperateOption.create();
        // The row count fills the message's placeholder, e.g. 6 selected rows give a warning that
        // 6 people's applications will be terminated.
        String reason = ResManager.loadKDString("选择“审查不通过”后，{0}人的认证申请将被终止，确认继续？", "QualBatchNoPassFormService_0", "tdc-caqm-formplugin", new Object[]{allRowsSize});
        String detail = ResManager.loadKDString("审查意见", "QualFormService_0", "tdc-caqm-formplugin", new Object[0]);
        // This page is assembled directly instead of through ConfirmPageUtil, so its text travels
        // as custom parameters of the caqm_batchallright form.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("caqm_batchallright");
        // Keys are sent verbatim; renaming "tips" or "tittle" changes the parameter names the
        // opened form receives.
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("tips", reason);
        customMap.put("tittle", detail);
        showParameter.setCustomParams(customMap);
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "confirmnopass"));
        // Modal display keeps the list blocked until the user answers, after which the callback
        // fires.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        formPlugin.getView().showForm(showParameter);
        return true;
    }

}
