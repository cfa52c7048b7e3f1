/*
 * Relabels the selected rows of an arrange list when it is shown as the bos_listf7 selection form,
 * so each row's name reads as the person's name and number. Both afterBindData and listRowClick
 * take the current selection and pass it to setSelectName. setSelectName parses each primary key
 * to a long, loads the matching arrange records with their person through the arrange service, and
 * writes the built label back onto the row. Rows with no matching record keep the name they had.
 */
package kd.tdc.caqm.formplugin.web.examine;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.common.utils.CommUtils;

public class CerArrangeDataListPlugin extends AbstractListPlugin {
    private final ArrangeApplicationService ARRANGE_SERVICE = (ArrangeApplicationService) ServiceFactory
            .getService(ArrangeApplicationService.class);

    @Override
    public void afterBindData(EventObject e) {
        String formId = getView().getFormShowParameter().getFormId();
        Object source = e.getSource();
        // On binding, only the F7 form is handled, and only when the event comes from the list
        // view itself.
        if ("bos_listf7".equals(formId) && source instanceof ListView) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            setSelectName(selectedRows);
        }
    }

    private void setSelectName(ListSelectedRowCollection selectedRows) {
        // With nothing selected there is nothing to relabel, and no query is made.
        if (HRCollUtil.isEmpty(selectedRows)) {
            return;
        }

        List<Long> selectIds = selectedRows.stream().map(r -> Long.parseLong(r.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        DynamicObject[] arrangeObjs = queryArrangeByIds(selectIds);
        // Records are keyed by id so each selected row finds its own record by lookup, whatever
        // order the service returns them in.
        Map<Long, DynamicObject> arrangeMap = Arrays.stream(arrangeObjs)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow row = selectedRows.get(i);
            Long id = Long.parseLong(row.getPrimaryKeyValue().toString());
            if (arrangeMap.get(id) != null) {
                DynamicObject dynamicObject = arrangeMap.get(id);
                // The person's name, a space and the person's number are passed to
                // CommUtils.appendStr to build the label set on the row.
                String name = CommUtils.appendStr(dynamicObject.getString("person.name"), " ",
                        dynamicObject.getString("person.number"));
                row.setName(name);
            }
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        String formId = getView().getFormShowParameter().getFormId();
        // Unlike afterBindData, no check on the event source is made here; each row click
        // reapplies labels to whatever is selected at that moment.
        if ("bos_listf7".equals(formId)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            setSelectName(selectedRows);
        }
    }

    private DynamicObject[] queryArrangeByIds(List<Long> arrangeentityid) {
        // Only id and person are requested, which is enough for the person.name and person.number
        // reads in setSelectName.
        return ARRANGE_SERVICE.queryArrByIds("id,person", arrangeentityid);
    }
}
