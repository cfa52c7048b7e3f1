package kd.tdc.caqm.bussiness.formservice;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Batch operations on the selected applications of a list that ask in a dialog of their own (result notice, result
 * change): the user's operation is cancelled and tried on the selection (variable isopcancel "1"); the dialog shows how
 * many rows fit; after its OK the rows that failed are left out and the operation runs with isopcancel "0" and the
 * dialog's answers as variables.
 */
public abstract class BatchResultFormService {

    private static final String FAIL_PKS = "batchresult_failpkids";

    /** The dialog's form id. */
    protected abstract String dialogFormId();

    /** The call-back id of the dialog (the list's closedCallBack handles it). */
    protected abstract String callBackId();

    /** The keys of the dialog's answer that go to the operation as variables. */
    protected abstract String[] answerKeys();

    /**
     * On the first pass of the operation: cancels it, tries it on the selected rows and opens the dialog with the counts
     * lbl_allnum, lbl_fitnum, lbl_nofitnum and lbl_final (the rows that the operation will take).
     */
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String operateKey, AbstractFormPlugin plugin) {
        FormOperate operate = (FormOperate) args.getSource();
        OperateOption option = operate.getOption();
        if (!operateKey.equals(operate.getOperateKey()) || !option.getVariableValue("isopcancel", "").isEmpty()) {
            return;
        }
        args.setCancel(true);
        IListView list = (IListView) plugin.getView();
        OperateOption tryOption = OperateOption.create();
        tryOption.setVariableValue("isopcancel", "1");
        OperationResult tried = OperationServiceHelper.executeOperate(operateKey, list.getBillFormId(),
            list.getSelectedRows().getPrimaryKeyValues(), tryOption);
        Set<String> failed = new HashSet<>();
        for (IOperateInfo info : tried.getAllErrorOrValidateInfo()) {
            failed.add(String.valueOf(info.getPkValue()));
        }
        list.getPageCache().put(FAIL_PKS, String.join(",", failed));
        int all = list.getSelectedRows().size();
        FormShowParameter dialog = new FormShowParameter();
        dialog.setFormId(dialogFormId());
        dialog.setCustomParam("lbl_allnum", String.valueOf(all));
        dialog.setCustomParam("lbl_fitnum", String.valueOf(all - failed.size()));
        dialog.setCustomParam("lbl_nofitnum", String.valueOf(failed.size()));
        dialog.setCustomParam("lbl_final", String.valueOf(all - failed.size()));
        dialog.getOpenStyle().setShowType(ShowType.Modal);
        dialog.setCloseCallBack(new CloseCallBack(plugin, callBackId()));
        plugin.getView().showForm(dialog);
    }

    /**
     * After the dialog's OK: leaves the failed rows out of the selection and runs the operation on the others, with the
     * dialog's answers as variables. Nothing runs when no row is left.
     */
    public void doOperationClosedCallBack(Map<String, Object> answer, String operateKey, AbstractFormPlugin plugin) {
        IListView list = (IListView) plugin.getView();
        String failed = list.getPageCache().get(FAIL_PKS);
        Set<String> failedPks = failed == null || failed.isEmpty() ? Set.of() : Set.of(failed.split(","));
        list.getSelectedRows().removeIf(row -> failedPks.contains(String.valueOf(row.getPrimaryKeyValue())));
        if (list.getSelectedRows().isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "0");
        for (String key : answerKeys()) {
            option.setVariableValue(key, String.valueOf(answer.get(key)));
        }
        list.invokeOperation(operateKey, option);
    }
}
