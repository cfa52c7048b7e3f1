/*
 * Employee-side list of the current user's appeal bills. setFilter limits rows to the person
 * mapped from the logged-in user and to four appeal statuses. The "newchoose" operation opens the
 * "caqm_empcerapplyappeal" selection form as a modal. Batch deletion runs in three steps through
 * AppealBatchDeleteFormService: validation in beforeDoOperation, a refresh after the operation,
 * and the "confirmdelete" callback when a dialog closes with data.
 */
package kd.tdc.caqm.formplugin.web.appeal.empappeal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.formplugin.web.formservice.AppealBatchDeleteFormService;

/**
 * 员工端申诉单列表插件
 * */
public class EmpAppealList extends HRCoreBaseList {
	/**
	 * Shared helper for the batch delete. The same key DELETE_DO is passed to it at the validate,
	 * refresh and confirm steps.
	 */
	private final AppealBatchDeleteFormService appealBatchDeleteFormService = ServiceFactory.getService(AppealBatchDeleteFormService.class);
	private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);
	private final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);

	/**
	 * 删除申诉单
	 */
	private static final String DELETE_DO = "listdelete_do";

	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		super.setFilter(setFilterEvent);
		// 获取人员id过滤
		List<QFilter> qFilters=new ArrayList<>();
		// Maps the logged-in user id to HR person information; the "person" entry holds the person
		// id used for filtering.
		Map<String, Object> personMap = HRPI_SERVICE.getPersonInfoByUserId(RequestContext.get().getCurrUserId());
		if (CollectionUtils.isEmpty(personMap)) {
			// When no person is found, the list filters on person id -1 rather than adding no
			// person filter, so the list is not left unrestricted.
			qFilters.add(new QFilter("person.id", "=", -1L));
		}else{
			QFilter qFilter = new QFilter("person.id", "=", personMap.get("person"));
			qFilters.add(qFilter);
		}
		// Only bills whose appeal status is SUBMIT_NO, APPEAL_IN, APPEAL_DONE or APPEAL_TERMINATE
		// are listed.
		qFilters.add(new QFilter("appealstatus","in", Stream.of(EmpAppealStatusEnum.SUBMIT_NO.getNumber(),
				EmpAppealStatusEnum.APPEAL_IN.getNumber(), EmpAppealStatusEnum.APPEAL_DONE.getNumber(),EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber())
				.collect(Collectors.toList())));
		setFilterEvent.getQFilters().addAll(qFilters);

	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Hands list column creation to the form service with the person's head picture and name
		// fields. super is not called here.
		FORM_SERVICE.beforeCreateListColumns(args, Stream.of("person.headsculpture","person.name")
				.collect(Collectors.toList()));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// After a delete, the batch delete service refreshes the list.
		if (DELETE_DO.equals(operateKey)) {
			appealBatchDeleteFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
		}
		if("newchoose".equals(operateKey)){//新增申诉单
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setCaption(ResManager.loadKDString( "新增","EmpAppealList_0", "tdc-caqm-formplugin",new Object[0]));//标题
			// Opens the application selection form as a modal in ADDNEW status, with the caption
			// set through showParameter.
			FORM_SERVICE.commShowForm("caqm_empcerapplyappeal", null, this, OperationStatus.ADDNEW, ShowType.Modal, null, null,showParameter);
		}
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation source is cast to FormOperate to read the operation key.
		FormOperate source = (FormOperate)args.getSource();
		String operateKey = source.getOperateKey();
		if (DELETE_DO.equals(operateKey)) {
			//调用下校验器方法
			appealBatchDeleteFormService.callValidatorBeforeDoOperation(args, DELETE_DO,this);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		Object returnData = closedCallBackEvent.getReturnData();
		// A dialog closed without return data, for example cancelled, triggers nothing.
		if(returnData == null ){
			return;
		}
		String actionId = closedCallBackEvent.getActionId();

		OperateOption option = OperateOption.create();

		@SuppressWarnings("unchecked")
		Map<String,Object> result = (Map<String,Object>)returnData;

		// Only the "confirmdelete" callback carries out the delete, with the raw return data and a
		// new default OperateOption.
		if(actionId.equals("confirmdelete")){
			appealBatchDeleteFormService.doOperationClosedCallBack(returnData, DELETE_DO,this,option);
		}
	}


}
