package kd.tdc.caqm.bussiness.formservice.appeal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoStatusEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerResultEnum;

/**
 * Form-side helpers of the employees' appeals.
 */
public class AppealFormService {

    /**
     * The applications an employee may appeal: his own (person) failed applications (cerresult CER_NOPASS), except
     * the given ones (the application the bill holds already).
     */
    public static List<QFilter> filterEmpCerApply(List<Long> exceptApplyIds, Long personId) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("person.id", "=", personId));
        filters.add(new QFilter("cerresult", "=", CerResultEnum.CER_NOPASS.getNumber()));
        if (exceptApplyIds != null && !exceptApplyIds.isEmpty()) {
            filters.add(new QFilter("id", "not in", exceptApplyIds));
        }
        return filters;
    }

    /**
     * Shows in the head what the appeal is about: the application's result (applyresult) and its standard and level
     * as one text (cerstandview), without change events.
     */
    public static void setHeadStandMsg(AbstractFormPlugin plugin, IDataModel model) {
        DynamicObject apply = model.getDataEntity().getDynamicObject("cerapply");
        if (apply == null) {
            return;
        }
        model.setValueNoChangedEvent("applyresult", apply.getString("cerresult"));
        String stand = apply.getString("cerstand.name");
        String level = apply.getString("cerlevel.name");
        model.setValueNoChangedEvent("cerstandview", (stand == null ? "" : stand) + (level == null ? "" : " " + level));
    }

    /**
     * Shows the appeal resolution of the application (its first one) when it is decided (not RESOLUTION_NO, with a
     * result): the fields named by controlMap keys handler, resoresult and opinion are filled without change events and
     * the panel (controlMap "resultflex") is shown; otherwise the panel is hidden.
     */
    public static void showAppealResolution(AbstractFormPlugin plugin, long applyId, Map<String, String> controlMap) {
        DynamicObject[] resos = ServiceFactory.getService(AppealResoApplicationService.class)
            .queryDataByApplyIds("id,handler,appealresoresult,appealresostatus,opinion", Collections.singletonList(applyId));
        String result = resos.length == 0 ? null : resos[0].getString("appealresoresult");
        if (result == null || result.isEmpty()
            || AppealResoStatusEnum.RESOLUTION_NO.getNumber().equals(resos[0].getString("appealresostatus"))) {
            plugin.getView().setVisible(Boolean.FALSE, controlMap.get("resultflex"));
            return;
        }
        IDataModel model = plugin.getView().getModel();
        model.setValueNoChangedEvent(controlMap.get("handler"), resos[0].getDynamicObject("handler"));
        model.setValueNoChangedEvent(controlMap.get("resoresult"), result);
        model.setValueNoChangedEvent(controlMap.get("opinion"), resos[0].getString("opinion"));
        plugin.getView().setVisible(Boolean.TRUE, controlMap.get("resultflex"));
    }
}
