/*
 * Drives the terminate confirmation dialog: beforeBindData writes a localized notice naming the
 * personName custom parameter into the tertips label, and clicking btnok sends isClose and the
 * entered terreason back to the parent before closing.
 */
package kd.tdc.caqm.formplugin.web.apply;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.caqm.bussiness.utils.CommonUtils;

/**
 * 认证终止插件
 */
public class CerTerminatePlugin extends HRDynamicFormBasePlugin {

    private static final String TER_TIPS = "tertips";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Without this listener, click would never see btnok and no data would be returned.
        Button btn = this.getView().getControl("btnok");
        btn.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String tips = ResManager.loadKDString("“{0}” 的申请将被终止。",
                "CerTerminatePlugin_1", "tdc-caqm-formplugin", customParams.get("personName"));
        CommonUtils.setLableVal(this.getView(), TER_TIPS, tips);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        IFormView view = this.getView();
        Control control = (Control) evt.getSource();
        if (HRStringUtils.equals("btnok", control.getKey())) {
            Map<String, Object> returnMap = Maps.newHashMap();
            returnMap.put("isClose", Boolean.TRUE);
            // The reason is read from the form's data entity at click time, so the last text the
            // user entered is returned.
            returnMap.put("terreason",this.getModel().getDataEntity().getString("terreason"));
            this.getView().returnDataToParent(returnMap);
            view.close();
        }
    }
}
