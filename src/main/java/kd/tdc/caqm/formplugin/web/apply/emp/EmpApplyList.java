/*
 * Customizes the employee application bill list by narrowing rows to the current user's own person
 * record and to four certification statuses, checking list operations, and updating plan
 * application counts after successful operations. setFilter builds the row filter,
 * beforeDoOperation checks operations before they run, and afterDoOperation reacts once they
 * finish. Batch delete spans beforeDoOperation, afterDoOperation and closedCallBack, and each
 * hands off to EmpApplyBatchDeleteFormService under DELETE_DO. Creating a new bill requires, in
 * order, a person record for the current user, a talent file for that person's employee, and a
 * NORMAL license state.
 */
package kd.tdc.caqm.formplugin.web.apply.emp;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.TalentService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.common.constants.apply.ApplyConstants;
import kd.tdc.caqm.formplugin.web.formservice.EmpApplyBatchDeleteFormService;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;

/**
 * 员工申请序时簿插件
 */
public class EmpApplyList extends HRCoreBaseList {

    /**
     * 人才档案信息查询
     */
    private final TalentService TALENT_SERVICE = ServiceFactory.getService(TalentService.class);

    /**
     * 人员私有库服务
     */
    private final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);

    /**
     * 通用单据服务
     */
    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);

    /**
     * 员工申请批量删除基础服务
     */
    private final EmpApplyBatchDeleteFormService empApplyBatchDeleteFormService = ServiceFactory.getService(EmpApplyBatchDeleteFormService.class);

    /**
     * 申请单服务
     */
    private final ApplyApplicationService applyApplicationService = ServiceFactory.getService(ApplyApplicationService.class);

    /**
     * 计划更新服务
     */
    private final ScheduleApplicationService PLAN_SERVICE = ServiceFactory.getService(ScheduleApplicationService.class);


    /**
     * Operation key of the batch delete, matched in beforeDoOperation and afterDoOperation and
     * passed to the delete service, so every use must stay the same string.
     */
    private static final String DELETE_DO = "listdelete_do";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Delegates column setup to the shared form service, giving it the person photo and name
        // field paths along with the event args.
        FORM_SERVICE.beforeCreateListColumns(args, Stream.of("person.headsculpture", "person.name").collect(Collectors.toList()));
    }

    /**
     * 设置列表过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        List<QFilter> qFilters = new ArrayList<>();

        // Hides bills whose isempcer is "0"; billListHyperLinkClick treats that same value as a
        // bill that has left this list.
        QFilter empFilter = new QFilter("isempcer", "!=", "0");
        qFilters.add(empFilter);

        Map<String, Object> personMap = HRPI_SERVICE.getPersonInfoByUserId(RequestContext.get().getCurrUserId());
        // When the current user maps to no person, a filter on person id -1 is added, so the list
        // is still narrowed by person instead of being left unrestricted.
        if (CollectionUtils.isEmpty(personMap)) {
            qFilters.add(new QFilter("person.id", "=", -1L));
        } else {
            // The map's "person" entry holds the person id, the same entry beforeDoOperation casts
            // to Long for license verification.
            QFilter personFilter = new QFilter("person.id", "=", personMap.get("person"));
            qFilters.add(personFilter);
        }

        // Only these four statuses are listed, so bills in any other status stay hidden.
        QFilter statusFilter = new QFilter("cerstatus", "in", Stream.of(CerStatusEnum.SUBMIT_NO.getNumber(),
                CerStatusEnum.CER_IN.getNumber(), CerStatusEnum.CER_DONE.getNumber(), CerStatusEnum.CER_TERMINATE.getNumber()).collect(Collectors.toList()));
        qFilters.add(statusFilter);

        // The filters are appended after super.setFilter, so they are added alongside whatever the
        // base class placed in the event.
        setFilterEvent.getQFilters().addAll(qFilters);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After a batch delete, the delete service refreshes the list through this plugin.
        if (DELETE_DO.equals(operateKey)) {
            empApplyBatchDeleteFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }

        // Plan counts change only for keys in updateApplyNumOpKeySet and only when a result exists
        // and reports success, so failed operations leave the counts alone.
        if (ApplyConstants.updateApplyNumOpKeySet.contains(operateKey) &&
                afterDoOperationEventArgs.getOperationResult() != null &&
                afterDoOperationEventArgs.getOperationResult().isSuccess()) {

            FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
            Object[] primaryKeyValues = source.getListSelectedData().getPrimaryKeyValues();
            if (primaryKeyValues != null && primaryKeyValues.length > 0) {
                //查询申请单
                DynamicObject[] dynamicObjects = applyApplicationService.queryApplyByIds("id,cerplan", Arrays.asList(primaryKeyValues));
                // One plan id is collected per selected bill, so two bills on the same plan pass
                // that id twice; the count value comes from defaultApplyNum for the operation key.
                List<Object> planIds = Arrays.stream(dynamicObjects).map(d -> d.get("cerplan.id")).collect(Collectors.toList());
                PLAN_SERVICE.updatePlanApplyNum(planIds, PLAN_SERVICE.defaultApplyNum(operateKey));
            }
        }
    }

    /**
     * 持证上岗（员工）列表的操作校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (HRStringUtils.equals(operateKey, "viewchart")) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Selecting anything other than exactly one row cancels the operation, since the
            // flowchart shows a single bill.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据，您当前选择了[{0}]行。", "EmpApplyList_1", "tdc-caqm-formplugin", selectedRows.size()));
                args.setCancel(true);
                return;
            } else {
                // Opens the workflow flowchart for the one selected bill's primary key within this
                // page.
                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), selectedRows.get(0).getPrimaryKeyValue());
            }
        }

        //批量删除
        if (DELETE_DO.equals(operateKey)) {
            // Runs the delete service's validation before deletion; closedCallBack later passes
            // the confirmation dialog's data back to the same service.
            empApplyBatchDeleteFormService.callValidatorBeforeDoOperation(args, DELETE_DO, this);
        }

        if ("new".equals(operateKey)) {
            Map<String, Object> personMap = checkPersonTalentFile(args);
            // A null map means checkPersonTalentFile has already shown the error and cancelled the
            // operation, so license verification is skipped.
            if (personMap == null) {
                return;
            }
            // The cast expects the "person" entry to be a Long.
            Long personId = (Long) personMap.get("person");
            permVerification(args, personId);
        }
    }

    /**
     * 权限校验
     */
    private void permVerification(BeforeDoOperationEventArgs args, Long personId) {
        //许可校验
        Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId("2ZK3NJ2OQYKX", "caqm_empapplybill", Lists.newArrayList(personId));
        // Any state other than "NORMAL", including a missing STATE entry, shows the error, sets it
        // as the cancel message and cancels the operation.
        String state = (String) certRstMap.get("STATE");
        if (!"NORMAL".equals(state)) {
            String message = ResManager.loadKDString("您的人才档案异常，无法执行该操作，请联系系统管理员。", "EmpApplyList_3", "tdc-caqm-formplugin");
            this.getView().showErrorNotification(message);
            args.setCancelMessage(message);
            args.setCancel(true);
            return;
        }
    }

    /**
     * 校验人才档案
     */
    private Map<String, Object> checkPersonTalentFile(BeforeDoOperationEventArgs args) {
        Map<String, Object> personMap = HRPI_SERVICE.getPersonInfoByUserId(RequestContext.get().getCurrUserId());
        // Two checks run in order: the current user must map to a person record, then that
        // record's employee must have at least one talent file. Either failure shows the same
        // message, cancels the operation and returns null.
        if (CollectionUtils.isEmpty(personMap)) {
            String message = ResManager.loadKDString("您的人才档案异常，无法执行该操作，请联系系统管理员。", "EmpApplyList_2", "tdc-caqm-formplugin");
            this.getView().showErrorNotification(message);
            args.setCancelMessage(message);
            args.setCancel(true);
            return null;
        }
        // The "employee" entry is cast to Long for the talent lookup, while the caller reads the
        // "person" entry.
        DynamicObject[] talentFiles = TALENT_SERVICE.getTalentByEmpId((Long) personMap.get("employee"));
        if (HRArrayUtils.isEmpty(talentFiles)) {
            String message = ResManager.loadKDString("您的人才档案异常，无法执行该操作，请联系系统管理员。", "EmpApplyList_2", "tdc-caqm-formplugin");
            this.getView().showErrorNotification(message);
            args.setCancelMessage(message);
            args.setCancel(true);
            return null;
        }
        return personMap;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();

        // A dialog closed without return data leaves nothing to resume.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        OperateOption option = OperateOption.create();
        Map<String, Object> result = (Map<String, Object>) returnData;

        // Only the "confirmdelete" action is handled; its returned data goes to the delete service
        // under DELETE_DO so the batch delete can finish.
        if (actionId.equals("confirmdelete")) {
            empApplyBatchDeleteFormService.doOperationClosedCallBack(returnData, DELETE_DO, this, option);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Clicking the person name reloads the focused bill's isempcer. If it is now "0", the bill
        // no longer matches this list's filter, so the click is cancelled with a message to reopen
        // the page.
        if (StringUtils.equals("person_name", args.getHyperLinkClickEvent().getFieldName())) {
            DynamicObject dynamicObject = applyApplicationService.queryApplyById("id,isempcer", Long.valueOf(this.getFocusRowPkId().toString()));
            if ("0".equals(dynamicObject.getString("isempcer"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "EmpApplyList_0", "tdc-caqm-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }
}
