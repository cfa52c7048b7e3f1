/*
 * Backs the confirmation dialog shown before an appeal is rejected. Before binding, it reads the
 * "appealer" custom parameter and, when that is non-empty, writes a localized warning naming that
 * person into the "tips" label. Pressing "btnok" hands the entered "refuseopinion" text and an
 * "isClose" flag back to the calling form, then closes the dialog.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealdeal;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.utils.CommonUtils;

/**
 * 拒绝申诉弹出框
 **/
public class AppealDealRejectDialogPlugin extends HRDataBaseEdit {
    private static final String LABEL_TIPS = "tips";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = this.getView().getControl("btnok");
        // Registering here is what routes "btnok" presses to click(); without it the button never
        // reaches this plugin.
        btn.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取传入的人员名称
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        Object appealer = customParams.get("appealer");
        String name = appealer == null ? null : String.valueOf(appealer);
        // A missing or empty name skips showTips, so the label keeps the text it was designed
        // with.
        if (HRStringUtils.isEmpty(name)) {
            return;
        }
        // 显示提示信息
        showTips(name);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (HRStringUtils.equals("btnok", control.getKey())) {
            Map<String, Object> returnMap = Maps.newHashMap();
            returnMap.put("isClose", Boolean.TRUE);
            returnMap.put("refuseopinion",  this.getModel().getDataEntity().getString("refuseopinion"));
            // The map is handed to the parent before close() is called, so the parent gets both
            // the flag and the opinion text.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
            return;
        }
    }

    /**
     * 显示提示
     * @param name 人员名称
     */
    private void showTips(String name) {
        // Both {0} slots take the same name argument, so the person appears twice in the message.
        String tips = ResManager.loadKDString("拒绝申诉后， 将终止“{0}”的申诉流程，且“{0}”不可再次申诉，确认继续？",
                "AppealDealRejectDialogPlugin_0", "tdc-caqm-formplugin", name);
        CommonUtils.setLableVal(this.getView(), LABEL_TIPS, tips);
    }
}
