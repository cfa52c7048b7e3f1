/*
 * Sets a close callback on every rank scheme form opened from this list, so that closing it runs
 * refresh on the list.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 资质等级方案
 *
 */
public class QualiRankSchemeListPlugin extends AbstractListPlugin {
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        this.getView().invokeOperation("refresh");
    }
    
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent args) {
        String key = "";
        // The callback's action id is empty, so closedCallBack refreshes after any opened form is
        // closed.
        args.getParameter().setCloseCallBack(new CloseCallBack(this, key));
    }
}
