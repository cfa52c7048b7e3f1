/*
 * A confirmation popup shows a tip text and can retitle its details field from the opener's
 * parameters. On a successful OK operation it hands a confirm flag and the entered details back to
 * the parent, then closes. Listener registration, data binding and the after-operation handler run
 * as separate framework events that share only the view and the model.
 */
package kd.tdc.caqm.formplugin.web.common;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.caqm.bussiness.utils.CommonUtils;

/**
 * 确认弹窗：确认后将确认标识和详情返回给父页面
 */
public class CerAllRightConfirmPlugin extends HRDynamicFormBasePlugin {

    private static final String TER_TIPS = "tertips";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast expects the form to have a control keyed "btnok" that is a Button.
        Button btn = (Button) this.getView().getControl("btnok");
        btn.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without parameters neither the tip nor the caption is set, so the form keeps its
        // designed defaults.
        if (CollectionUtils.isEmpty(customParams)) {
            return;
        }

        //设置提示信息
        CommonUtils.setLableVal(this.getView(), TER_TIPS, String.valueOf(customParams.get("tips")));
        // The title is applied twice, to the field control's caption and to the entity property's
        // display name, so the shown label and the property name carry the same text.
        if (customParams.get("tittle") != null) {
            FieldEdit field = (FieldEdit) this.getControl("details");
            field.setCaption(new LocaleString(String.valueOf(customParams.get("tittle"))));
            DynamicProperty dynamicProperty = this.getModel().getDataEntityType().getProperty("details");
            dynamicProperty.getDisplayName().setLocaleValue(String.valueOf(customParams.get("tittle")));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("btnok".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Only a successful btnok operation returns data; the parent receives "iscofirm" as
            // true plus the details text, and the view closes only after the data has been handed
            // back.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                Map<String, Object> returnMap = Maps.newHashMap();
                returnMap.put("iscofirm", Boolean.TRUE);
                returnMap.put("details", this.getModel().getDataEntity().getString("details"));
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
            }
        }
    }

}
