// Stand-in of the sibling app kd.tdc.tdcs (its batch confirm pages), not the sibling app.
package kd.tdc.tdcs.formplugin.web.batchconfirm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * The sibling app's confirm pages of a batch operation. Texts go to the page's labels (params "lbl_*"), the result
 * sheet (name, heads, rows as JSON) to params "excelname", "headdata" and "exportdata". Each page opens modal.
 */
public class ConfirmPageUtil {

    /** Counts of fitting and skipped rows, a closing question and the result sheet. */
    public static FormShowParameter getBatchConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl, String noFitNumLbl,
        String noFitLbl, String finalLbl, String excelName, List<Map<String, Object>> exportData, List<HRExportHeadObject> headData) {
        FormShowParameter page = page("tdcs_batchconfirm");
        page.setCustomParam("lbl_allnum", allNumLbl);
        page.setCustomParam("lbl_fitnum", fitNumLbl);
        page.setCustomParam("lbl_fit", fitLbl);
        page.setCustomParam("lbl_nofitnum", noFitNumLbl);
        page.setCustomParam("lbl_nofit", noFitLbl);
        page.setCustomParam("lbl_final", finalLbl);
        page.setCustomParam("excelname", excelName);
        page.setCustomParam("headdata", SerializationUtils.toJsonString(headData));
        page.setCustomParam("exportdata", SerializationUtils.toJsonString(exportData));
        return page;
    }

    /** The batch confirm page with a reason (field "details", captioned by detailsLbl) to enter. */
    public static FormShowParameter getSigReasonConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl, String noFitNumLbl,
        String noFitLbl, String excelName, List<Map<String, Object>> exportData, List<HRExportHeadObject> headData, String detailsLbl,
        String finalLbl) {
        FormShowParameter page = getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportData,
            headData);
        page.setFormId("tdcs_sigreasonconfirm");
        page.setCustomParam("lbl_details", detailsLbl);
        return page;
    }

    /** A plain question when every selected row fits. */
    public static FormShowParameter getAllRightConfirmPage(String reason) {
        FormShowParameter page = page("tdcs_allrightconfirm");
        page.setCustomParam("lbl_reason", reason);
        return page;
    }

    private static FormShowParameter page(String formId) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId(formId);
        page.getOpenStyle().setShowType(ShowType.Modal);
        return page;
    }
}
