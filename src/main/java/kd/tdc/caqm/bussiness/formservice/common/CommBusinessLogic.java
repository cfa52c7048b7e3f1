package kd.tdc.caqm.bussiness.formservice.common;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Business logic shared by the certification lists and bills.
 */
public class CommBusinessLogic {

    /** The confirm page of a batch operation: how many rows fit, how many are skipped and why. */
    public static final String BATCH_CONFIRM_PAGE = "caqm_batchconfirm";

    /**
     * The group member of the application's certification group (its arrangement's cergroup) that is the given
     * platform user, of the given kind ("CM": committee member): bosuser, name and number; empty when there is none.
     */
    public static Map<String, String> getCommOrgUserInfo(Long applyId, String memberType, Long bosUserId) {
        Map<String, String> info = new HashMap<>(4);
        DynamicObject arrange = new HRBaseServiceHelper("caqm_examschedule").queryOriginalOne("id,cergroup",
            new QFilter[] {new QFilter("cerapply.id", "=", applyId)});
        if (arrange == null || arrange.getLong("cergroup") == 0L) {
            return info;
        }
        DynamicObject member = new HRBaseServiceHelper("tdcs_cergroupmember").queryOriginalOne("id,bosuser,membername,membernumber",
            new QFilter[] {new QFilter("boid", "=", arrange.getLong("cergroup")), new QFilter("bosuser.id", "=", bosUserId),
                new QFilter("membertype", "=", memberType)});
        if (member != null) {
            info.put("bosuser", String.valueOf(member.getLong("bosuser")));
            info.put("name", member.getString("membername"));
            info.put("number", member.getString("membernumber"));
        }
        return info;
    }

    /**
     * Checks a batch operation before it runs: the operation itself is cancelled; when no row fits, the reasons are
     * shown; otherwise the confirm page opens (its close call-back the given action id) with the counts and reasons,
     * and returns {iscofirm: true} when the user goes on.
     */
    public static void getFormShowParameter(AbstractFormPlugin plugin, String actionId, BeforeDoOperationEventArgs args,
        String operationName, DynamicObject[] rows, int fitCount, Map<Long, String> errorInfo) {
        args.setCancel(true);
        if (fitCount <= 0) {
            plugin.getView().showErrorNotification(errorInfo.values().stream().distinct().collect(Collectors.joining("\n")));
            return;
        }
        FormShowParameter page = new FormShowParameter();
        page.setFormId(BATCH_CONFIRM_PAGE);
        page.getOpenStyle().setShowType(ShowType.Modal);
        page.setCustomParam("operation", operationName);
        page.setCustomParam("allnum", rows.length);
        page.setCustomParam("fitnum", fitCount);
        page.setCustomParam("errors", errorInfo.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue())
            .collect(Collectors.toList()));
        page.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(page);
    }
}
