/*
 * Drives a list of examination arrangements for their handlers, from filtering up to a confirmed
 * batch examination. setFilter keeps arrangements in one of five arrangement statuses whose
 * handlers include the current user, column setup pins the leading columns, and packageData hands
 * the handler column to the form service. On batchexam_check the selected arrangements are loaded
 * and those not in ARRANGE_START are counted as errors before
 * CommBusinessLogic.getFormShowParameter is called with the startExamCloseCallBack action id.
 * closedCallBack then runs batchexam_do when the returned map confirms, and a successful
 * batchexam_do or importexcel opens caqm_batchexamschedule in a new main tab.
 */
package kd.tdc.caqm.formplugin.web.examine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.common.CommBusinessLogic;

public class ExamArrangeList extends HRDataBaseList {
    private static final String CACHE_ISPRE = "ispre";

    private static final String OP_STARTEXAM = "startexam";
    private static final String OP_PERSTARTEXAM = "perstartexam";

    /**
     * Action id given to the form opened on batchexam_check; closedCallBack acts only on this id.
     */
    private static final String CLOSE_CALLBACK_FLAG = "startExamCloseCallBack";
    /**
     * Handler multi-select field whose base-data ids are matched against the current user.
     */
    private static final String FIELD_ARRANGEHANDLERS_BASEID = "arrangehandlers.fbasedataid";

    private final ArrangeApplicationService ARRANGE_SERVICE =
            (ArrangeApplicationService) ServiceFactory.getService(ArrangeApplicationService.class);
    private final CaqmFormService FORM_SERVICE = (CaqmFormService) ServiceFactory.getService(CaqmFormService.class);

    private static final Log logger = LogFactory.getLog(ExamArrangeList.class);

    /**
     * 设置过滤
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        //筛选指定考核状态且处理人包含当前用户的单据
        setFilterEvent.getQFilters().add(new QFilter("examinestatus", "in",
                Stream.of(ExamineArrangeEnum.ARRANGE_START.getNumber(),
                        ExamineArrangeEnum.ARRANGE_CHECKING.getNumber(),
                        ExamineArrangeEnum.ARRANGE_DECISION.getNumber(),
                        ExamineArrangeEnum.ARRANGE_COMPLETE.getNumber(),
                        ExamineArrangeEnum.ARRANGE_TERMINATE.getNumber())
                        .collect(Collectors.toList())));
        // An in clause against the handler multi-select keeps an arrangement when any of its
        // handlers is the current user.
        setFilterEvent.getQFilters().add(new QFilter(FIELD_ARRANGEHANDLERS_BASEID, "in", RequestContext.get().getCurrUserId()));
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        // Columns are fixed one by one up to and including person.name, then the loop stops; if no
        // column has that key, every column is fixed.
        for (IListColumn item : columns) {
            item.setFixed(Boolean.TRUE);
            if ("person.name".equals(item.getListFieldKey())) {
                break;
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        ColumnDesc source = (ColumnDesc) e.getSource();
        String fieldKey = source.getFieldKey();
        // Only the arrangehandlers.name cell is repackaged by the form service; other columns keep
        // what the base list packaged.
        if ("arrangehandlers.name".equals(fieldKey)) {
            FORM_SERVICE.spliceNameNum(e, "arrangehandlers");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Operations whose source is not a FormOperate are left to the base handling alone.
        if (!FormOperate.class.isInstance(source)) {
            return;
        }
        FormOperate button = (FormOperate) source;
        String operateKey = button.getOperateKey();

        if (HRStringUtils.equals(operateKey, "batchexam_check")) {
            ListView view = (ListView) this.getView();

            ListSelectedRowCollection selectedRowCollection = view.getSelectedRows();
            // The selected primary keys are kept as objects for the service query.
            List<Object> ids = Arrays.stream(selectedRowCollection.getPrimaryKeyValues()).collect(Collectors.toList());

            // Only the fields listed here are loaded for the selected arrangements.
            DynamicObject[] selectedRowObjs = ARRANGE_SERVICE.queryApplyByIds(
                    "id,examinestatus,person,org,cerstand,cerlevel,cerapply.department", ids);

            String sourceValue = ResManager.loadKDString("考核", "ExamArrangeList_19", "tdc-caqm-formplugin", new Object[0]);
            // Each loaded arrangement not in ARRANGE_START maps its id to the same localized
            // message, with the source label filled into {0}. Example: five loaded with two not
            // started give an errorInfo of size 2.
            Map<Long, String> errorInfo = Arrays.stream(selectedRowObjs).filter(d ->
                    !ExamineArrangeEnum.ARRANGE_START.getNumber().equals(d.getString("examinestatus"))
            ).collect(Collectors.toMap(k -> k.getLong("id"), v -> ResManager.loadKDString("“{0}”的流程状态不符合要求。",
                    "ExamArrangeList_18", "tdc-caqm-formplugin", sourceValue)));

            // The count passed on is loaded arrangements minus those with errors (five minus two
            // gives three), along with args and the close callback action id.
            CommBusinessLogic.getFormShowParameter(this, CLOSE_CALLBACK_FLAG, args, sourceValue, selectedRowObjs,
                selectedRowObjs.length - errorInfo.size(), errorInfo);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("batchexam_do".equalsIgnoreCase(operateKey)
                && operationResult != null
                && operationResult.isSuccess()) {
            // Ids are read from the selection after the operation succeeds, parsed to long and
            // handed to the schedule page under primaryKey.
            List<Long> ids = this.getSelectedRows().stream().map(r -> Long.parseLong(r.getPrimaryKeyValue().toString()))
                    .collect(Collectors.toList());
            Map<String, Object> paramMap = new HashMap<>(4);
            paramMap.put("primaryKey", ids);
            FORM_SERVICE.commShowForm("caqm_batchexamschedule", paramMap, this,
                OperationStatus.ADDNEW, ShowType.MainNewTabPage, null, null, new BillShowParameter());
        }
        // A successful import opens the same schedule page with only the importexcel flag set and
        // no ids.
        if ("importexcel".equalsIgnoreCase(operateKey)
                && operationResult != null
                && operationResult.isSuccess()) {
            Map<String, Object> paramMap = new HashMap<>(4);
            paramMap.put("importexcel", true);
            FORM_SERVICE.commShowForm("caqm_batchexamschedule", paramMap, this,
                OperationStatus.ADDNEW, ShowType.MainNewTabPage, null, null, new BillShowParameter());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSE_CALLBACK_FLAG.equals(actionId)) {
            Map<String,Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // The returned map must hold iscofirm as true; batchexam_do then runs, and its success
            // leads afterDoOperation to open the schedule page.
            if(result != null && (Boolean) result.get("iscofirm")){
                this.getView().invokeOperation("batchexam_do");
            }
        }
    }
}
