package kd.tdc.caqm.bussiness.formservice;

/**
 * Changes the certification results of the selected applications after the dialog caqm_chgcerresult (the new result
 * and the reason).
 */
public class ChgResultFormService extends BatchResultFormService {

    @Override
    protected String dialogFormId() {
        return "caqm_chgcerresult";
    }

    @Override
    protected String callBackId() {
        return "chgresult_closed";
    }

    @Override
    protected String[] answerKeys() {
        return new String[] {"result", "reason"};
    }

    @Override
    protected String sheetName() {
        return "结果调整确认";
    }

    @Override
    protected String successHead() {
        return "是否成功调整";
    }
}
