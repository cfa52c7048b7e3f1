/*
 * List plugin for appeal arrangements where the current user is among the arrangement handlers,
 * limited to five arrange statuses. The startarr operation is delegated to a batch-start form
 * service across beforeDoOperation, closedCallBack and afterDoOperation. The batchexam_check
 * operation counts selected rows still in the not-started status and shows a confirmation page. On
 * confirmation, the callback invokes batchexam_do, and its success opens the batch arrangement
 * form for the selected keys. Both flows share one callback id and are told apart by the operation
 * key kept in the page cache.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.common.CommBusinessLogic;
import kd.tdc.caqm.formplugin.web.formservice.AppealExArrBatchStartFormService;

/**
 * 认证异议待安排列表
 */
public class CerAppealArrangeList extends HRDataBaseList {

  private static final Log logger = LogFactory.getLog(CerAppealArrangeList.class);

  private final CaqmFormService FORM_SERVICE =
      ServiceFactory.getService(CaqmFormService.class);

  private final AppealArrangeApplicationService APPEALARR_SERVICE =
          ServiceFactory.getService(AppealArrangeApplicationService.class);

  /**
   * Operation key of batch start; it is also the value stored under CLOSE_CALLBACK_FLAG to route
   * the close callback.
   */
  private static final String OP_STARTARR = "startarr";

  private static final String CLOSE_CALLBACK_FLAG = "startExamCloseCallBack";

  /**
   * 异议安排处理人字段id
   */
  private static final String FIELD_ARRANGEHANDLERS_BASEID = "arrangehandlers.fbasedataid";

  private final AppealExArrBatchStartFormService appealExArrBatchStartFormService = ServiceFactory
      .getService(AppealExArrBatchStartFormService.class);


  /**
   * 数据过滤
   */
  @Override
  public void setFilter(SetFilterEvent setFilterEvent) {
    // Both filters below are appended to the event's filter list after the base plugin's own: one
    // restricts arrange status, the other matches the current user against the multi-valued
    // handler field.
    super.setFilter(setFilterEvent);

    //安排状态过滤
    setFilterEvent.getQFilters().add(new QFilter("arrangestatus", "in",
            Stream.of(AppealArrangeStatusEnum.START_NO.getNumber(),
                    AppealArrangeStatusEnum.EXAMINE_IN.getNumber(),
                    AppealArrangeStatusEnum.RESO_IN.getNumber(),
                    AppealArrangeStatusEnum.HAS_DONE.getNumber(),
                    AppealArrangeStatusEnum.APPEAL_TERMINATE.getNumber())
            .collect(Collectors.toList())));

    //增加安排处理人数据权限控制
    setFilterEvent.getQFilters().add(new QFilter(FIELD_ARRANGEHANDLERS_BASEID,"in",
        Long.valueOf(RequestContext.get().getCurrUserId())));
  }

  public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    FORM_SERVICE.beforeCreateListColumns(args,
        Stream.of("person.headsculpture", "person.name").collect(Collectors.toList()));
  }

  /**
   * 开启多人处理人员在单元格内的显示
   *
   * @param e 数据对象
   */
  public void packageData(PackageDataEvent e) {
    ColumnDesc source = (ColumnDesc) e.getSource();
    String fieldKey = source.getFieldKey();
    // Only the handlers name column is reformatted; every other column passes through unchanged.
    if ("arrangehandlers.name".equals(fieldKey)) {
      FORM_SERVICE.spliceNameNum(e, "arrangehandlers");
    }
  }

  /**
   * @param args 事件对象
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate source = (FormOperate) args.getSource();
    String operateKey = source.getOperateKey();
    // Both confirm pages close with CLOSE_CALLBACK_FLAG; the page cache remembers which operation
    // showed the page, so closedCallBack resumes that one.
    if (OP_STARTARR.equals(operateKey)) {
      this.getPageCache().put(CLOSE_CALLBACK_FLAG, operateKey);
      // Batch-start checks are delegated to the shared service, which is given this plugin as
      // context.
      appealExArrBatchStartFormService.callValidatorBeforeDoOperation(args, OP_STARTARR, this);
    }
    //== 认证异议安排-批量复核校验。
    if (HRStringUtils.equals(operateKey, "batchexam_check")) {
      this.getPageCache().put(CLOSE_CALLBACK_FLAG, operateKey);
      ListView view = (ListView) this.getView();
      ListSelectedRowCollection selectedRowCollection = view.getSelectedRows();
      // These are the primary keys of every selected row; the query below reloads those rows with
      // status, person, organisation, standard, level and department.
      List<Object> ids = Arrays.stream(selectedRowCollection.getPrimaryKeyValues())
          .collect(Collectors.toList());
      DynamicObject[] selectedRowObjs = APPEALARR_SERVICE
              .queryByIds("id,arrangestatus,person,org,cerstand,cerlevel,cerapply.department",
                      ids);
      // Localised operation label, used both inside each error message and as the source name
      // passed to the confirmation page.
      String sourceValue = ResManager.loadKDString(
          "复核",
          "CerAppealArrangeList_1",
          "tdc-caqm-formplugin", new Object[0]);
      //== 给不符合校核要求的数据的ID记录下来。
      Map<Long, String> errorInfo = Arrays.stream(selectedRowObjs)
              .filter(d -> !AppealArrangeStatusEnum.START_NO.getNumber()
                      .equals(d.getString("arrangestatus")))
              .collect(Collectors.toMap(k -> k.getLong("id"), v -> ResManager.loadKDString(
                      "“{0}”的流程状态不符合要求。",
                      "ExamArrangeList_18",
                      "tdc-caqm-formplugin", new Object[]{sourceValue})));
      // Only rows whose arrangestatus is not START_NO are recorded in errorInfo, keyed by id. The
      // valid count is selected minus failed: five rows with two already past START_NO give three.
      // CLOSE_CALLBACK_FLAG is passed along so the page's close event lands in closedCallBack.
      CommBusinessLogic
              .getFormShowParameter(this, CLOSE_CALLBACK_FLAG,
                      args, sourceValue, selectedRowObjs,
                      (selectedRowObjs.length - errorInfo.size()), errorInfo);
    }
  }

  /**
   * 操作后处理
   * @param afterDoOperationEventArgs 事件对象
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
    if (OP_STARTARR.equals(operateKey)){
      // Post-processing of batch start is delegated to the same shared service.
      appealExArrBatchStartFormService.refreshAfterDoOperation(afterDoOperationEventArgs,this);
    }
    // 认证异议安排批量复核
    if ("batchexam_do".equalsIgnoreCase(operateKey) && operationResult != null && operationResult
            .isSuccess()) {
      // Keys are parsed from their string form, so each selected primary key must be numeric.
      List<Long> ids = this.getSelectedRows().stream()
              .map(r -> Long.parseLong(r.getPrimaryKeyValue().toString())).collect(Collectors.toList());
      Map<String, Object> paramMap = new HashMap<>(4);
      paramMap.put("primaryKey", ids);
      // Opens caqm_batchappealarrange in a new main tab in add-new status, with the selected ids
      // under primaryKey.
      FORM_SERVICE.commShowForm("caqm_batchappealarrange", paramMap, this,
              OperationStatus.ADDNEW, ShowType.MainNewTabPage, null, null, new BillShowParameter());
    }
  }

  /**
   * 弹窗回调
   *
   * @param closedCallBackEvent 事件对象
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    // Batch start is resumed only when the cached operation is startarr; the service receives the
    // page's return data and a fresh operate option.
    if (CLOSE_CALLBACK_FLAG.equals(actionId) && OP_STARTARR.equals(this.getPageCache().get(CLOSE_CALLBACK_FLAG))) {
      appealExArrBatchStartFormService.doOperationClosedCallBack(closedCallBackEvent.getReturnData(), OP_STARTARR, this, OperateOption.create());
    } else if (CLOSE_CALLBACK_FLAG.equals(actionId)) {
      // Any other operation cached under this action id is batchexam_check. Its page returns a map
      // whose iscofirm flag decides whether batchexam_do runs, and a null result does nothing.
      Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
      if (result != null && (boolean) result.get("iscofirm")) {
        // Running batchexam_do here leads into afterDoOperation, which opens the batch arrangement
        // form when the operation succeeds.
        this.getView().invokeOperation("batchexam_do");
      }
    }
  }
}
