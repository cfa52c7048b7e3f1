/*
 * Fills an examination summary page from custom parameters: when "caqm_cerapplybill" is non-empty,
 * the pass rate and examination count are hidden, otherwise those two labels and the passer label
 * get the passed strings; then each map in "examineParams" becomes a row of entryentity.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;

public class ExamineInfoPlugin extends HRDataBaseEdit {

    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);
    private static final String[] certSchemEntryFields = {"examinestatus", "examinename", "exernum", "cergroup", "examineresult", "examineopinion"};

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();

        Map<String, Object> customParams = parameter.getCustomParams();
        // The custom parameters are cast to String, so a caller must pass strings or nulls.
        if (!HRStringUtils.isEmpty((String) parameter.getCustomParam("caqm_cerapplybill"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"passrate", "examinenum"});
        } else {
            CommonUtils.setLableVal(this.getView(), "passrate", (String) parameter.getCustomParam("passrate"));
            CommonUtils.setLableVal(this.getView(), "examinenum", (String) parameter.getCustomParam("examinenum"));
            CommonUtils.setLableVal(this.getView(), "passer", (String) parameter.getCustomParam("passer"));
        }
        List<Map<String, Object>> paramsList = (List<Map<String, Object>>) customParams.get("examineParams");
        // A null or empty list leaves the entry unfilled; otherwise each map is written using the
        // six field names in certSchemEntryFields.
        if (CollectionUtils.isEmpty(paramsList)) {
            return;
        }
        APPLY_SERVICE.setDataForEntry(this.getView(), "entryentity", certSchemEntryFields, paramsList);
    }
}
