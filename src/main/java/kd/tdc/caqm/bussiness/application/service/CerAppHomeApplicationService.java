package kd.tdc.caqm.bussiness.application.service;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * Application service of the certification home page (the workbench boards).
 */
public class CerAppHomeApplicationService {

    /**
     * The list of a bill that a board's number opens, in a new main tab. Its custom parameters carry the board's
     * filters, the status list (as "cerstatus"), the entity and the mark "fromWorkBench", which the list's filter
     * container turns into default filters.
     */
    public ListShowParameter showNumHyperClick(String formId, Map<String, Object> customMap, List<String> statusList, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getCustomParams().putAll(customMap);
        parameter.setCustomParam("fromWorkBench", "true");
        parameter.setCustomParam("entityNum", formId);
        if (statusList != null) {
            parameter.setCustomParam("cerstatus", statusList);
        }
        return parameter;
    }
}
