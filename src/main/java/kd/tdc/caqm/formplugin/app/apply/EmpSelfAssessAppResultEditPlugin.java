/*
 * Popup form for rating one ability item in an employee self-assessment. It reads everything from
 * the parent's custom parameters and returns the result the same way. With status EMPSELF_NO, it
 * shows editable pass and notpass checkboxes, an edit summary and an enabled attachment field.
 * With EMPSELF_DONE or EMPSELF_STOP, it shows a read-only rating label, a view summary and a
 * disabled attachment field. Saving is blocked until one checkbox is ticked, and the two are kept
 * exclusive. After any operation, afterDoOperation returns a map to the parent and closes.
 */
package kd.tdc.caqm.formplugin.app.apply;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tdc.caqm.bussiness.domain.selfass.enums.EmpSelfRatingReusltEnum;
import kd.tdc.caqm.bussiness.domain.selfass.enums.EmpSelfStatusEnum;

/**
 * 员工自评-评级结果填写插件
 */
public class EmpSelfAssessAppResultEditPlugin extends AbstractFormPlugin {

    /**
     * Only delegates; no control listeners are added.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The title is set for every status. The branches below run only for the known status
        // values, and any other value, including a missing one, fills neither the rating nor the
        // summary.
        setItemTitleName();


        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String selfAssStatus = (String) customParams.get("selfassstatus");
        if (EmpSelfStatusEnum.EMPSELF_NO.getNumber().equals(selfAssStatus)) {
            setEidtItemRatingResult();

            setEditItemSelfSummary();
        } else if (EmpSelfStatusEnum.EMPSELF_DONE.getNumber().equals(selfAssStatus)
                || EmpSelfStatusEnum.EMPSELF_STOP.getNumber().equals(selfAssStatus)) {
            setViewItemRatingResult();

            setViewItemSelfSummary();
        }

        setAttachment();
    }

    /**
     * 设置标题
     */
    private void setItemTitleName() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemName = (String) customParams.get("abilityitemname");
        Label itemLabelAp = this.getControl("itemlabelap");
        itemLabelAp.setText(itemName);
    }

    /**
     * A stored PASS ticks pass and NOT_PASS ticks notpass. A null or other value leaves both
     * unticked, so save stays blocked until the user picks one.
     */
    private void setEidtItemRatingResult() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ratingResult = (String) customParams.get("ratingresult");
        if (ratingResult != null && ratingResult.equals(EmpSelfRatingReusltEnum.PASS.getNumber())) {
            this.getModel().setValue("pass", true);
        } else if (ratingResult != null &&  ratingResult.equals(EmpSelfRatingReusltEnum.NOT_PASS.getNumber())) {
            this.getModel().setValue("notpass", true);
        }
    }

    private void setViewItemRatingResult() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ratingResult = (String) customParams.get("ratingresult");

        // The label text comes from the static helper on EmpSelfAssessAppEditPlugin, given the raw
        // ratingresult parameter.
        String ratingResultValue = EmpSelfAssessAppEditPlugin.getRatingResultValue(ratingResult);
        Label ratingValueLabel = this.getControl("ratingvalue");
        ratingValueLabel.setText(ratingResultValue);
    }

    private void setEditItemSelfSummary() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String summary = (String) customParams.get("selfsummary");
        this.getModel().setValue("selfeditsummary", summary);
    }

    private void setViewItemSelfSummary() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String summary = (String) customParams.get("selfsummary");
        this.getModel().setValue("selfviewsummary", summary);
    }

    private void setAttachment() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The parent passes the attachments as a List, which is turned into an array to set the
        // multi-value attachment field. This happens for every status, while editing is enabled
        // only for EMPSELF_NO.
        List<Object> attachments = (List<Object>) customParams.get("attachmentfield");
        Object[] objects = attachments.toArray();
        this.getModel().setValue("attachmentfield", objects);

        String selfAssStatus = (String) customParams.get("selfassstatus");
        if (EmpSelfStatusEnum.EMPSELF_NO.getNumber().equals(selfAssStatus)) {
            this.getView().setEnable(true, "attachmentfield");
        } else if (EmpSelfStatusEnum.EMPSELF_DONE.getNumber().equals(selfAssStatus)
                || EmpSelfStatusEnum.EMPSELF_STOP.getNumber().equals(selfAssStatus)) {
            this.getView().setEnable(false, "attachmentfield");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        setFlexVisible();
    }

    /**
     * Runs after binding. EMPSELF_NO shows the edit area and buttons, DONE or STOP show only the
     * view area, and other statuses change no visibility.
     */
    private void setFlexVisible() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String selfAssStatus = (String) customParams.get("selfassstatus");
        if (EmpSelfStatusEnum.EMPSELF_NO.getNumber().equals(selfAssStatus)) {
            this.getView().setVisible(Boolean.FALSE, "ratingviewflex");
            this.getView().setVisible(Boolean.TRUE, "ratingeditflex","buttonflex");
        } else if (EmpSelfStatusEnum.EMPSELF_DONE.getNumber().equals(selfAssStatus)
                || EmpSelfStatusEnum.EMPSELF_STOP.getNumber().equals(selfAssStatus)) {
            this.getView().setVisible(Boolean.TRUE, "ratingviewflex");
            this.getView().setVisible(Boolean.FALSE, "ratingeditflex","buttonflex");
        }
    }


    /**
     * Ticking either checkbox triggers the exclusion check with the other key.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // 互斥逻辑-合格
        if ("pass".equals(name)) {
            setOtherCheckBoxNotCheck("notpass");
        }
        // 互斥逻辑-不合格
        if ("notpass".equals(name)) {
            setOtherCheckBoxNotCheck("pass");
        }
    }

    /**
     * 设置另外一个复选框不选
     * @param key 需要取消勾选的复选框标识
     */
    private void setOtherCheckBoxNotCheck(String key) {
        // Only when both are ticked is the other box cleared. For example, with pass on, ticking
        // notpass passes key "pass", so pass is set false. The form is marked unchanged afterward.
        boolean passValue, noPassValue;
        passValue = (boolean) this.getModel().getValue("pass");
        noPassValue = (boolean) this.getModel().getValue("notpass");
        if (passValue && noPassValue) {
            this.getModel().setValue(key, Boolean.FALSE);
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Save is cancelled with a message when neither box is ticked; one ticked box lets it
        // proceed.
        if ("savedata".equals(formOperate.getOperateKey())) {
            boolean passValue, noPassValue;
            passValue = (boolean) this.getModel().getValue("pass");
            noPassValue = (boolean) this.getModel().getValue("notpass");
            if (!passValue && !noPassValue) {
                this.getView().showMessage(
                        ResManager.loadKDString(
                                "请填写评级结果。",
                                "EmpSelfAssessAppResultEditPlugin_0", "tdc-caqm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // These entries are returned for every operation: selfassindex identifies the parent row,
        // and ratingResultKey and pleaseChooseKey are echoed back unchanged from the parent's
        // parameters.
        Map<String, Object> returnDataMap = new HashMap<>(8);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String rowIndex = (String) customParams.get("selfassindex");
        returnDataMap.put("selfassindex", rowIndex);
        String ratingResultKey = (String) customParams.get("ratingResultKey");
        String pleaseChooseKey = (String) customParams.get("pleaseChooseKey");
        returnDataMap.put("ratingResultKey", ratingResultKey);
        returnDataMap.put("pleaseChooseKey", pleaseChooseKey);

        if ("savedata".equals(operateKey)) {
            returnDataMap.put("operationKey", "savedata");

            // 评级结果字段
            boolean passValue, noPassValue;
            passValue = (boolean) this.getModel().getValue("pass");
            noPassValue = (boolean) this.getModel().getValue("notpass");
            // Rating, summary and attachments are added only when exactly one box is ticked, e.g.
            // pass=true and notpass=false gives PASS; otherwise only the operation key and echoed
            // entries go back.
            if (passValue && !noPassValue || !passValue && noPassValue) {
                if (passValue) {
                    returnDataMap.put("ratingresult", EmpSelfRatingReusltEnum.PASS.getNumber());
                } else {
                    returnDataMap.put("ratingresult", EmpSelfRatingReusltEnum.NOT_PASS.getNumber());
                }

                // 自评总结字段
                String summary = (String) this.getModel().getValue("selfeditsummary");
                returnDataMap.put("selfsummary", summary);
                // 附件字段
                List<Object> idList = new ArrayList<>();
                MulBasedataDynamicObjectCollection attachmentFile = (MulBasedataDynamicObjectCollection) this.getModel().getValue("attachmentfield");
                // Each attachment row contributes the primary key of its "fbasedataid" object, so
                // the parent receives a list of ids.
                for (DynamicObject dynamicObject : attachmentFile) {
                    Object pkId = dynamicObject.getDynamicObject("fbasedataid").getPkValue();
                    idList.add(pkId);
                }
                returnDataMap.put("attachmentfield", idList);
            }
        } else if ("cleanandclose".equals(operateKey)) {
            // cleanandclose returns no rating data, only its operation key.
            returnDataMap.put("operationKey", "cleanandclose");
        }

        // Data is returned and the form closes after every operation; for keys other than savedata
        // and cleanandclose, no "operationKey" entry is present.
        this.getView().returnDataToParent(returnDataMap);
        this.getView().close();
    }
}
