package kd.tdc.caqm.bussiness.application.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

/**
 * Application service of the certification home page (the workbench boards).
 */
public class CerAppHomeApplicationService {

    /**
     * The list of a bill that a board's number opens, in a new main tab. Its custom parameters carry the board's
     * filters, the status list (as "cerstatus"), the entity and the mark "fromWorkBench", which the list's filter
     * container turns into default filters. The orgs the user may see of the entity (its PermInfoBo in the page cache
     * of the board's parent, the workbench; none without one) go as "hasBosOrgIdPermList", the first of them as
     * "defaultBosOrg".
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
        String permInfo = view.getParentView().getPageCache().get(formId);
        List<Long> orgIds = permInfo == null || permInfo.isEmpty() ? new ArrayList<>()
            : new ArrayList<>(new TreeSet<>(((PermInfoBo) SerializationUtils.deSerializeFromBase64(permInfo)).getBosOrgIds()));
        parameter.setCustomParam("hasBosOrgIdPermList", orgIds);
        if (!orgIds.isEmpty()) {
            parameter.setCustomParam("defaultBosOrg", orgIds.get(0));
        }
        return parameter;
    }
}
