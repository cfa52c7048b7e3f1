package kd.tdc.caqm.bussiness.formservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;

/**
 * Batch operations on the selected applications of a list that ask in a dialog of their own (result notice, result
 * change): the user's operation is cancelled and tried on the selection (variable isopcancel "1"); the dialog shows how
 * many rows fit and holds the result sheet of the tried bills for its export; after its OK the rows that failed are
 * left out and the operation runs with isopcancel "0" and the dialog's answers as variables.
 */
public abstract class BatchResultFormService {

    private static final String FAIL_PKS = "batchresult_failpkids";

    /** The columns of the result sheet after isdosuccess: key, head, field of the application. */
    private static final String[][] COLUMNS = {{"excelreason", "失败原因", null}, {"person", "员工姓名", "person.name"},
        {"personnum", "工号", "person.number"}, {"org", "人才管理组织", "org.name"}, {"adminorg", "部门", "adminorghis.name"},
        {"cerstand", "申请认证标准", "cerstand.name"}, {"cerlevel", "申请认证等级", "cerlevel.name"},
        {"submiter", "认证发起人", "submiter.name"}, {"submittime", "认证发起日期", "submittime"}};

    private final ApplyApplicationService applyService = ServiceFactory.getService(ApplyApplicationService.class);

    /** The dialog's form id. */
    protected abstract String dialogFormId();

    /** The call-back id of the dialog (the list's closedCallBack handles it). */
    protected abstract String callBackId();

    /** The keys of the dialog's answer that go to the operation as variables. */
    protected abstract String[] answerKeys();

    /** The name of the result sheet. */
    protected abstract String sheetName();

    /** The head of the sheet's column isdosuccess. */
    protected abstract String successHead();

    /**
     * On the first pass of the operation: cancels it, tries it on the selected rows and opens the dialog with the counts
     * lbl_allnum, lbl_fitnum, lbl_nofitnum and lbl_final (the rows that the operation will take), and with the result
     * sheet (excelname, headdata, exportdata): one row per tried bill, whether it fits and the messages why not.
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
        Map<String, String> errors = new HashMap<>();
        for (IOperateInfo info : tried.getAllErrorOrValidateInfo()) {
            errors.merge(String.valueOf(info.getPkValue()), info.getMessage(), (a, b) -> a + System.lineSeparator() + b);
        }
        Set<String> failed = errors.keySet();
        list.getPageCache().put(FAIL_PKS, String.join(",", failed));
        int all = list.getSelectedRows().size();
        FormShowParameter dialog = new FormShowParameter();
        dialog.setFormId(dialogFormId());
        dialog.setCustomParam("lbl_allnum", String.valueOf(all));
        dialog.setCustomParam("lbl_fitnum", String.valueOf(all - failed.size()));
        dialog.setCustomParam("lbl_nofitnum", String.valueOf(failed.size()));
        dialog.setCustomParam("lbl_final", String.valueOf(all - failed.size()));
        List<HRExportHeadObject> head = new ArrayList<>(List.of(new HRExportHeadObject("isdosuccess", successHead())));
        Arrays.stream(COLUMNS).forEach(c -> head.add(new HRExportHeadObject(c[0], c[1])));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject bill : applyService.queryApplyByIds("id,person,adminorghis,org,cerstand,cerlevel,submiter,submittime",
            Arrays.asList(list.getSelectedRows().getPrimaryKeyValues()))) {
            Map<String, Object> row = new HashMap<>(16);
            String error = errors.get(String.valueOf(bill.getPkValue()));
            row.put("isdosuccess", error == null ? "是" : "否");
            row.put("excelreason", error);
            for (String[] c : Arrays.copyOfRange(COLUMNS, 1, COLUMNS.length)) {
                Object value = bill.get(c[2]);
                row.put(c[0], value instanceof Date ? new java.text.SimpleDateFormat("yyyy-MM-dd").format(value) : value);
            }
            rows.add(row);
        }
        dialog.setCustomParam("excelname", sheetName());
        dialog.setCustomParam("headdata", SerializationUtils.toJsonString(head));
        dialog.setCustomParam("exportdata", SerializationUtils.toJsonString(rows));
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
