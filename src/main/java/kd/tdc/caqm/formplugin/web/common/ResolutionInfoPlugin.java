/*
 * Copies three custom parameters from the opening form, the resolution result, the opinion and the
 * handler, into model fields before binding; Objects.toString with a null default keeps a missing
 * parameter as null rather than the text "null".
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.FormShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class ResolutionInfoPlugin extends HRDataBaseEdit {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // A missing param is set as an empty value.
        String resoResult = Objects.toString(customParams.get("resoresult"), null);
        String desc = Objects.toString(customParams.get("opinion"), null);
        String handler = Objects.toString(customParams.get("handler"), null);

        getModel().setValue("resoresult", resoResult);
        getModel().setValue("opinion", desc);
        getModel().setValue("handler", handler);
    }

}
