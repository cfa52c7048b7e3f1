/*
 * Shows a certification application summary header whose texts come from the opener's custom
 * parameters, and turns two of its controls into links that run operations on the parent form.
 * registerListener must attach this plugin to cerapply_value and cerlevel_value so that click
 * receives their events. beforeBindData fills five labels and writes an empty text for any absent
 * parameter.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class HeadCerApplyInfoPlugin extends HRDataBaseEdit {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Button viewCerInfo = (Button) this.getView().getControl("cerapply_value");
        // Registers this plugin itself as the listener, so clicks arrive in click below.
        viewCerInfo.addClickListener(this);

        Button viewStandard = (Button) this.getView().getControl("cerlevel_value");
        viewStandard.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Button source = (Button)evt.getSource();

        if (source.getKey().equals("cerapply_value")) {
            // This works only when the header is embedded in a parent view; with no parent, the
            // click does nothing.
            IFormView parentView = ((IFormView)((IFormView)this.getView()).getParentView());
            if (null != parentView) {
                // The operation runs on the parent, and sendFormAction passes the parent's
                // resulting actions out with this view's response so the parent updates.
                parentView.invokeOperation("viewcerinfo");
                ((IFormView)this.getView()).sendFormAction(parentView);
            }
        }else if(source.getKey().equals("cerlevel_value")) {
            IFormView parentView = ((IFormView)((IFormView)this.getView()).getParentView());
            if (null != parentView) {
                // The level link opens the standard detail through the parent in the same way.
                parentView.invokeOperation("viewstddetail");
                ((IFormView)this.getView()).sendFormAction(parentView);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IFormView view = getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();

        Object cerApplyNo = customParams.get("cerApplyNo");
        Label cerApplyValueLabel = this.getView().getControl("cerapply_value");
        // A null parameter clears the label instead of showing "null"; the same check repeats for
        // each of the five labels.
        if(null != cerApplyNo){
            cerApplyValueLabel.setText(cerApplyNo.toString());
        }else{
            cerApplyValueLabel.setText("");
        }

        Object cerStandName = customParams.get("cerStandName");
        Label cerStandValueLabel = this.getView().getControl("cerstand_value");
        if(null != cerStandName){
            cerStandValueLabel.setText(cerStandName.toString());
        }else{
            cerStandValueLabel.setText("");
        }

        Object cerLevelName = customParams.get("cerLevelName");
        Label cerLevelValue = this.getView().getControl("cerlevel_value");
        if(null != cerLevelName){
            cerLevelValue.setText(cerLevelName.toString());
        }else{
            cerLevelValue.setText("");
        }

        Object cerApplyDate = customParams.get("cerApplyDate");
        // The application date parameter fills the submit time label; its toString form is shown
        // as is, with no date formatting.
        Label submitTimeValue = this.getView().getControl("submittime_value");
        if(null != cerApplyDate){
            submitTimeValue.setText(cerApplyDate.toString());
        }else{
            submitTimeValue.setText("");
        }

        Object applyResultName = customParams.get("applyResultName");
        Label applyResultLavelValue = this.getView().getControl("applyresult_value");
        if(null != applyResultName){
            applyResultLavelValue.setText(applyResultName.toString());
        }else{
            applyResultLavelValue.setText("");
        }
    }
}
