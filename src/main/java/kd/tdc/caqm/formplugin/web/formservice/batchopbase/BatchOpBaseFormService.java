/*
 * Runs a two-pass batch operation on a list view. On the first pass, the user's operation is
 * cancelled and run through OperationServiceHelper with isopcancel set to "1", and its error or
 * validation messages are sorted by record. With no failures the operation is re-invoked at once.
 * When every record fails, errors are shown. When only some fail, the failing keys go into the
 * page cache and a confirm page with subclass-built Excel data is shown. Closing that page with
 * confirmation drops the failed rows, restores the cached option variables and re-invokes with
 * isopcancel set to "0", a non-empty value that skips the first pass.
 */
package kd.tdc.caqm.formplugin.web.formservice.batchopbase;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 批量操作公共方法
 *
 */
public abstract class BatchOpBaseFormService implements IBatchOpFormService {
    private static final Log logger = LogFactory.getLog(BatchOpBaseFormService.class);

    @Override
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs,
        String operateKey, AbstractFormPlugin formPlugin) {
        FormOperate operate = (FormOperate)beforeDoOperationEventArgs.getSource();
        String opKey = operate.getOperateKey();
        // Only the operation this service was registered for is intercepted; any other key passes
        // through untouched.
        if (!operateKey.equals(opKey)) {
            return;
        }
        // An empty flag marks a user-started first pass. Every re-invocation sets it to "0", which
        // is non-empty, so the re-run skips this block instead of looping.
        String isOpCancel = operate.getOption().getVariableValue("isopcancel", null);
        if (HRStringUtils.isEmpty(isOpCancel)) {
            IListView listView = (IListView)formPlugin.getView();
            // The original run is cancelled so the real operation waits for the pre-check outcome.
            beforeDoOperationEventArgs.setCancel(true);
            OperateOption operateOption = operate.getOption();
            // The variables are cached before isopcancel is set to "1", so
            // doOperationClosedCallBack can restore the user's options without carrying over the
            // first-pass flag.
            listView.getPageCache().put(opKey + "_optionVariable",
                SerializationUtils.toJsonString(operateOption.getVariables()));
            operateOption.setVariableValue("isopcancel", "1");
            // The bill form id behind the list is used, not the list form itself.
            String fromId = ((ListShowParameter)listView.getFormShowParameter()).getBillFormId();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Runs the same operation key over all selected primary keys; its messages decide the
            // outcome branch.
            OperationResult preOpResult = OperationServiceHelper.executeOperate(operate.getOperateKey(),
                fromId, selectedRows.getPrimaryKeyValues(), operateOption);
            handleValidateResult(preOpResult, operate, formPlugin);
        }
    }

    @Override
    public void doOperationClosedCallBack(Object returnData, String opKey,
        AbstractFormPlugin formPlugin, OperateOption option) {
        Map<String, Object> result = (Map)returnData;
        // A null or empty map means the page closed without a choice. A non-empty map without
        // "iscofirm" fails on unboxing the null Boolean.
        if (!CollectionUtils.isEmpty(result) && (Boolean)result.get("iscofirm")) {
            IListView listView = (IListView)formPlugin.getView();
            // The failpkid entry is written only in the partial-failure branch of
            // handleValidateResult.
            String failPkIdString = listView.getPageCache().get("failpkid");
            if (!HRStringUtils.isEmpty(failPkIdString)) {
                List<Object> failPkIds =
                    (List)SerializationUtils.deSerializeFromBase64(failPkIdString);
                // Each failed key is wrapped as a ListSelectedRow so it can be passed to removeAll
                // on the collection from getSelectedRows.
                List<ListSelectedRow> failRows =
                    failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                selectedRows.removeAll(failRows);
            }
            String optionVariableCache = listView.getPageCache().get(opKey + "_optionVariable");
            if (HRStringUtils.isNotEmpty(optionVariableCache)) {
                Map<String, String> optionVariables = SerializationUtils
                    .fromJsonString(optionVariableCache, Map.class);
                // ishasright is dropped, so it is not restored from the first-pass variables.
                optionVariables.remove("ishasright");
                optionVariables.forEach(option::setVariableValue);
            }
            option.setVariableValue("isopcancel", "0");
            listView.invokeOperation(opKey, option);
        }
    }

    @Override
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args,
        AbstractFormPlugin formPlugin) {
        OperationResult operationResult = args.getOperationResult();
        // A null result counts as not successful, and so does a missing success-key list.
        boolean isSuccess =
            Optional.ofNullable(operationResult).map(OperationResult::isSuccess).orElse(false);
        boolean successPkIsExist = Optional.ofNullable(operationResult)
            .map(result -> !CollectionUtils.isEmpty(result.getSuccessPkIds())).orElse(false);
        // Refreshes on full success or partial success; for example, 3 of 5 records succeeding
        // gives a non-empty success-key list even when isSuccess is false.
        if (isSuccess || successPkIsExist) {
            formPlugin.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {
    }

    /**
     * The default hooks return false so the default handling runs; a subclass returns true to take
     * over that outcome.
     */
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult,
        FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        return false;
    }

    protected boolean handleValidateResultForAllFail(OperationResult operationResult,
        FormOperate operate, AbstractFormPlugin formPlugin) {
        return false;
    }

    /**
     * Subclasses must decide the partial-failure case; returning false shows the default confirm
     * page.
     */
    protected abstract boolean handleValidateResultForSomeFail(OperationResult operationResult,
        FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin);

    /**
     * Used only by showBatchConfirmPageDefault to build the confirm page's export.
     */
    protected abstract List<HRExportHeadObject> createExcelHeadData(FormOperate operate);

    protected abstract List<Map<String, Object>> createExcelExportData(
        OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin);

    private void handleValidateResult(OperationResult operationResult, FormOperate operate,
        AbstractFormPlugin formPlugin) {
        IListView listView = (IListView)formPlugin.getView();
        // Clears failure keys from an earlier run, so a later confirmation cannot drop rows using
        // a stale list.
        listView.getPageCache().remove("failpkid");
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // Distinct keys make several messages on one record count once. For example, 5 selected
        // rows with two messages on key 1 and one on key 3 give failSize 2.
        List<Object> failPkId = operationResult.getAllErrorOrValidateInfo().stream()
            .map(IOperateInfo::getPkValue).distinct().collect(Collectors.toList());
        int failSize = failPkId.size();
        int allRowsSize = selectedRows.size();
        if (failSize == 0) {
            if (!handleValidateResultForAllSuccess(operationResult, operate, allRowsSize, failSize,
                formPlugin)) {
                OperateOption option = operate.getOption();
                option.setVariableValue("isopcancel", "0");
                listView.invokeOperation(operate.getOperateKey(), option);
            }
            return;
        }
        // Records are treated as all failed only when the count of distinct failing keys equals
        // the selection size.
        if (failSize == allRowsSize) {
            if (!handleValidateResultForAllFail(operationResult, operate, formPlugin)) {
                showValidateErrorMessage(operationResult, operate);
            }
            return;
        }
        // Failure keys are stored only here, for doOperationClosedCallBack to read after
        // confirmation.
        String failPkIdString = SerializationUtils.serializeToBase64(failPkId);
        listView.getPageCache().put("failpkid", failPkIdString);
        if (!handleValidateResultForSomeFail(operationResult, operate, allRowsSize, failSize,
            formPlugin)) {
            showBatchConfirmPageDefault(operationResult, operate, allRowsSize, failSize, formPlugin);
        }
    }

    private void showBatchConfirmPageDefault(OperationResult operationResult, FormOperate operate,
        int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        String opName = operate.getOperateName().getLocaleValue();
        String allNumLbl =
            ResManager.loadKDString("共选择{0}条数据，其中：", "CaqmBatchOpCommonFormService_1",
                "tdc-caqm-formplugin", new Object[] {allRowsSize});
        // For example, with 5 selected and 2 failing, fitNumLbl is "3" and noFitNumLbl is "2".
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("条符合条件，可操作{0}", "CaqmBatchOpCommonFormService_2",
            "tdc-caqm-formplugin", new Object[] {opName});
        String noFitNumLbl = "" + failSize;
        String noFitLbl =
            ResManager.loadKDString("条不符合条件，将为你跳过", "CaqmBatchOpCommonFormService_3",
                "tdc-caqm-formplugin", new Object[0]);
        String excelName = ResManager.loadKDString("{0}操作确认数据",
            "CaqmBatchOpCommonFormService_4", "tdc-caqm-formplugin", new Object[] {opName});
        String finalLbl = ResManager.loadKDString("{0}选中的数据，确定要继续吗？",
            "CaqmBatchOpCommonFormService_5", "tdc-caqm-formplugin", new Object[] {opName});
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList =
            createExcelExportData(operationResult, operate, formPlugin);
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl,
            fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // The operation key is passed as the callback's action id, so the close handler knows
        // which operation to resume.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, operate.getOperateKey()));
        confirmPage.setCaption(ResManager.loadKDString("操作确认",
            "CaqmBatchOpCommonFormService_6", "tdc-caqm-formplugin", new Object[0]));
        formPlugin.getView().showForm(confirmPage);
    }

    protected void showValidateErrorMessage(OperationResult operationResult, FormOperate operate) {
        IListView listView = (IListView)operate.getView();
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
            return;
        }
        // Messages are compared after getErrorMsg trims them. One shared message becomes a single
        // notification, while differing messages open the full operation-result view.
        String firstErrorMsg = getErrorMsg(allErrorOrValidateInfo.get(0));
        boolean isExistsDifferentError = allErrorOrValidateInfo.stream().map(this::getErrorMsg)
            .anyMatch(errorMsg -> !HRStringUtils.equals(errorMsg, firstErrorMsg));
        if (isExistsDifferentError) {
            listView.showOperationResult(operationResult,
                operate.getOperateName().getLocaleValue());
        } else {
            listView.showErrorNotification(firstErrorMsg);
        }
    }

    /**
     * When the message holds the localized colon plus a space exactly once, with text before and
     * after it, the result starts just past the separator's first character. Messages that differ
     * only in their leading part therefore compare equal in showValidateErrorMessage. Otherwise
     * the message is returned whole.
     */
    private String getErrorMsg(IOperateInfo operateInfo) {
        String infoMessage = operateInfo.getMessage();
        String colon =
            ResManager.loadKDString("：", "CaqmBatchOpCommonFormService_7", "tdc-caqm-formplugin",
                new Object[0]);
        String splitFlag = colon + " ";
        int index = infoMessage.indexOf(splitFlag);
        // index > 0 requires a non-empty leading part, and the upper bound requires something
        // after the separator.
        if (index > 0 && index < infoMessage.length() - 1) {
            String[] splitArrays = infoMessage.split(splitFlag);
            // Exactly two parts means the separator occurs once; String.split drops trailing empty
            // strings.
            if (splitArrays.length == 2) {
                return infoMessage.substring(index + 1);
            }
        }
        return infoMessage;
    }
}
