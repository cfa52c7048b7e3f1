/*
 * Backs the change-result batch confirm dialog. Before binding, it rewrites the header labels with
 * counts passed as custom parameters. After the donothing operation succeeds, it returns iscofirm,
 * result and reason to the parent and closes; this is the map that CerApplyList's chgresult_closed
 * branch consumes. The export button is blocked unless the user holds the result-change permission
 * item on caqm_cerapplybill.
 */
package kd.tdc.caqm.formplugin.web.apply;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.formplugin.web.batchconfirm.BatchConfirmPlugin;

public class ChgResultBatchConfirmPlugin extends BatchConfirmPlugin {

    /**
     * Maps a form id to the label keys to rewrite; each key doubles as the custom parameter name
     * whose value becomes that label's text.
     */
    private static final Map<String, String[]> PAGE_LBL_MAP;
    // 结果调整功能项ID（认证申请单->结果调整）
    private static final String chgResultPermItemId = "4AM+JUSMH7CS";

    static {
        Map<String, String[]> temp = new HashMap<>();
        temp.put("caqm_chgcerresult", new String[]{"lbl_allnum", "lbl_fitnum", "lbl_nofitnum"});
        PAGE_LBL_MAP = Collections.unmodifiableMap(temp);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        updatePage();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // Data goes back to the parent only after donothing succeeds; iscofirm TRUE is what lets
        // the list continue the operation.
        if (HRStringUtils.equals(opKey, "donothing") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 操作成功后，传递参数，关闭页面
            // 批量确认时
            Map<String, Object> result = new HashMap<>(3);
            result.put("iscofirm", Boolean.TRUE);
            result.put("result", this.getModel().getValue("result"));
            result.put("reason", this.getModel().getValue("reason"));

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
            // For example, a custom param lbl_allnum of "12" replaces the lbl_allnum label with
            // one reading "12".
            String param = (String) this.getView().getFormShowParameter().getCustomParam(lbl);
            LabelAp labelAp = createLabel(lbl, param);
            this.getView().updateControlMetadata(lbl, labelAp.createControl());
        }
    }

    /**
     * Builds label metadata with only the key and text set; updateControlMetadata then swaps it in
     * for the existing control.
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
     * 权限：功能项-结果调整
     *
     * @param evt the arguments of the operation
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the exportexcel control is checked; without the permission the click is cancelled
        // and an error is shown.
        if ("exportexcel".equals(key)) {
            boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    "caqm", "caqm_cerapplybill", chgResultPermItemId);
            if (!hasPermission) {
                evt.setCancel(true);

                String errorMsg = ResManager.loadKDString("无\"认证申请单\"的\"结果调整\"权限，请联系管理员。", "ChgResultBatchConfirmPlugin_0",
                        "tdc-caqm-formplugin");
                this.getView().showErrorNotification(errorMsg);
            }
        }
    }
}
