/*
 * List plugin that, before a bill opens from the list, hands the row's primary key to that bill as
 * the custom parameter "formPkId".
 */
package kd.tdc.caqm.formplugin.app.apply;

import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 员工自评-列表插件
 */
public class EmpSelfAssessAppListPlugin extends AbstractListPlugin {

	/**
	 * 打开单据前，将列表上的单据主键作为自定义参数传给单据.
	 * @param args 打开单据事件
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent args) {
		args.getParameter().setCustomParam("formPkId", args.getParameter().getPkId());
	}

}
