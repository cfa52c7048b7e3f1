/*
 * Only runs the inherited beforeBindData: the custom parameters are read and discarded, so no
 * field is filled here.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class SelfAssessInfoPlugin extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        parameter.getCustomParams();

    }

}
