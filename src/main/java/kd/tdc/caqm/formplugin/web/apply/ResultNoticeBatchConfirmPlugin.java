/*
 * Backs the result notice batch confirm dialog. Before binding, it rewrites the count labels from
 * custom parameters and picks which tip panels show. After donothing succeeds, it returns iscofirm
 * and the chosen radiosend value to the parent; this is the map CerApplyList's resultnotice_closed
 * branch reads. Export is blocked unless the user holds the result notice permission item on
 * caqm_cerapplybill.
 */
package kd.tdc.caqm.formplugin.web.apply;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.formplugin.web.batchconfirm.BatchConfirmPlugin;

public class ResultNoticeBatchConfirmPlugin extends BatchConfirmPlugin {

    /**
     * lbl_final is rewritten like the count labels and is also read in beforeBindData to choose
     * the tip panels.
     */
    private static final Map<String, String[]> PAGE_LBL_MAP;
    // 结果通知功能项ID（认证申请单->送达）
    private static final String resNoticePermItemId = "3A+X8N2+=LUQ";

    static {
        Map<String, String[]> temp = new HashMap<>();
        temp.put("caqm_cerresultnotice", new String[]{"lbl_allnum", "lbl_fitnum", "lbl_nofitnum", "lbl_final"});
        PAGE_LBL_MAP = Collections.unmodifiableMap(temp);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        updatePage();
        // 是否存在可送达数据：根据最终确认动态更新提示文案
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String finalNum = (String) formShowParameter.getCustomParam("lbl_final");
        // Only a lbl_final of exactly "0" counts as nothing to deliver. "0" shows tip3 and hides
        // tip1 and tip2, while "5" or a missing value (null) shows tip1 and tip2 and hides tip3.
        boolean sentDataExists = !"0".equals(finalNum);
        this.getView().setVisible(sentDataExists, new String[] { "flexpanelap_tip1", "flexpanelap_tip2" });
        this.getView().setVisible(!sentDataExists, new String[] { "flexpanelap_tip3" });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(opKey, "donothing") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 操作成功后，传递参数，关闭页面
            Map<String, Object> result = new HashMap<>(3);
            result.put("iscofirm", Boolean.TRUE);
            // radiosend is the user's choice on this dialog, passed to the result notice service
            // through the list's closed callback.
            result.put("radiosend", this.getModel().getValue("radiosend"));
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    /**
     * 动态更新单据的单据头标签
     * 直接把标签控件更新为附带参数的标签
     */
    private void updatePage() {
        String formId = this.getView().getFormShowParameter().getFormId();
        String[] lblList = PAGE_LBL_MAP.get(formId);
        for (String lbl : lblList) {
            // Each label key is also the custom parameter name, so a param lbl_fitnum of "3" makes
            // that label read "3".
            String param = (String) this.getView().getFormShowParameter().getCustomParam(lbl);
            LabelAp labelAp = createLabel(lbl, param);
            this.getView().updateControlMetadata(lbl, labelAp.createControl());
        }
    }

    /**
     * Creates label metadata with only the key and text set, used to replace the existing control.
     */
    private LabelAp createLabel(final String key,final String name) {
        /*
         * 修改控件元数据
         */
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(name));
        return labelAp;
    }

    /**
     * 控制“结果导出”按钮的权限
     * 权限：功能项-结果通知
     *
     * @param evt the arguments of the operation
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The check runs only for exportexcel; a user lacking the permission has the click
        // cancelled and sees an error message.
        if ("exportexcel".equals(key)) {
            boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    "caqm", "caqm_cerapplybill", resNoticePermItemId);
            if (!hasPermission) {
                evt.setCancel(true);

                String errorMsg = ResManager.loadKDString("无\"认证申请单\"的\"结果通知\"权限，请联系管理员。", "ResultNoticeBatchConfirmPlugin_0",
                        "tdc-caqm-formplugin");
                this.getView().showErrorNotification(errorMsg);
            }
        }
    }
}
