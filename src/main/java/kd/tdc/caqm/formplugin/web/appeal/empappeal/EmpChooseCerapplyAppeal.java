/*
 * Dialog where an employee picks one of their own authentication applications to appeal. The
 * "cerapply" F7 lookup is filtered to the current user's person. On "btnok" the choice must be
 * filled in, or the operation is cancelled. Once it succeeds, the appeal bill "caqm_cerappealbill"
 * opens in a new tab of the parent view, with the chosen id and "fromsource" in its custom params,
 * and this dialog closes.
 */
package kd.tdc.caqm.formplugin.web.appeal.empappeal;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.bussiness.formservice.appeal.AppealFormService;

/**
 * description: 员工端选择申诉的认证申请
 **/
public class EmpChooseCerapplyAppeal extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Resolves the logged-in user to an HR person so the lookup can be limited to that person's
	 * applications.
	 */
	private final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);
	private final EmpAppealApplicationService APPEAL_SERVICE = ServiceFactory.getService(EmpAppealApplicationService.class);
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//认证申请单
		BasedataEdit cerapply = this.getControl("cerapply");
		// This plugin listens to its own lookup, so beforeF7Select runs each time the "cerapply"
		// selector opens.
		cerapply.addBeforeF7SelectListener(this);


		this.addClickListeners("btnok");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// 获取当前用户的人员id
		Map<String, Object> personMap = HRPI_SERVICE.getPersonInfoByUserId(RequestContext.get().getCurrUserId());
		if(!CollectionUtils.isEmpty(personMap)){

			Object personObj = personMap.get("person");
			// A map without a "person" value filters by person id -1. A missing or empty map, in
			// the else branch below, filters by 0.
			Long personId = personObj == null ? -1L: Long.parseLong(personObj.toString());
			// 认证申请单
			beforeF7SelectEvent.getCustomQFilters().addAll(AppealFormService.filterEmpCerApply(new ArrayList<>(), personId));
		}else{
			beforeF7SelectEvent.getCustomQFilters().addAll(AppealFormService.filterEmpCerApply(new ArrayList<>(), 0L));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String opKey = formOperate.getOperateKey();
		if("btnok".equals(opKey)){
			DynamicObject cerapplyObj = this.getModel().getDataEntity().getDynamicObject("cerapply");
			// Cancelling here stops the confirm operation, so afterDoOperation never opens the
			// appeal bill without an application.
			if (HRObjectUtils.isEmpty(cerapplyObj)) {
				this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“认证申请单“", "EmpChooseCerapplyAppeal_0", "tdc-caqm-formplugin",new Object[0]));
				args.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if("btnok".equals(operateKey)){
			Long cerapplyId = this.getModel().getDataEntity().getLong("cerapply.id" );
			// This dialog's own custom params map is reused, so whatever the opener passed in
			// travels on to the appeal bill. "fromsource" and "cerapply" are added to it.
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			customParams.put("fromsource", "caqm_empcerapplyappeal");
			customParams.put("cerapply", cerapplyId);
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId("caqm_cerappealbill");
			showParameter.setCustomParams(customParams);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// The bill is shown from the parent view because this dialog is closed right
			// afterwards.
			this.getView().getParentView().showForm(showParameter);
			// Sends the parent view's pending actions, including the queued showForm, to the
			// client in this request.
			this.getView().sendFormAction(this.getView().getParentView());
			this.getView().close();

		}
	}
}
