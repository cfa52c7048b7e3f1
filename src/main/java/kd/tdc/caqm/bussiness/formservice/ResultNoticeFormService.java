package kd.tdc.caqm.bussiness.formservice;

/**
 * Sends the result notices of the selected applications after the dialog caqm_cerresultnotice (how to send: radiosend).
 */
public class ResultNoticeFormService extends BatchResultFormService {

    @Override
    protected String dialogFormId() {
        return "caqm_cerresultnotice";
    }

    @Override
    protected String callBackId() {
        return "resultnotice_closed";
    }

    @Override
    protected String[] answerKeys() {
        return new String[] {"radiosend"};
    }

    @Override
    protected String sheetName() {
        return "结果通知确认";
    }

    @Override
    protected String successHead() {
        return "是否成功通知";
    }
}
