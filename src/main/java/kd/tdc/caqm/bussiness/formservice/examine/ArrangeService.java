package kd.tdc.caqm.bussiness.formservice.examine;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;

/**
 * Form-side helpers of the examination arrangement: the judge pickers and the judge fields of the head.
 */
public class ArrangeService {

    /** The sibling app's picker of the members of a certification group; it returns btn, pkIds, employee, ctteeper. */
    public static final String GROUP_MEMBER_PICKER = "tdcs_cergroupmemberf7";

    /** Members (tdcs_cergroupmember) of the certification group. */
    public static QFilter filterExamer(Long cerGroupId) {
        return new QFilter("boid", "=", cerGroupId);
    }

    /** Lets the picker offer the members of the certification group. */
    public static void filterExamer(Long cerGroupId, ListShowParameter parameter) {
        parameter.setFormId(GROUP_MEMBER_PICKER);
        parameter.getListFilterParameter().getQFilters().add(filterExamer(cerGroupId));
    }

    /**
     * Lets the picker offer the members of the group except the given ones and the judges already in the progress
     * rows (examinentity.cergroupentryid).
     */
    public static void filterExamerAndSelf(Long cerGroupId, List<Long> exceptIds, ListShowParameter parameter,
        DynamicObjectCollection examineRows) {
        filterExamer(cerGroupId, parameter);
        List<Long> except = new ArrayList<>(exceptIds);
        if (examineRows != null) {
            except.addAll(examineRows.stream().map(r -> r.getLong("cergroupentryid")).collect(Collectors.toList()));
        }
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", except));
    }

    /** The pks picked in a list picker, or an empty list when it was closed without a pick. */
    public static List<Object> getCallBackSelectIds(ClosedCallBackEvent event) {
        List<Object> ids = new ArrayList<>();
        if (event.getReturnData() instanceof ListSelectedRowCollection) {
            for (ListSelectedRow row : (ListSelectedRowCollection) event.getReturnData()) {
                ids.add(row.getPrimaryKeyValue());
            }
        }
        return ids;
    }

    /**
     * With a certification group the group judges (examer, resoer) are shown, without one the platform users
     * (bos_examer, bos_resoer); the examiners are required when judges are arranged (judgeseval), the result
     * processor always.
     */
    public static void headBasedataEditVisibleAndMustInput(IDataModel model, AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        boolean group = model.getDataEntity().getLong("cergroup.id") != 0L;
        boolean judges = model.getDataEntity().getBoolean("judgeseval");
        view.setVisible(group, "examer", "resoer");
        view.setVisible(!group, "bos_examer", "bos_resoer");
        ((Control) view.getControl("examer")).setMustInput(group && judges);
        ((Control) view.getControl("bos_examer")).setMustInput(!group && judges);
        ((Control) view.getControl("resoer")).setMustInput(group);
        ((Control) view.getControl("bos_resoer")).setMustInput(!group);
    }

    /** The appeal arrangements (caqm_appealarrange) with the ids that are not started yet (START_NO). */
    public static DynamicObject[] getNoStartAppealArrangeData(List<Long> ids) {
        return new HRBaseServiceHelper("caqm_appealarrange").loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids),
            new QFilter("arrangestatus", "=", AppealArrangeStatusEnum.START_NO.getNumber())});
    }

    /**
     * Leaves the judges of the progress rows (examinentity, by their numbers judgenum) out of a group member picker;
     * null when no row has a number.
     */
    public static QFilter buildFilterByEmpNameAndNumber(DynamicObjectCollection examineRows) {
        List<String> numbers = examineRows == null ? new ArrayList<>() : examineRows.stream().map(r -> r.getString("judgenum"))
            .filter(n -> n != null && !n.isEmpty()).collect(Collectors.toList());
        return numbers.isEmpty() ? null : new QFilter("membernumber", "not in", numbers);
    }
}
