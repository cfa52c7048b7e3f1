/*
 * Fills a read-only bill header from the custom parameters its opener passes in, then chooses
 * which status widget to show. All status widgets are hidden first. The personLabelTxt parameter
 * decides whether the handler row is shown or hidden. statusTip then picks at most one status
 * display through the private process methods, each of which makes its own widget visible and
 * writes status into it.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class HeadBillInfoPlugin extends HRDataBaseEdit {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();

        // String.valueOf turns a missing parameter into the literal text "null", which is then
        // written to the model like any other value.
        String billtypename = String.valueOf(customParams.get("billtypename"));
        String billno =  String.valueOf(customParams.get("billno"));
        String org =  String.valueOf(customParams.get("org"));

        //状态
        String status =  String.valueOf(customParams.get("status"));
        //状态提示 判定是哪个状态
        String statusTip =  String.valueOf(customParams.get("statusTip"));

        //处理人
        String handler =  String.valueOf(customParams.get("handlername"));
        //处理时间
        String handlerTime =  String.valueOf(customParams.get("handletime"));

        //终止原因
        String terreason =  String.valueOf(customParams.get("terreason"));
        //终止人
        String terminater =  String.valueOf(customParams.get("terminater"));
        //终止时间
        String terminatetime =  String.valueOf(customParams.get("terminatetime"));


        getModel().setValue("billtypename",billtypename);
        getModel().setValue("billno",billno);
        getModel().setValue("org",org);

        getModel().setValue("handlername",handler);
        getModel().setValue("handletime",handlerTime);

        getModel().setValue("terreason",terreason);
        getModel().setValue("terminater",terminater);
        // The parameter key terminatetime is stored in the field tertime, which is the key that
        // processTer makes visible.
        getModel().setValue("tertime",terminatetime);

        //先都不显示所有 根据需求显示
        getView().setVisible(Boolean.FALSE,new String[]{"status","thridline","tertimelab","terminater","terminaterlab","tertime",
                "pass","will","terminate","reject","nopass"});
        //处理时间和处理人
        if(ObjectUtils.isEmpty(customParams.get("personLabelTxt"))){
            // Without personLabelTxt, the whole handler row stays hidden: both captions and both
            // values.
            getView().setVisible(Boolean.FALSE,new String[]{"cersublab","cersubtimelab","personLabelTxt","timeLabelTxt","handlername","handletime"});
        }else{
            // When personLabelTxt is present, both captions come from the caller; timeLabelTxt is
            // read without its own check, so if it alone is missing the time caption reads "null".
            String personLabelTxt =  String.valueOf(customParams.get("personLabelTxt"));
            String timeLabelTxt =  String.valueOf(customParams.get("timeLabelTxt"));
            Label cerSubLab = this.getView().getControl("cersublab");
            Label cerSubTimeLab = this.getView().getControl("cersubtimelab");

            cerSubLab.setText(personLabelTxt);
            cerSubTimeLab.setText(timeLabelTxt);
        }
        //状态提示的枚举：审批中20，审批通过30，驳回50，待提交10，终止40
        switch (statusTip){
            // A statusTip that matches no case, including the "null" text of a missing parameter,
            // leaves every status widget hidden.
            case "20":
                processIn(status);
                break;
            case "30":
                processDone(status);
                break;
            case "50":
                processReject(status);
                break;
            case "10":
                processWill(status);
                break;
            case "40":
                processTer(status);
                break;

        }
    }

    private void processIn(String status) {
        // The generic status field is the only widget shown for the in-approval code.
        this.getView().setVisible(Boolean.TRUE, new String[]{"status"});
        this.getModel().setValue("status", status);
    }


    /**
     * 审批通过
     *
     * @param status
     */
    private void processDone(String status) {
        this.getView().setVisible(Boolean.TRUE, new String[]{"pass"});
        this.getModel().setValue("pass", status);
    }

    /**
     * 审批驳回
     *
     * @param status
     */
    private void processReject(String status) {
        this.getView().setVisible(Boolean.TRUE, new String[]{"nopass"});
        this.getModel().setValue("nopass", status);
    }

    /**
     * 待提交
     *
     * @param status
     */
    private void processWill(String status) {
        this.getView().setVisible(Boolean.TRUE, new String[]{"will"});
        this.getModel().setValue("will", status);
    }

    /**
     * 审批终止
     *
     * @param status
     */
    private void processTer(String status) {
        this.getView().setVisible(Boolean.TRUE, new String[]{"thridline","terminate","terminater","terminaterlab","tertime","tertimelab"});
        // This runs after the personLabelTxt branch, so a terminated bill hides the handler row
        // even when captions were supplied.
        this.getView().setVisible(Boolean.FALSE,new String[]{"handletime","handlername","cersubtimelab","cersublab"});
        this.getModel().setValue("terminate", status);
    }
}
