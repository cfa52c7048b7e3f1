/*
 * Drives the assessment-schedule list. When opened from the workbench, it narrows the rows to
 * permitted organizations; when opened from an appeal, it hides the applynumber column. Otherwise
 * a custom data provider fills that column with counts from the schedule service. Clicking an
 * applynumber cell opens the certificate-apply bill list, with this row's id as planId. The
 * start_do and ter_do batch operations each go through their own form service three times:
 * validation before the operation runs, handling of the STARTCALLBACK or TERCALLBACK close
 * callback, and a refresh after the operation.
 */
package kd.tdc.caqm.formplugin.web.database;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.formplugin.web.formservice.SchduleBatchStartFormService;
import kd.tdc.caqm.formplugin.web.formservice.SchduleBatchTerFormService;

/**
 * 考核排期列表插件
 */
public class CerScheduleListPlugin extends HRCoreBaseList {


    /**
     * Handed to CountPlanApplyNumProvider each time a list data provider is created; the provider
     * calls it once for each fetched page.
     */
    private final ScheduleApplicationService PLAN_SERVICE = ServiceFactory.getService(ScheduleApplicationService.class);

    private final SchduleBatchStartFormService schduleBatchStartFormService = ServiceFactory.getService(SchduleBatchStartFormService.class);

    private final SchduleBatchTerFormService schduleBatchTerFormService = ServiceFactory.getService(SchduleBatchTerFormService.class);

    //列表表单标识
    private static final String BOS_LIST = "bos_list";
    //操作标识：批量办证-不用参加的人
    private static final String START_NOTH = "start_nothing";
    //操作标识：批量办证-需要参加的人
    private static final String START_DO = "start_do";
    //操作标识：批量总结-不需要参加的人
    private static final String TER_NOTH = "ter_nothing";
    //操作标识：批量总结-需要参加的人
    private static final String TER_DO = "ter_do";


    /**
     * 从工作台进入时按有权限的组织过滤列表数据
     */
    @Override
    public void setFilter(SetFilterEvent args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Only workbench launches are filtered. The permitted org ids must arrive as a List; if
        // they come as any other type, or are missing, the list is left unfiltered.
        if (customParams.get("fromWorkBench") != null) {
            Object object = customParams.get("hasBosOrgIdPermList");
            if (object instanceof List<?>) {
                List<Object> ids = (List<Object>) object;
                args.addCustomQFilter(new QFilter("org.id", QCP.in, ids));
            }
        }
    }

    /**
     * 点击考核考期列表，查询所有已提交的证书申请单据的列表勾稽
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String key = args.getFieldName();
        if ("applynumber".equals(key)) {
            // The default hyperlink handling is cancelled, so clicking the cell only opens the
            // apply bill list.
            args.setCancel(true);
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId("caqm_cerapplybill");
            Map<String, Object> customMap = new HashMap<>();
            // The focused row's primary key becomes planId and "applylink" becomes the source;
            // CerScheduleFilterContainerInitPlugin applies its filter defaults only when it finds
            // these keys.
            customMap.put("planId", ((ListView) this.getView()).getFocusRowPkId().toString());
            customMap.put("source", "applylink");
            listShowParameter.setCustomParams(customMap);
            getView().showForm(listShowParameter);
        }
    }

    /**
     * 从申诉单过来的隐藏证书申请数列
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only the presence of fromAppeal is checked; any non-null value hides the column.
        if (formShowParameter.getCustomParam("fromAppeal") != null) {
            BillList billList = this.getControl("billlistap");
            billList.getView().setVisible(false, "applynumber");
        }
    }

    /**
     * 操作执行后事件处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        //批量总结完成后刷新
        if (TER_DO.equals(operateKey)) {
            schduleBatchTerFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }
        //批量办证完成后刷新
        if (START_DO.equals(operateKey)) {
            schduleBatchStartFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }
    }


    /**
     * 批量办证、批量总结操作执行前校验
     * */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        //批量总结
        if (TER_DO.equals(operateKey)) {
            schduleBatchTerFormService.callValidatorBeforeDoOperation(args,TER_DO,this);
        }

        if (START_DO.equals(operateKey)) {
            schduleBatchStartFormService.callValidatorBeforeDoOperation(args,START_DO,this);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog that closes without return data triggers nothing. Otherwise the action id
        // selects the service, and any other action id is ignored.
        if (returnData == null) {
            return;
        }
        //两个逻辑走一个模板 只用到返回值和背景识别
        String actionId = closedCallBackEvent.getActionId();
        // A new OperateOption is created for each callback and passed to the service that handles
        // it.
        OperateOption option = OperateOption.create();
        if(actionId.equals("STARTCALLBACK")){
            schduleBatchStartFormService.doOperationClosedCallBack(returnData,START_DO,this,option);
        }
        if (actionId.equals("TERCALLBACK")){
            schduleBatchTerFormService.doOperationClosedCallBack(returnData,TER_DO,this,option);
        }
    }

    /**
     * 列表查询前事件， 增强以下功能：自定义listprovider
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // This provider replaces the default one on every list query, so each fetched page gets
        // its applynumber counts.
        args.setListDataProvider(new CountPlanApplyNumProvider(PLAN_SERVICE));
    }


    /**
     * 为列表数据填充各考核期已提交的证书申请数
     */
    static class CountPlanApplyNumProvider extends ListDataProvider {

        /**
         * The schedule service that the provider asks for counts; it is set once, through the
         * constructor.
         */
        private ScheduleApplicationService PLAN_SERVICE;

        CountPlanApplyNumProvider(ScheduleApplicationService plan_service) {
            this.PLAN_SERVICE = plan_service;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The page from the default provider is fetched first and its rows are changed in
            // place, so callers receive the same collection with applynumber set.
            DynamicObjectCollection superList = super.getData(start, limit);
            if (!superList.isEmpty()) {
                // The first row's entity type is taken to stand for the whole page. If it has no
                // applynumber property, the page is returned untouched and the service is not
                // called.
                if (!superList.get(0).getDataEntityType().getProperties().containsKey("applynumber")) {
                    return superList;
                }
                List<Object> ids = superList.stream().map(d -> d.get("id")).collect(Collectors.toList());
                // One service call covers all row ids of the page, and the returned map gives a
                // count for each plan id.
                Map<Long, Integer> map = PLAN_SERVICE.updatePlanApplyNum(ids, 0);
                /**统计所有考核期已提交的证书申请单数量，并set到数据集合中*/
                superList.forEach(dynamicObject -> {
                    Long pkId = dynamicObject.getLong("id");
                    // Plans missing from the map show 0; for example, ids 11 and 12 with the map
                    // {11=3} get 3 and 0.
                    Integer applyNum = map.get(pkId) == null ? 0 : map.get(pkId);
                    dynamicObject.set("applynumber", applyNum);
                });
            }
            return superList;
        }
    }
}
