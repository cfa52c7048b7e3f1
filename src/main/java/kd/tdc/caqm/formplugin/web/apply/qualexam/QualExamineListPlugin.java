/*
 * Drives the qualification-review list. It limits rows to records in the not-reviewed, stopped or
 * done state where the current user is one of the handlers, and flattens the handler entries into
 * one text cell. Each of the batch pass, not-pass and reject actions is routed to its own form
 * service in three steps: validation before the operation, the dialog close callback that runs the
 * operation with the reviewer's opinion, and a refresh afterwards. A click on a person's name is
 * cancelled if the record's review status has been cleared.
 */
package kd.tdc.caqm.formplugin.web.apply.qualexam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.qual.QualExamStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.formplugin.web.formservice.QualBatchNoPassFormService;
import kd.tdc.caqm.formplugin.web.formservice.QualBatchPassFormService;
import kd.tdc.caqm.formplugin.web.formservice.QualBatchRejectFormService;

/**
 * <h1>认任资格审查列表插件</h1>
 * 
 */
public class QualExamineListPlugin extends HRCoreBaseList {

    /**
     * Each plugin instance fetches these services from ServiceFactory once, when its fields are
     * initialised.
     */
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);
    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);

    private final QualBatchNoPassFormService qualBatchNoPassFormService =ServiceFactory.getService(QualBatchNoPassFormService.class);


    private final QualBatchPassFormService qualBatchPassFormService =ServiceFactory.getService(QualBatchPassFormService.class);

    private final QualBatchRejectFormService qualBatchRejectFormService =ServiceFactory.getService(QualBatchRejectFormService.class);
    /**
     * 认任资格审查通过
     */
    private static final String DO_OP_PASS = "listpass_do";
    /**
     * 认任资格审查不通过
     */
    private static final String DO_OP_NOPASS = "listsnopass_do";
    /**
     * 认任资格审查打回
     */
    private static final String DO_OP_REJECT= "listreject_do";

    /**
     * Points at the base-data id inside the qualhandlers multi-value field, so the filter can
     * match one user against any handler.
     */
    private static final String FIELD_ARRANGEHANDLERS_BASEID = "qualhandlers.fbasedataid";

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The two person columns are passed through to the shared form service, which builds the
        // list columns from them.
        FORM_SERVICE.beforeCreateListColumns(args, Stream
                .of("person.headsculpture", "person.name")
                .collect(Collectors.toList()));
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);

        // 资格审查状态为未审查，认证终止和审查完成的
        setFilterEvent.getQFilters().add(new QFilter("qualstatus", "in", Stream.of(
                QualExamStatusEnum.QUALEXAM_NO.getNumber(),
                QualExamStatusEnum.QUALEXAM_STOP.getNumber(),
                QualExamStatusEnum.QUALEXAM_DONE.getNumber()).collect(Collectors.toList())));

        // 审查人员为当前人
        setFilterEvent.getQFilters().add(new QFilter(FIELD_ARRANGEHANDLERS_BASEID, "in",
                Long.valueOf(RequestContext.get().getCurrUserId())));
    }

    public void packageData(PackageDataEvent eve) {
        ColumnDesc source = (ColumnDesc) eve.getSource();
        String fieldKey = source.getFieldKey();
        // 处理人姓名分录显示变横向
        if ("qualhandlers.name".equals(fieldKey)) {
            // 获取当前行字段内容
            DynamicObject rowData = eve.getRowData();
            // Each entry in qualhandlers holds its person under fbasedataid, and both the name and
            // the number are read from that person.
            DynamicObjectCollection handler = (DynamicObjectCollection) rowData.get("qualhandlers");
            List<String> names = new ArrayList<>();
            for (DynamicObject item : handler) {
                DynamicObject per = item.getDynamicObject("fbasedataid");
                String number = per.getString("number");
                String name = per.getString("name");
                names.add(name + " " + number);
            }
            // For example, handlers A (001) and B (002) give "A 001;B 002". An empty handler
            // collection gives an empty string.
            String peopleName = StringUtils.join(names.toArray(), ";");
            eve.setFormatValue(peopleName);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //列表操作--批量通过
        if (DO_OP_PASS.equals(operateKey)) {
            this.qualBatchPassFormService.refreshAfterDoOperation(afterDoOperationEventArgs,this);
        }
        //列表操作--批量不通过
        if (DO_OP_NOPASS.equals(operateKey)) {
            this.qualBatchNoPassFormService.refreshAfterDoOperation(afterDoOperationEventArgs,this);
        }
        //列表操作--批量打回
        if (DO_OP_REJECT.equals(operateKey)) {
            this.qualBatchRejectFormService.refreshAfterDoOperation(afterDoOperationEventArgs,this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        //列表操作--批量不通过
        if (DO_OP_NOPASS.equals(operateKey)) {
            // Validation is left to the matching batch service, which can cancel the operation
            // through args before it runs.
            qualBatchNoPassFormService.callValidatorBeforeDoOperation(args, DO_OP_NOPASS,this);
        }

        //列表操作--批量通过
        if (DO_OP_PASS.equals(operateKey)) {
            qualBatchPassFormService.callValidatorBeforeDoOperation(args, DO_OP_PASS,this);
        }

        //列表操作--批量打回
        if (DO_OP_REJECT.equals(operateKey)) {
            qualBatchRejectFormService.callValidatorBeforeDoOperation(args, DO_OP_REJECT,this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // No return data means the dialog closed without a successful confirmation, so no batch
        // operation runs.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        OperateOption option = OperateOption.create();
        // The cast assumes the dialog returned a map, such as the one built with isClose and
        // details.
        Map<String, Object> result =  (Map<String, Object>) returnData;
        // Each action id selects one batch action. The opinion returned under details is stored as
        // the qualopinion operation variable before the service runs that action.
        if(actionId.equals("confirmnopass")){
            option.setVariableValue("qualopinion", String.valueOf(result.get("details")));
            qualBatchNoPassFormService.doOperationClosedCallBack(returnData, DO_OP_NOPASS, this,option);
        }

        // String.valueOf turns a missing details entry into the text "null" rather than failing.
        if(actionId.equals("confirmpass")){
            option.setVariableValue("qualopinion", String.valueOf(result.get("details")));
            qualBatchPassFormService.doOperationClosedCallBack(returnData, DO_OP_PASS, this,option);
        }

        if(actionId.equals("confirmreject")){
            option.setVariableValue("qualopinion", String.valueOf(result.get("details")));
            qualBatchRejectFormService.doOperationClosedCallBack(returnData, DO_OP_REJECT, this,option);
        }
    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only clicks on the person_name link are checked; every other hyperlink keeps its default
        // behaviour.
        if (StringUtils.equals("person_name", args.getHyperLinkClickEvent().getFieldName())) {

            // The status is re-read from storage for the focused row, because the loaded list data
            // may be stale.
            DynamicObject dynamicObject = APPLY_SERVICE.queryApplyById("id,qualstatus",Long.valueOf(this.getFocusRowPkId().toString()));
            // An empty qualstatus is treated as the record having changed since the list loaded.
            if(HRStringUtils.isEmpty(dynamicObject.getString("qualstatus"))){
                this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                        "QualExamineListPlugin_0", "tdc-caqm-formplugin", new Object[0]));
                // Cancelling the event stops the link from opening the record.
                args.setCancel(true);
            }


        }
    }
}
