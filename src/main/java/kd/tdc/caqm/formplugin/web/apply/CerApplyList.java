/*
 * Serves as the list page plugin for certification apply bills. It narrows every query to the rows
 * this list may show, routes list operations to form services, reacts to their dialogs and
 * results, formats the appeal column and swaps in a data provider that adds an overdue icon flag.
 * Batch terminate, batch delete, result notice and change result follow the same order:
 * beforeDoOperation runs the service's validator, closedCallBack hands the dialog's return data to
 * the service, and afterDoOperation refreshes. The page cache carries the isplan and isoverdue
 * switches plus one-shot markers, so their filters apply only to the first query.
 */
package kd.tdc.caqm.formplugin.web.apply;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.formservice.ChgResultFormService;
import kd.tdc.caqm.bussiness.formservice.ResultNoticeFormService;
import kd.tdc.caqm.common.constants.apply.ApplyConstants;
import kd.tdc.caqm.formplugin.web.formservice.ApplyBatchDeleteFormService;
import kd.tdc.caqm.formplugin.web.formservice.ApplyBatchTerFormService;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;

public class CerApplyList extends HRCoreBaseList {

    /**
     * Services come from ServiceFactory once per plugin instance and are shared by all the event
     * handlers below.
     */
    private final AppealDealApplicationService appealDealApplicationService = ServiceFactory.getService(AppealDealApplicationService.class);
    private final ApplyBatchTerFormService applyBatchTerFormService = ServiceFactory.getService(ApplyBatchTerFormService.class);
    private final ApplyBatchDeleteFormService applyBatchDeleteFormService = ServiceFactory.getService(ApplyBatchDeleteFormService.class);
    private final ApplyApplicationService applyApplicationService = ServiceFactory.getService(ApplyApplicationService.class);

    /**
     * Despite its constant-style name this is an instance field; afterDoOperation uses it to
     * adjust the apply counts of plans.
     */
    private final ScheduleApplicationService PLAN_SERVICE = ServiceFactory.getService(ScheduleApplicationService.class);

    private final ResultNoticeFormService resultNoticeFormService = ServiceFactory.getService(ResultNoticeFormService.class);
    private final ChgResultFormService chgResultFormService = ServiceFactory.getService(ChgResultFormService.class);
    /**
     * Operation keys for batch terminate and delete are compared with the event's operate key in
     * beforeDoOperation and afterDoOperation and passed to the form services, so they must match
     * the list's operation keys.
     */
    private static final String DO_OP_TERMINATE = "listter_do";
    private static final String DO_OP_DELETE = "listdelete_do";

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Rows whose isempcer is "2" are never listed; billListHyperLinkClick rechecks the same
        // value to catch bills that changed after the page loaded.
        QFilter empFilter = new QFilter("isempcer", QCP.not_equals, "2");

        // Only bills in one of these four statuses are listed; a bill in any other CerStatusEnum
        // status is filtered out.
        QFilter statusFilter = new QFilter("cerstatus", QCP.in, Stream.of(CerStatusEnum.SUBMIT_NO.getNumber(),
                CerStatusEnum.CER_IN.getNumber(),CerStatusEnum.CER_DONE.getNumber(),CerStatusEnum.CER_TERMINATE.getNumber()).collect(Collectors.toList()));

        setFilterEvent.getQFilters().add(empFilter);
        setFilterEvent.getQFilters().add(statusFilter);

        setIsPlanCondition(setFilterEvent);
        setIsOverDueCondition(setFilterEvent);
    }

    private void setIsPlanCondition(SetFilterEvent setFilterEvent) {
        // Only the exact string "1" in the page cache turns the condition on; null or any other
        // value leaves the query unchanged.
        String isPlanValue = (String) this.getView().getPageCache().get("isplan");

        if ("1".equals(isPlanValue)) {
            // 防止点击查询按钮时，如果设置的查询方案不包含过滤条件，首次查询加上isplan=true
            String initIsPlan = (String) this.getView().getPageCache().get("InitIsPlan");
            // The InitIsPlan marker makes isplan=1 a one-time default: on the first query the
            // marker is empty, so the condition is added and the marker set to "true"; on the
            // second query the marker is "true", so nothing is added and the chosen query scheme
            // decides.
            if (!"true".equals(initIsPlan)) {
                QFilter filter = new QFilter("isplan","=","1");
                setFilterEvent.getQFilters().add(filter);
                this.getView().getPageCache().put("InitIsPlan", "true");
            }
        }
    }

    private void setIsOverDueCondition(SetFilterEvent setFilterEvent) {
        String isOverDue = (String) this.getView().getPageCache().get("isoverdue");

        if ("1".equals(isOverDue)) {
            // 防止点击查询按钮时，如果设置的查询方案不包含过滤条件，首次查询加上isoverdue=true
            String initIsOverDue = (String) this.getView().getPageCache().get("InitIsOverDue");
            // This uses the same one-shot pattern as setIsPlanCondition, with its own marker, so
            // the two switches are tracked independently.
            if (!"true".equals(initIsOverDue)) {
                QFilter filter = new QFilter("isoverdue","=","1");
                setFilterEvent.getQFilters().add(filter);
                this.getView().getPageCache().put("InitIsOverDue", "true");
            }
        }
    }

    //操作成功后更新对应计划的申请数
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The terminate and delete refresh calls run whenever those operations complete, with no
        // success check here; the services receive the event args.
        if (DO_OP_TERMINATE.equals(operateKey)) {
            applyBatchTerFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }
        if (DO_OP_DELETE.equals(operateKey)) {
            applyBatchDeleteFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }
        // Plan apply counts are adjusted only for operation keys in updateApplyNumOpKeySet, and
        // only when the result is present and successful; the amount comes from defaultApplyNum
        // for that key.
        if (ApplyConstants.updateApplyNumOpKeySet.contains(operateKey)
                && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
            // The primary keys selected for the operation drive the update; with no selection
            // nothing is queried.
            Object[] data = formOperate.getListSelectedData().getPrimaryKeyValues();
            if (data != null && data.length > 0) {
                // Only id and cerplan are loaded, and each apply contributes its plan id, so three
                // applies under one plan put that plan id in the list three times.
                DynamicObject[] applys = applyApplicationService.queryApplyByIds("id,cerplan", Arrays.asList(data));
                List<Object> planIds = Arrays.stream(applys).map(d -> d.get("cerplan.id")).collect(Collectors.toList());
                PLAN_SERVICE.updatePlanApplyNum(planIds, PLAN_SERVICE.defaultApplyNum(operateKey));
            }
        }

        // After a successful result notice or change-result run, the list reloads through the
        // refresh operation so the changed rows show.
        if ("resultnotice".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            this.getView().invokeOperation("refresh");
        }

        if ("chgresult".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "viewchart")) {
            ListSelectedRowCollection listSelectedRowCollection = this.getSelectedRows();
            // The flowchart needs a single row. If none or more are selected, the operation is
            // cancelled and the tip shows the selected count.
            if (listSelectedRowCollection.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据，您当前选择了[{0}]行。", "CerApplyList_1"
                        , "tdc-caqm-formplugin", listSelectedRowCollection.size()));
                args.setCancel(true);
            } else {
                // Opens the workflow flowchart for the one selected bill, with this page as the
                // parent.
                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), listSelectedRowCollection.get(0).getPrimaryKeyValue());
            }
        }

        if (DO_OP_TERMINATE.equals(operateKey)) {
            // The service validator receives the args and this plugin, so it can cancel the
            // operation; delete below works the same way.
            applyBatchTerFormService.callValidatorBeforeDoOperation(args, DO_OP_TERMINATE, this);
        }

        if (DO_OP_DELETE.equals(operateKey)) {
            applyBatchDeleteFormService.callValidatorBeforeDoOperation(args, DO_OP_DELETE, this);
        }

        if ("new".equals(operateKey)) {
            // The license check returns a map. Only an infoType of "FORBIDDEN" blocks creation,
            // and its message is both shown and set as the cancel message; any other infoType lets
            // the new bill open.
            Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCert("23I=2OCSI59N", "caqm_cerapplybill");
            String infoType = (String) certRstMap.get("infoType");
            // 若校验不通过，则阻止界面继续往下流转
            if ("FORBIDDEN".equals(infoType)) {
                String message = (String) certRstMap.get("message");
                getView().showErrorNotification(message);
                args.setCancelMessage(message);
                args.setCancel(true);
            }
        }

        if ("resultnotice".equals(operateKey)) {
            resultNoticeFormService.callValidatorBeforeDoOperation(args, operateKey, this);
        }

        if ("chgresult".equals(operateKey)) {
            chgResultFormService.callValidatorBeforeDoOperation(args, operateKey, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A null return value means the dialog sent nothing back, so no operation is continued.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        final String actionId = closedCallBackEvent.getActionId();

        // One option object is created per callback, and only the terminate branch puts a variable
        // in it.
        OperateOption option = OperateOption.create();

        Map<String, Object> result = (Map<String, Object>) returnData;
        if(actionId.equals("confirmterminate")){
            // The text under the "details" key becomes the terreason operation variable before the
            // terminate operation continues.
            option.setVariableValue("terreason",String.valueOf(result.get("details")));
            applyBatchTerFormService.doOperationClosedCallBack(returnData, DO_OP_TERMINATE, this, option);
        }
        if(actionId.equals("confirmdelete")){

            applyBatchDeleteFormService.doOperationClosedCallBack(returnData, DO_OP_DELETE, this,option);
        }
        // The map read here has the shape ResultNoticeBatchConfirmPlugin returns: an empty map
        // stops, and the operation continues only when iscofirm is true.
        if("resultnotice_closed".equals(actionId)){
            Map<String, Object> returnDataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isEmpty(returnDataMap)) {
                return;
            }
            boolean isConfirm = (boolean) returnDataMap.get("iscofirm");
            if (isConfirm) {
                resultNoticeFormService.doOperationClosedCallBack(returnDataMap,"resultnotice",this);
            }
        }
        // This mirrors the result notice branch using ChgResultBatchConfirmPlugin's return map,
        // which also carries result and reason for the service.
        if("chgresult_closed".equals(actionId)){
            Map<String, Object> returnDataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isEmpty(returnDataMap)) {
                return;
            }
            boolean isConfirm = (boolean) returnDataMap.get("iscofirm");
            if (isConfirm) {
                chgResultFormService.doOperationClosedCallBack(returnDataMap,"chgresult",this);
            }
        }
    }

    /**
     * Formats only the isappreal column: "1" shows as the localized "是" (yes), and every other
     * value, including null, shows as an empty cell; other columns keep their default text.
     */
    public void packageData(PackageDataEvent e){
        ColumnDesc source = (ColumnDesc)e.getSource();
        String fieldKey = source.getFieldKey();
        if("isappreal".equals(fieldKey)) {
            String isAppreal = e.getRowData().getString("isappreal");
            if ("1".equals(isAppreal)) {
                e.setFormatValue(ResManager.loadKDString("是", "CerApplyList_19", "tdc-caqm-formplugin"));
            }else {
                e.setFormatValue("");
            }
        }
    }

    /**
     * 申诉字段打开申诉受理单，员工姓名字段校验单据是否已变更
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if(StringUtils.equals("isappreal",args.getHyperLinkClickEvent().getFieldName())){
            // The default hyperlink action is cancelled for the appeal column, so the only effect
            // is the appeal bill opened below.
            args.setCancel(true);
            // The current user needs the given permission item on caqm_appealdealbill; without it
            // an error is shown and nothing opens.
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "caqm", "caqm_appealdealbill",
                    "47150e89000000ac");
            if(!hasPerm){
                this.getView().showErrorNotification(ResManager.loadKDString("您没有申诉受理单的查询权限。", "CerApplyList_2", "tdc-caqm-formplugin"));
                return;
            }
            // The focused row's primary key selects the apply, whose cerappealid points to the
            // appeal bill; when no appeal record is found, no form opens.
            long pkId = Long.parseLong(((ListView)this.getView()).getFocusRowPkId().toString());
            DynamicObject applyInfo = applyApplicationService.queryApplyById("id,cerappealid", pkId);
            DynamicObject appealInfo = appealDealApplicationService.queryAppealById("id,cerapply,appealresult",
                    applyInfo.getLong("cerappealid"));
            if (!HRObjectUtils.isEmpty(appealInfo)){
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("caqm_appealdealbill");
                billShowParameter.setPkId(appealInfo.getLong("id"));
                billShowParameter.setCaption(ResManager.loadKDString("申诉受理", "CerApplyList_28", "tdc-caqm-formplugin"));
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(billShowParameter);
            }
        }
        //获取焦点行员工姓名字段名称
        if(StringUtils.equals("person_name",args.getHyperLinkClickEvent().getFieldName())){
            // isempcer is read again from storage because the row on screen may be stale; "2" is
            // the value setFilter hides, so the open is cancelled with a prompt to reload.
            DynamicObject dynamicObject = applyApplicationService.queryApplyById("id,isempcer",
                    Long.valueOf(getFocusRowPkId().toString()));
            //单据已变为列表不展示的类型时，提示重新打开页面
            if("2".equals(dynamicObject.getString("isempcer"))){
                this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。","CerApplyList_0", "tdc-caqm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        super.beforeCreateListDataProvider(args);
        // Every list query on this page goes through IconProvider, which adds the isoverdueicon
        // column.
        args.setListDataProvider(new IconProvider());
    }

    /**
     * Wraps the default provider. After the base page of rows loads, it registers an isoverdueicon
     * string property with default "0" and sets it to "1" on rows whose isoverdue is true. An
     * empty page is returned as is, without the extra property, and rows lacking isoverdue keep
     * the default.
     */
    static class IconProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection superList = super.getData(start, limit);
            if (superList.isEmpty()) {
                return superList;
            }
            //自定义一个属性
            DynamicObjectType dynamicObjectType = superList.getDynamicObjectType();
            dynamicObjectType.registerProperty("isoverdueicon", String.class, "0", false);
            // 为自定义属性注入值
            superList.forEach(dynamicObject -> {
                if(!dynamicObject.containsProperty("isoverdue")){
                    return ;
                }
                boolean isoverdue = dynamicObject.getBoolean("isoverdue");
                if (isoverdue){
                    dynamicObject.set("isoverdueicon", "1");
                }
            });

            return superList;
        }
    }
}
