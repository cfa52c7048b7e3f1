/*
 * Shows a confirmation dialog for one qualification-review action and returns the reviewer's
 * opinion to the form that opened it. Before binding, it reads the action type from the custom
 * param btn_type and the applicant names from qualnames, then puts a matching prompt into the
 * qualtip label. For the not-pass and reject types it also makes the qualopinion field mandatory.
 * After the btnok operation succeeds, it hands back a map with isClose and the opinion, then
 * closes itself.
 */
package kd.tdc.caqm.formplugin.web.apply.qualexam;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 资格审查操作确认弹出视图
 * 
 */
public class QualDialogPlugin  extends HRDataBaseEdit {

    /**
     * 标签提示
     */
    private static final String LABEL_QUALTIP = "qualtip";

    /**
     * Hooking btnok here lets clicks on the dialog's own confirm button reach this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = this.getView().getControl("btnok");
        btn.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // If btn_type is absent, String.valueOf yields "null", which matches none of the three
        // types in showTips and leaves the prompt empty.
        String btn = String.valueOf(customParams.get("btn_type"));
        String name = customParams.get("qualnames") == null ? "" : String.valueOf(customParams.get("qualnames"));
        // A missing or empty qualnames skips showTips entirely, so the label keeps its designed
        // text and qualopinion stays optional.
        if(HRStringUtils.isEmpty(name)){
            return;
        }
        showTips(name,btn);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // Data is returned only for a successful btnok operation; a failed one leaves the dialog
        // open and returns nothing.
        if("btnok".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            Map<String,Object> returnMap= Maps.newHashMap();
            returnMap.put("isClose",Boolean.TRUE);
            //提交意见
            returnMap.put("details",getModel().getDataEntity().get("qualopinion"));
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    /**
     * 标签提示
     */
    private void showTips(String name, String btn){

        // The prompt stays empty when btn matches none of the three known action types.
        String tips="";

        //通过
        if("billpass_dono".equals(btn)){
            tips=ResManager.loadKDString("将要通过“{0}”的认证资格审查，确认继续？",
                    "QualDialogPlugin_1", "tdc-caqm-formplugin", new Object[]{name});
        }

        //不通过
        if("billnopass_dono".equals(btn)){
            //设置必录
            FieldEdit qualopinionEdit = (FieldEdit)this.getControl("qualopinion");
            // Only not-pass and reject make the opinion mandatory, so a pass can be confirmed
            // without one.
            qualopinionEdit.setMustInput(true);
            tips=ResManager.loadKDString("选择“审查不通过”后，“{0}”的认证申请将被终止，确认继续？",
                    "QualDialogPlugin_3", "tdc-caqm-formplugin", new Object[]{name});
        }

        //打回按钮
        if("reject_dono".equals(btn)){
            //设置必录
            FieldEdit qualopinionEdit = (FieldEdit)this.getControl("qualopinion");
            qualopinionEdit.setMustInput(true);
            tips=ResManager.loadKDString("将要驳回“{0}”的认证申请至上一流程环节，确认继续？",
                    "QualDialogPlugin_5", "tdc-caqm-formplugin", new Object[]{name});
        }

        // The label is set even when tips is empty, which clears any designed text.
        setLabel(LABEL_QUALTIP,tips);
    }

    /**
     * 设置标签
     */
    private void setLabel(String label, String text) {
        Label control = this.getView().getControl(label);
        // When the form has no control with this key, the text is dropped without error.
        if (!HRObjectUtils.isEmpty(control)) {
            control.setText(text);
        }
    }
}
