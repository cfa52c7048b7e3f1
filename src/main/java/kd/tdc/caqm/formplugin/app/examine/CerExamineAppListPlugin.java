/*
 * Copies the list row's primary key into the formPkId custom param before a bill opens, where the
 * mobile examine edit plugin reads it back.
 */
package kd.tdc.caqm.formplugin.app.examine;

import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class CerExamineAppListPlugin extends AbstractListPlugin {


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {

        // 设置特殊标识
        event.getParameter().setCustomParam("formPkId", event.getParameter().getPkId());

    }
}
