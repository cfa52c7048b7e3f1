/*
 * Shows the text from the "textContent" custom parameter in textfield on create, and after any
 * operation returns {"iknow": "true"} to the parent form and closes itself.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class DataChangeEditPlugin extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object contentObj = customParams.get("textContent");
        if (contentObj != null) {
            this.getModel().setValue("textfield", contentObj);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // No check is made on which operation ran or whether it succeeded, so every operation
        // closes the form.
        Map<String, Object> returnDataMap = new HashMap<>(8);
        returnDataMap.put("iknow", "true");
        this.getView().returnDataToParent(returnDataMap);
        this.getView().close();
    }
}
