// Stand-in of the sibling app kd.tdc.tdcs (the plug-in of its batch confirm pages), not the sibling app.
package kd.tdc.tdcs.formplugin.web.batchconfirm;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * Confirm page of a batch operation: shows the texts it is given (params "lbl_*") in its labels, downloads the
 * result sheet on "exportexcel", and on a successful "donothing" (its OK) returns {iscofirm: true, details} and
 * closes.
 */
public class BatchConfirmPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("exportexcel");
    }

    @Override
    public void beforeBindData(EventObject e) {
        getView().getFormShowParameter().getCustomParams().forEach((key, value) -> {
            if (key.startsWith("lbl_")) {
                ((Label) getView().getControl(key)).setText(value == null ? null : value.toString());
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        if ("exportexcel".equals(((Control) evt.getSource()).getKey())) {
            getView().download(getView().getFormShowParameter().getCustomParam("excelname") + ".xlsx");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("donothing".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            Map<String, Object> result = new HashMap<>(2);
            result.put("iscofirm", Boolean.TRUE);
            result.put("details", getModel().getValue("details"));
            getView().returnDataToParent(result);
            getView().close();
        }
    }
}
