package kd.tdc.caqm.bussiness.application.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.workBench.PremInfoInterface;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.bussiness.formservice.common.CommBusinessLogic;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

/**
 * Application service of the examination arrangements (caqm_examschedule).
 */
public class ArrangeApplicationService implements PremInfoInterface {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("caqm_examschedule");

    /** The arrangements not yet started, in the orgs of the permission data. */
    @Override
    public DynamicObject[] queryByPermInfo(String fields, PermInfoBo permInfoBo) {
        QFilter filter = new QFilter("examinestatus", "=", ExamineArrangeEnum.ARRANGE_START.getNumber())
            .and(new QFilter("org.id", "in", permInfoBo.getBosOrgIds()));
        return helper.queryOriginalArray(fields, new QFilter[] {filter});
    }

    /** The arrangements with the given ids. */
    public DynamicObject[] queryArrByIds(String fields, List<Long> ids) {
        return helper.queryOriginalArray(fields, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The arrangements with the given ids (the selected rows of a list). */
    public DynamicObject[] queryApplyByIds(String fields, List<Object> ids) {
        return queryArrByIds(fields, ids.stream().map(DynamicObject::toLong).collect(Collectors.toList()));
    }

    /** The arrangement of an application, or null. */
    public DynamicObject queryByApplyId(String fields, Long applyId) {
        return helper.queryOriginalOne(fields, new QFilter[] {new QFilter("cerapply.id", "=", applyId)});
    }

    /** The stored arrangement, or null when it is not stored (yet). */
    public DynamicObject queryForArrange(String fields, Long id) {
        return helper.queryOriginalOne(fields, new QFilter[] {new QFilter("id", "=", id)});
    }

    /** Whether the arrangement of the application has judges (judgeseval). */
    public Boolean queryJudgesevalByApplyId(Long applyId) {
        DynamicObject arrange = queryByApplyId("id,judgeseval", applyId);
        return arrange != null && arrange.getBoolean("judgeseval");
    }

    /** The members of a certification group (tdcs_cergroupmember, boid = group) with the given unique keys. */
    public DynamicObject[] queryByUniqueKey(String fields, Long groupId, List<String> uniqueKeys) {
        return new HRBaseServiceHelper("tdcs_cergroupmember").queryOriginalArray(fields,
            new QFilter[] {new QFilter("boid", "=", groupId), new QFilter("uniquekey", "in", uniqueKeys)});
    }

    /** Saves the arrangement as it is on the page. */
    public void updateDate(DynamicObject arrange) {
        helper.updateOne(arrange);
    }

    /**
     * The rows of the judges' progress (examinentity) from their examination bills: status, handling time, the
     * judge's name and number (the group member's when the judge is an outside committee member), whether the
     * judge is in the group, result, opinion and ids.
     */
    public List<Map<String, Object>> setExamineEntry(DynamicObject[] examines, DynamicObject cerGroup) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (examines == null) {
            return rows;
        }
        for (DynamicObject examine : examines) {
            Map<String, String> judge = getJudgeInfo(examine.getLong("cerapply.id"), examine.getDynamicObject("handler"), "CM");
            Map<String, Object> row = new HashMap<>(16);
            row.put("examstatus", examine.getString("examinestatus"));
            row.put("handlingtime", examine.getString("dealduration"));
            row.put("judgename", judge.get("name"));
            row.put("judgenum", judge.get("number"));
            row.put("incergroup", cerGroup != null && examine.getLong("cergroupentry") != 0L ? "1" : "0");
            row.put("examineresult", examine.getString("examineresult"));
            row.put("examineopinion", examine.getString("examineopinion"));
            row.put("examineid", examine.getLong("id"));
            row.put("judgenameold", judge.get("name"));
            row.put("cergroupentryid", examine.getLong("cergroupentry"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Name and number of a judge: those of the group member (of the given kind, "CM" committee member) when the
     * user is one in the application's group, else the user's own.
     */
    public Map<String, String> getJudgeInfo(Long applyId, DynamicObject user, String memberType) {
        Map<String, String> info = new HashMap<>(4);
        long userId = user == null ? 0L : user.getLong("id");
        Map<String, String> member = CommBusinessLogic.getCommOrgUserInfo(applyId, memberType, userId);
        if (String.valueOf(userId).equals(member.get("bosuser"))) {
            info.put("name", member.get("name"));
            info.put("number", member.get("number"));
        } else if (user != null) {
            info.put("name", user.getString("name"));
            info.put("number", user.getString("number"));
        }
        return info;
    }

    /** Sends the examination request of an examination bill to its (new) judge again. */
    public void resendArrangeMessage(long examineId, long userId) {
        DynamicObject examine = new HRBaseServiceHelper("caqm_cerexamine").queryOriginalOne("id,billno,person,person.name", examineId);
        ServiceFactory.getService(MessageService.class).sendMessage("caqm_arrtoexamine", "caqm_cerexamine", examineId, userId,
            "请完成“" + (examine == null ? "" : examine.getString("person.name")) + "”的认证考核。");
    }
}
