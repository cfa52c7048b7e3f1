/*
 * Builds a timeline of an employee's certification records in the card entry entryentity.
 * beforeBindData takes the employee id from the parent view's data and queries the records. It
 * turns each record into a map keyed by entry field names and loads those rows through
 * setStdDataForEntry. setLineVisible then trims the connector lines at both ends. The parent view
 * must exist and carry an employee reference when this form binds.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;

public class TimeLinePlugin extends AbstractFormPlugin {

    private final RecordApplicationService RECORD_SERVICE =
        ServiceFactory.getService(RecordApplicationService.class);
    /**
     * The keys below serve both as entry field names and as map keys, so the row maps and the
     * fields array must use the same constants.
     */
    private static final String LINE_UP = "lineup";
    private static final String LINE_DOWN = "linedown";
    private static final String CERABLEDATE = "cerabledate";
    private static final String CERDISABLEDATE = "cerdisabledate";
    private static final String APPLYDATE = "cerapplydate";
    private static final String CER_RESULT = "cerresult";
    private static final String LEVEL = "level";
    private static final String CERSTAND = "cerstand";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        long empId = getView().getParentView().getModel().getDataEntity().getLong("employee.id");
        DynamicObject[] dynamicObjects = RECORD_SERVICE.queryRecordByEmpId(
            "id,cerstandtxt,cerleveltxt,appealresult,isappeal,enabledate,disenabledate,cerresult"
                + ",submittime,",
            empId);

        List<Map<String, Object>> mapList = new ArrayList<>(16);
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
            Map<String, Object> map = new HashMap<>();
            map.put(CERSTAND, dynamicObject.getString("cerstandtxt"));

            map.put(LEVEL, dynamicObject.getString("cerleveltxt"));
            // Dates are added only when set; an absent key then reads as null in
            // setStdDataForEntry.
            if (dynamicObject.getDate("enabledate") != null) {
                map.put(CERABLEDATE, dynamicObject.getDate("enabledate"));
            }
            if (dynamicObject.getDate("disenabledate") != null) {
                map.put(CERDISABLEDATE, dynamicObject.getDate("disenabledate"));
            }
            // An appeal result, when present, replaces the original certification result in the
            // same column, so each row shows the final outcome.
            if (HRStringUtils.isEmpty(dynamicObject.getString("appealresult"))) {
                map.put(CER_RESULT, dynamicObject.getString("cerresult"));
            } else {
                map.put(CER_RESULT, dynamicObject.getString("appealresult"));

            }
            map.put(APPLYDATE, dynamicObject.getDate("submittime"));
            mapList.add(map);

        });
        // The order of this array fixes the order of values in every row built by
        // setStdDataForEntry.
        setStdDataForEntry(getView(), "entryentity",
            new String[] {CERSTAND, LEVEL, CERABLEDATE, CERDISABLEDATE, CER_RESULT, APPLYDATE},
            mapList);

        setLineVisible();

    }

    public void setStdDataForEntry(IFormView view, String entryName, String[] fields,
        List<Map<String, Object>> mapList) {
        AbstractFormDataModel model = (AbstractFormDataModel)view.getModel();
        // Rows are added in one batch between beginInit and endInit rather than cell by cell. Each
        // row's values follow the order of fields, and values that StringUtils.isEmpty judges
        // empty become empty strings.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(fields);
        mapList.stream()
            .forEach(stringObjectMap -> vs.addRow(Stream.of(fields)
                .map(field -> StringUtils.isEmpty(stringObjectMap.get(field)) ? ""
                    : stringObjectMap.get(field))
                .collect(Collectors.toList()).toArray()));

        model.batchCreateNewEntryRow(entryName, vs);
        model.endInit();
        view.updateView(entryName);
    }

    private void setLineVisible() {
        CardEntry cardEntry =
            (CardEntry)(this.getView().getControl("entryentity"));
        // The first card never shows the upward connector and the last card never shows the
        // downward one, so the line stops at both ends; with a single record both are hidden on
        // card 0.
        cardEntry.setChildVisible(false, 0, new String[] {LINE_UP});

        DynamicObjectCollection dynamicObjects =
            this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            cardEntry.setChildVisible(false, dynamicObjects.size()-1, new String[] {LINE_DOWN});
        }
        getView().updateView("entryentity");
    }

}
