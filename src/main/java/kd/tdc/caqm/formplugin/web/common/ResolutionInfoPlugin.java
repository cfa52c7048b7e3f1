package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * Copies resoresult, opinion and handler from the custom params into the model.
 */
public class ResolutionInfoPlugin extends HRDataBaseEdit {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // String.valueOf turns a missing param into the text "null", and that text is what gets
        // set.
        String resoResult = String.valueOf(customParams.get("resoresult"));
        String desc = String.valueOf(customParams.get("opinion"));
        String handler = String.valueOf(customParams.get("handler"));

        getModel().setValue("resoresult", resoResult);
        getModel().setValue("opinion", desc);
        getModel().setValue("handler", handler);
    }

}
