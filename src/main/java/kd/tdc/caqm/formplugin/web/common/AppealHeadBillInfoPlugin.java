/*
 * Fills the header of a certificate appeal bill from the custom parameters passed in by the page
 * that opened it. Bill type, number, organisation and termination reason are copied into the
 * model. Every status widget is then hidden, and the status tip code picks one helper, which shows
 * its own widget and writes the status text into it. Any code other than "10" to "50" leaves all
 * status widgets hidden. The termination helper also swaps the submission columns for the
 * termination columns and fills in who handled the bill and when.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 单据头部信息插件：证书申诉
 */
public class AppealHeadBillInfoPlugin extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // String.valueOf turns a missing parameter into the text "null", so every field below gets
        // a non-null string and the switch on statusTip cannot throw; an absent statusTip simply
        // reaches the default branch.
        String billTypeName = String.valueOf(customParams.get("billtypename"));
        String billNo = String.valueOf(customParams.get("billno"));
        String orgName = String.valueOf(customParams.get("org"));
        String status = String.valueOf(customParams.get("status"));
        String statusTip = String.valueOf(customParams.get("statusTip"));
        String terReason = String.valueOf(customParams.get("terreason"));
        String handler = String.valueOf(customParams.get("handlername"));
        String handlerTime = String.valueOf(customParams.get("handletime"));
        // Kept as an Object rather than converted, so a missing activity status stays null and can
        // be told apart from one that was passed.
        Object actvStatus = customParams.get("actvstatus");

        getModel().setValue("billtypename", billTypeName);
        getModel().setValue("billno", billNo);
        getModel().setValue("org", orgName);
        getModel().setValue("terreason", terReason);
        // 隐藏所有状态
        getView().setVisible(false,
                "status",
                "thridline", "terminaterlab", "tertimelab", "terminater",
                "tertime", "pass", "will", "terminate",
                "reject", "nopass");

        switch (statusTip) {
            // 执行中
            case "20":
                // With an activity status the helper can join it to the status text; without one
                // only the plain status is shown.
                if (actvStatus != null) {
                    processIn(status, String.valueOf(actvStatus));
                } else {
                    processIn(status);
                }
                break;
            // 申诉完成，申诉通过
            case "30":
                processDone(status);
                break;
            // 申诉未通过
            case "50":
                processReject(status);
                break;
            // 未提交
            case "10":
                // A status of "-" leaves the pending widget hidden, because the earlier setVisible
                // call already hid it.
                if (!"-".equals(status)) {
                    processWill(status);
                }
                break;
            // 已终止
            case "40":
                processTer(status, handler, handlerTime);
                break;
            default:
                break;
        }
    }

    /**
     * 处理执行中状态
     */
    private void processIn(String status) {
        // 执行中
        getView().setVisible(true, "status");
        getModel().setValue("status", status);
    }

    private void processIn(String status, String actvStatus) {
        // 执行中
        getView().setVisible(true, "status");
        // For example, status "S" with activity "A" shows "S-A", while an empty activity shows
        // just "S".
        if (HRStringUtils.isEmpty(actvStatus)) {
            getModel().setValue("status", status);
        } else {
            getModel().setValue("status", status + "-" + actvStatus);
        }
    }

    private void processDone(String status) {
        // 已完成
        getView().setVisible(true, "pass");
        getModel().setValue("pass", status);
    }

    private void processReject(String status) {
        // 已驳回
        getView().setVisible(true, "nopass");
        getModel().setValue("nopass", status);
    }

    private void processWill(String status) {
        // 待提交
        getView().setVisible(true, "will");
        getModel().setValue("will", status);
    }

    /**
     * Termination is the only state that also hides the submission time and handler columns, so
     * the header shows who terminated the bill and when instead of who submitted it.
     */
    private void processTer(String status, String handler, String handletime) {
        // 已终止
        getView().setVisible(true, "thridline",
                "terminate", "terminater", "terminaterlab",
                "tertime", "tertimelab");
        //隐藏申报信息列
        getView().setVisible(false, "handletime", "handlername",
                "cersubtimelab", "cersublab");
        getModel().setValue("terminate", status);
        // The handler and handle time passed in are shown as the terminator and the termination
        // time.
        getModel().setValue("terminater", handler);
        getModel().setValue("tertime", handletime);
    }

}
