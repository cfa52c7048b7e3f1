/*
 * Fills the header of a certificate application bill from the opener's custom parameters, then
 * builds a status tip from the certificate status, audit status, result and form id. Submitter,
 * submit time, terminator, termination time and reason fall back to "-" when empty. The tip
 * builder first hides every tip widget, then runs a chain of independent checks: pending
 * submission, in review, result pass or no pass, and terminated. Some branches return early, so
 * the later checks never run. Two helpers switch between the submission columns and the
 * termination columns, and each branch that shows a tip calls one of them to pick the matching
 * layout.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerResultEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.ResultIconEnum;
import kd.tdc.caqm.bussiness.domain.audit.enums.CerAuditStatusEnum;

/**
 * @Description 单据头部信息插件：证书申报
 */
public class ApplyHeadBillInfoPlugin extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String billTypeName = String.valueOf(customParams.get("billtypename"));
        String billNo = String.valueOf(customParams.get("billno"));
        String orgName = String.valueOf(customParams.get("org"));
        String handler = String.valueOf(customParams.get("submiter"));
        String handleTime = String.valueOf(customParams.get("submittime"));
        String terminater = String.valueOf(customParams.get("terminater"));
        String terminateTime = String.valueOf(customParams.get("terminatetime"));
        String terReason = String.valueOf(customParams.get("terreason"));
        getModel().setValue("billtypename", billTypeName);
        getModel().setValue("billno", billNo);
        getModel().setValue("org", orgName);
        // Each header field falls back to "-", so an empty parameter shows a dash rather than a
        // blank cell.
        getModel().setValue("submiter", HRStringUtils.isEmpty(handler) ? "-" : handler);
        getModel().setValue("submittime", HRStringUtils.isEmpty(handleTime) ? "-" : handleTime);
        getModel().setValue("terminater", HRStringUtils.isEmpty(terminater) ? "-" : terminater);
        getModel().setValue("tertime", HRStringUtils.isEmpty(terminateTime) ? "-" : terminateTime);
        getModel().setValue("terreason", HRStringUtils.isEmpty(terReason) ? "-" : terReason);

        // 构建提示体
        String cerStatus = String.valueOf(customParams.get("cerstatus"));
        // These values and the whole parameter map drive constructTipGroup; the map is passed too
        // because the activity status and result icon are read from it only in the branches that
        // need them.
        String cerAuditStatus = String.valueOf(customParams.get("cerauditstatus"));
        String cerResult = String.valueOf(customParams.get("cerresult"));
        String isAppreal = String.valueOf(customParams.get("isappreal"));
        String formId = String.valueOf(customParams.get("formid"));
        constructTipGroup(cerStatus, cerAuditStatus, cerResult, isAppreal, formId, customParams);
    }

    /**
     * 构建表单提示体
     */
    private void constructTipGroup(String cerStatus, String cerAuditStatus, String cerResult, String isAppreal, String formId, Map<String, Object> customParams) {
        //隐藏所有证书提示项
        getView().setVisible(false, "processin", "pass",
                "nopass", "terminate", "thridline", "submitno");

        //待提交
        if (CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)) {
            //设置流程状态列表头信息
            setViewStatus(false);
            // This branch does not return, so the result and termination checks below still run in
            // the same call.
            getView().setVisible(true, "submitno");
            // The status name is joined with the activity status, so "X" with activity "Y" shows
            // "<name of X>-Y".
            String processStatus = CerStatusEnum.getEnumNameByVal(cerStatus) + "-" + String.valueOf(customParams.get("actvstatus"));
            getModel().setValue("submitno", processStatus);
        }

        //证书审核中
        if (CerStatusEnum.CER_IN.getNumber().equals(cerStatus)) {
            //申报待审批
            if (CerAuditStatusEnum.TO_AUDIT.getCode().equals(cerAuditStatus)) {
                //设置待审批状态列表头信息
                setViewStatus(false);
                // A review still awaiting approval shows only the audit status name and returns,
                // so the result section is skipped even if a result value was passed.
                getView().setVisible(true, "submitno");
                String processStatus = CerAuditStatusEnum.getEnumNameByVal(cerAuditStatus);
                getModel().setValue("submitno", processStatus);
                return;
            }

            //申报通过&不通过；证书审批中显示为完成
            if (CerAuditStatusEnum.DONE_AUDIT.getCode().equals(cerAuditStatus)) {
                //设置通过列表头信息
                setPassViewStatus(true);
                // Returning here skips the result checks, so while the certificate is in review a
                // finished audit always shows as done, whatever cerResult holds.
                getView().setVisible(true, "pass");
                getModel().setValue("pass", CerAuditStatusEnum.DONE_AUDIT.getName());
                return;
            }

            //设置流程状态列表头信息
            setViewStatus(false);
            getView().setVisible(true, "processin");

            // 设置流程状态
            String actvStatus = String.valueOf(customParams.get("actvstatus"));
            String processStatus = "";
            // Any other audit status falls through to the process tip; an empty or "-" activity
            // shows only the status name, otherwise name "N" and activity "A" give "N-A".
            if (HRStringUtils.isEmpty(actvStatus) || "-".equals(actvStatus)) {
                processStatus = CerStatusEnum.getEnumNameByVal(cerStatus);
            } else {
                processStatus = CerStatusEnum.getEnumNameByVal(cerStatus) + "-" + actvStatus;
            }
            getModel().setValue("processin", processStatus);
        }

        //证书结果提示
        String resultIcon = (String) customParams.get("resulticon");
        //证书结果-通过(手动调整和申诉调整)
        if (CerResultEnum.CER_PASS.getNumber().equals(cerResult)) {
            // On the approval page form the pass widget is given the finished-audit name but stays
            // hidden, and the early return also skips the no-pass and termination checks.
            if ("wf_approvalpage_bac".equals(formId)) {
                //设置申报列表头信息
                setPassViewStatus(true);
                getView().setVisible(false, "pass");
                getModel().setValue("pass", CerAuditStatusEnum.DONE_AUDIT.getName());
                return;
            }
            //设置通过列表头信息
            setPassViewStatus(true);
            getView().setVisible(true, "pass");
            getModel().setValue("pass", CerResultEnum.getEnumNameByVal(cerResult));

            // The result icon refines the pass text: an appeal adjustment or a manual adjustment
            // replaces the enum name with a localized label, and any other icon, including none,
            // keeps the enum name.
            if (ResultIconEnum.ICON_APPEAL.getNumber().equals(resultIcon)) {
                getModel().setValue("pass", ResManager.loadKDString("认证通过（已根据申诉调整）", "ApplyHeadBillInfoPlugin_1", "tdc-caqm-formplugin", new Object[0]));
            } else if (ResultIconEnum.ICON_CHG_RESULT.getNumber().equals(resultIcon)) {
                getModel().setValue("pass", ResManager.loadKDString("认证通过（手动调整）", "ApplyHeadBillInfoPlugin_2", "tdc-caqm-formplugin", new Object[0]));
            }
        }
        //证书结果-不通过(手动调整和申诉调整)
        if (CerResultEnum.CER_NOPASS.getNumber().equals(cerResult)) {

            // This handles the approval page the same way as the pass branch: the no-pass case
            // writes the finished-audit name into the hidden pass widget, not into nopass.
            if ("wf_approvalpage_bac".equals(formId)) {
                //设置申报列表头信息
                setPassViewStatus(true);
                getView().setVisible(false, "pass");
                getModel().setValue("pass", CerAuditStatusEnum.DONE_AUDIT.getName());
                return;
            }

            //设置不通过列表头信息
            setPassViewStatus(true);
            // No-pass uses the same column layout as pass, set by setPassViewStatus(true).
            getView().setVisible(true, "nopass");
            getModel().setValue("nopass", CerResultEnum.getEnumNameByVal(cerResult));

            // Only a manual adjustment has its own no-pass label; unlike the pass branch there is
            // no appeal variant.
            if (ResultIconEnum.ICON_CHG_RESULT.getNumber().equals(resultIcon)) {
                getModel().setValue("nopass", ResManager.loadKDString("认证未通过（手动调整）", "ApplyHeadBillInfoPlugin_3", "tdc-caqm-formplugin", new Object[0]));
            }
        }

        //已终止
        if (CerStatusEnum.CER_TERMINATE.getNumber().equals(cerStatus)) {
            //设置状态列表头信息
            setViewStatus(true);
            // This check runs last, and setViewStatus(true) sets the same ten columns that
            // setPassViewStatus touches, so when reached it replaces any layout an earlier branch
            // chose with the termination columns.
            getView().setVisible(true, "terminate");
            getModel().setValue("terminate", CerStatusEnum.getEnumNameByVal(cerStatus));
        }
    }

    /**
     * @param status 是否显示终止信息
     * @description 根据不同状态显示不同信息列表头，
     * 参数为true：终止列表头信息和终止信息列显示，申报信息列隐藏
     * 为false：终止列表头信息和终止信息列隐藏，申报信息列显示
     */
    private void setViewStatus(Boolean status) {

        //终止列表头
        getView().setVisible(status, "tertimelab", "tertime",
                "terminaterlab", "terminater",
                "terreasonlab", "terreason");
        //申报列表头信息
        getView().setVisible(!status, "submiterlab", "submiter",
                "submittimelab", "submittime");
    }

    /**
     * @param status 是否显示终止时间和提交人信息
     * @description 根据不同状态显示不同信息列表头，
     * 参数为true：终止时间和提交人显示，终止人、终止原因和提交时间隐藏；
     * 为false：终止时间和提交人隐藏，终止人、终止原因和提交时间显示
     */
    private void setPassViewStatus(Boolean status) {

        //申报列表头信息
        getView().setVisible(status, "tertimelab", "tertime",
                "submiterlab", "submiter");
        //终止列表头信息
        getView().setVisible(!status, "terminaterlab", "terminater",
                "terreasonlab", "terreason",
                "submittimelab", "submittime");
    }

}
