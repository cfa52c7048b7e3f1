/*
 * Opens the authentication application linked to the current appeal form when the user clicks the
 * "viewapplybill" toolbar item. It first requires the "cerapply" field to be filled, then picks
 * the target form from the current entity's name. It opens that form read-only in a new main tab,
 * keyed by the linked record's id.
 */
package kd.tdc.caqm.formplugin.web.appeal.common;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * description: 申诉单据池查看申请单通用逻辑
 **/
public class AppealCommonPlugin extends HRDataBaseEdit {
    /**
     * Item key of the toolbar button that opens the linked application; itemClick compares it
     * against the clicked key.
     */
    private static final String VIEWAPPLY_BILL = "viewapplybill";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the "advcontoolbarap1" toolbar never reach
        // itemClick.
        this.addItemClickListeners("advcontoolbarap1");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (VIEWAPPLY_BILL.equals(evt.getItemKey())) {
            // 查看认证申请单逻辑处理
            if (StringUtils.isEmpty(getModel().getDataEntity().getString("cerapply"))) {
                getView().showTipNotification(ResManager.loadKDString( "请先选择认证申请单。","AppealCommonPlugin_0", "tdc-caqm-formplugin",new Object[0]));
                return;
            }
            String formId = "";
            // The entity name picks the target form. The employee appeal bill "caqm_cerappealbill"
            // links to "caqm_empapplybill". The five appeal-processing bills link to
            // "caqm_cerapplybill".
            String key = getModel().getDataEntityType().getName();
            switch (key) {
                case "caqm_cerappealbill": // 申诉单
                    formId = "caqm_empapplybill";
                    break;
                case "caqm_appealdealbill": // 申诉处置
                case "caqm_appealresobill": // 申诉决议
                case "caqm_appealcommbill": // 申诉委员
                case "caqm_appealarrange": // 申诉安排
                case "caqm_appealexambill": // 申诉考试
                    formId = "caqm_cerapplybill";
                    break;
                // Any other entity name leaves formId at its initial value.
                default:
                    break;
            }
            BillShowParameter showParameter = new BillShowParameter();
            // The same "cerapply.id" is passed both as the primary key and as the "formPkId"
            // custom parameter, so the opened form can read it either way.
            showParameter.setPkId(getModel().getDataEntity().getString("cerapply.id"));
            showParameter.setCustomParam("formPkId", getModel().getDataEntity().getString("cerapply.id"));
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }
}
