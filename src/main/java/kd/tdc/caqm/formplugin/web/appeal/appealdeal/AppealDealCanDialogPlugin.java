/*
 * Shows a confirmation prompt for allowing an appeal. It puts the appealer's name, taken from the
 * custom parameters, into the tips label before binding. When OK is clicked it returns
 * isClose=true to the parent view and closes.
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
 * 申诉处理-允许申诉提示弹框
 *
 */
public class AppealDealCanDialogPlugin extends HRDataBaseEdit {

    /**
     * Key of the label that showTips fills.
     */
    private static final String LABEL_TIPS = "tips";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The form must define a Button keyed btnok; without this listener click is never called
        // for it.
        Button btn = (Button) this.getView().getControl("btnok");
        btn.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // An absent appealer parameter yields null, and an empty name leaves the tips label
        // untouched.
        String name = customParams.get("appealer") == null ? null : String.valueOf(customParams.get("appealer"));
        if (HRStringUtils.isEmpty(name)) {
            return;
        }
        // 设置提示语
        this.showTips(name);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Other controls fall through, and only OK returns the isClose flag before closing the
        // dialog.
        if (HRStringUtils.equals("btnok", control.getKey())) {
            Map<String, Object> returnMap = Maps.newHashMap();
            returnMap.put("isClose", Boolean.TRUE);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    /**
     * Formats the localized prompt with the appealer's name as its only argument and writes it to
     * the tips label.
     */
    private void showTips(String name) {
        String tips = ResManager.loadKDString("允许申诉后，“{0}”的申诉流程将进入下一阶段，请确认继续？",
                "AppealDealCanDialogPlugin_0", "tdc-caqm-formplugin", name);
        CommonUtils.setLableVal(this.getView(), LABEL_TIPS, tips);
    }


}
