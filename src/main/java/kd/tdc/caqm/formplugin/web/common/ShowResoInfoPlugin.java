/*
 * Shows the resolution outcome panel and picks one of three sub-panels from the custom parameter
 * cerResultStr: pass, no pass, or waiting for any other value, including a missing one. Resolver
 * and opinion texts come from further custom parameters and are copied into the labels of the
 * chosen sub-panel. After a successful showresodetail operation, the parameters type and billId
 * decide which resolution detail the exam resolution service opens.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoResultEnum;

public class ShowResoInfoPlugin extends HRDataBaseEdit {
    /**
     * Used only by afterDoOperation to open the resolution detail.
     */
    private final ExamResoCommApplicationService examResoService =
        ServiceFactory.getService(ExamResoCommApplicationService.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object cerResultStr = customParams.get("cerResultStr");
        Object resoerStr = customParams.get("resoerStr");
        Object opinionStr = customParams.get("opinionStr");

        // Equality is tested against the raw parameter object, so a value whose type differs from
        // the enum number never matches and falls through to the waiting branch.
        if (AppealResoResultEnum.PASS.getNumber().equals(cerResultStr)) {
            // 认定通过
            this.getView().setVisible(Boolean.TRUE, new String[] {"showresoinfo"});
            // Every branch sets all three sub-panel flags explicitly, leaving exactly one
            // sub-panel visible whatever the form's default layout is.
            this.getView().setVisible(Boolean.TRUE, new String[] {"showresoinfo_pass"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"showresoinfo_nopass"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"showresoinfo_wait"});

            Label cerResultPassValueLabel = (Label)this.getView().getControl("cerresult_passvalue");
            // The result label shows the enum's display name, not the raw parameter value.
            cerResultPassValueLabel.setText(AppealResoResultEnum.PASS.getName());

            Label resoerPassValueLabel = (Label)this.getView().getControl("resoer_passvalue");
            // A missing resolver or opinion is written as an empty string, which clears the label
            // instead of leaving its previous text.
            if (null != resoerStr) {
                resoerPassValueLabel.setText(resoerStr.toString());
            } else {
                resoerPassValueLabel.setText("");
            }

            Label resoOpinionPassValueLabel = (Label)this.getView().getControl("resoopinion_passvalue");
            if (null != opinionStr) {
                resoOpinionPassValueLabel.setText(opinionStr.toString());
            } else {
                resoOpinionPassValueLabel.setText("");
            }
        } else if (AppealResoResultEnum.NO_PASS.getNumber().equals(cerResultStr)) {
            // 认定未通过
            this.getView().setVisible(Boolean.TRUE, new String[] {"showresoinfo"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"showresoinfo_pass"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"showresoinfo_nopass"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"showresoinfo_wait"});

            // Mirrors the pass branch but writes into the no-pass labels.
            Label cerNoResultPassValueLabel = (Label)this.getView().getControl("cerresult_nopassvalue");
            cerNoResultPassValueLabel.setText(AppealResoResultEnum.NO_PASS.getName());

            Label resoerNoPassValueLabel = (Label)this.getView().getControl("resoer_nopassvalue");
            if (null != resoerStr) {
                resoerNoPassValueLabel.setText(resoerStr.toString());
            } else {
                resoerNoPassValueLabel.setText("");
            }

            Label resoOpinionNoPassValueLabel = (Label)this.getView().getControl("resoopinion_nopassvalue");
            if (null != opinionStr) {
                resoOpinionNoPassValueLabel.setText(opinionStr.toString());
            } else {
                resoOpinionNoPassValueLabel.setText("");
            }

        } else {
            // 待处理 或者处理中
            this.getView().setVisible(Boolean.TRUE, new String[] {"showresoinfo"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"showresoinfo_pass"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"showresoinfo_nopass"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"showresoinfo_wait"});
            // The waiting branch shows only the resolver, with no opinion label, and a missing
            // resolver leaves the label untouched rather than cleared.
            Label resoerPassValueLabel = (Label)this.getView().getControl("resoer_waitvalue");
            if (null != resoerStr) {
                resoerPassValueLabel.setText(resoerStr.toString());
            }
        }

        Object hideLabel = customParams.get("hideLabel");
        // A hideLabel of "1" hides the two labelap controls; any other value, or no value, keeps
        // them visible.
        if ("1".equals(hideLabel)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"labelap", "labelap1"});
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs only after showresodetail has succeeded; failed operations and other operation keys
        // are ignored.
        if ("showresodetail".equals(afterDoOperationEventArgs.getOperateKey())
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object type = customParams.get("type");
            Object billId = customParams.get("billId");
            // type "CM" calls showCerResoDetail and "APP" calls showAppResoDetail, while other
            // values do nothing; billId is cast to Long, so the parameter must have been stored as
            // a Long.
            if ("CM".equals(type)) {
                examResoService.showCerResoDetail(this.getView(), (Long)billId);
            }
            if ("APP".equals(type)) {
                examResoService.showAppResoDetail(this.getView(), (Long)billId);
            }
        }
    }
}
