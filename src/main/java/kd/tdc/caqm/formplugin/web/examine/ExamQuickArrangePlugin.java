/*
 * Backs a quick-arrange dialog that a parent page opens to pick a certification group, examiners,
 * a resolution examiner and review settings, then hands them back. registerListener routes six
 * basedata pickers through beforeF7Select, which requires a group before examer or resoer can be
 * picked, filters those two by that group, and tags each picker with a close callback whose action
 * id is the field key. closedCallBack then writes the chosen ids into the matching field. On the
 * "ok" operation, beforeDoOperation validates the form; afterDoOperation packs the values into a
 * map, rewrites the parent's entry rows and closes. A "source" custom parameter of "appeal"
 * switches labels, messages and the parent entry that is targeted.
 */
package kd.tdc.caqm.formplugin.web.examine;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * <p>
 * 动态表单插件
 * </p>
 *
 */
public class ExamQuickArrangePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // One plugin instance listens on all six pickers; beforeF7Select and closedCallBack tell
        // them apart only by control key or action id.
        super.registerListener(e);
        BasedataEdit examer = (BasedataEdit) this.getControl("examer");
        examer.addBeforeF7SelectListener(this);
        BasedataEdit bosExamer = (BasedataEdit) this.getControl("bos_examer");
        bosExamer.addBeforeF7SelectListener(this);
        BasedataEdit resoer = (BasedataEdit) this.getControl("resoer");
        resoer.addBeforeF7SelectListener(this);
        BasedataEdit bosResoer = (BasedataEdit) this.getControl("bos_resoer");
        bosResoer.addBeforeF7SelectListener(this);
        BasedataEdit reviewForm = (BasedataEdit) this.getControl("reviewform");
        reviewForm.addBeforeF7SelectListener(this);
        BasedataEdit cerGroup = (BasedataEdit) this.getControl("cergroup");
        cerGroup.addBeforeF7SelectListener(this);
        this.addClickListeners("btncancel","btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs the same ArrangeService header routine that propertyChanged repeats after every
        // cergroup change, so the first display and later group changes go through one path.
        ArrangeService.headBasedataEditVisibleAndMustInput(this.getModel(), this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // "appeal" is the only source value this class tests for; any other value, or none, keeps
        // the default examiner caption.
        Object source = this.getView().getFormShowParameter().getCustomParam("source");
        if (source != null && "appeal".equals(source.toString())) {
            LocaleString name = new LocaleString(ResManager.loadKDString("复核评委", "ExamArrangeBatchFormPlugin_4", "tdc-caqm-formplugin", new Object[0]));
            CerApplyFormService.changeTitleName(this, "examer", name);
            CerApplyFormService.changeTitleName(this, "bos_examer", name);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changeName = e.getProperty().getName();
        if(HRStringUtils.equals(changeName, "cergroup")) {
            // All four person fields are cleared because examer and resoer were filtered by the
            // previous group, so earlier picks may not belong to the new one; the bos_ variants
            // are cleared as well so no stale pick survives on either side.
            this.getModel().setValue("examer", "");
            this.getModel().setValue("bos_examer", "");
            this.getModel().setValue("resoer", "");
            this.getModel().setValue("bos_resoer", "");
            ArrangeService.headBasedataEditVisibleAndMustInput(this.getModel(), this);
        }
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        if("examer".equals(key) || "resoer".equals(key)){
            // A missing group reads as 0 here, which the next check relies on.
            Long cerGroupId = this.getModel().getDataEntity().getLong("cergroup.id");
            if(cerGroupId == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择认证组。", "ExamArrangeBatchFormPlugin_2", "tdc-caqm-formplugin", new Object[0]));
                // Cancelling stops the picker from opening at all, so examer and resoer can never
                // be chosen without a group.
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if ("examer".equals(key)) {
                if (cerGroupId != 0) {
                    // Both examer and resoer lists are narrowed through the same ArrangeService
                    // filter for the current group.
                    ArrangeService.filterExamer(cerGroupId, formShowParameter);
                }
                // The action id equals the field key, and closedCallBack uses that id to decide
                // how to read the returned data and which field to write.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            }
            if ("resoer".equals(key)) {
                if (cerGroupId != 0) {
                    ArrangeService.filterExamer(cerGroupId, formShowParameter);
                }
                formShowParameter.setCloseCallBack(new CloseCallBack(this, key));

            }
        }
        if("bos_examer".equals(key) || "bos_resoer".equals(key)){
            // The bos_ pickers get no group filter; only their close callback is set.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        }
        //此基础资料的特殊过滤逻辑
        if ("reviewform".equals(key)) {
            // Limits the review-form list to the basedata visible to the org of the current
            // request.
            QFilter jobscmhrFilter = BaseDataServiceHelper.getBaseDataFilter("caqm_reviewform",RequestContext.get().getOrgId());
            beforeF7SelectEvent.addCustomQFilter(jobscmhrFilter);
        }
        if ("cergroup".equals(key)) {
            QFilter jobscmhrFilter = BaseDataServiceHelper.getBaseDataFilter("tdcs_certificationgroup",RequestContext.get().getOrgId());
            beforeF7SelectEvent.addCustomQFilter(jobscmhrFilter);
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("examer".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Only a return map whose "btn" entry is "btnok" is applied; closing the list any
            // other way leaves the field as it was.
            if (returnData == null || !"btnok".equals(returnData.get("btn")))
                return;
            Object[] pkIds = (Object[]) returnData.get("pkIds");
            // A selection above the limit is dropped entirely after a tip, not trimmed, so the
            // field keeps its previous examiners.
            boolean isExceed = isExceedExamerMaxNum(pkIds.length);
            if (isExceed) return;
            this.getView().getModel().setValue("examer", pkIds);
        }
        if ("bos_examer".equals(actionId)) {
            // The bos_ picker returns its selection in a different shape, so ArrangeService
            // extracts the ids; an empty result leaves the field untouched.
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) return;
            boolean isExceed = isExceedExamerMaxNum(primaryIds.size());
            if (isExceed) return;
            this.getView().getModel().setValue("bos_examer", primaryIds.toArray());
        }
        if ("resoer".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null || !"btnok".equals(returnData.get("btn")))
                return;
            Object[] pkIds = (Object[]) returnData.get("pkIds");
            // resoer holds a single value, so only the first picked id is used; an empty pick
            // writes 0, which clears the field.
            Object resoerId = ArrayUtils.isEmpty(pkIds) ? Long.valueOf(0L) : pkIds[0];
            this.getModel().setValue("resoer", resoerId);
        }
        if ("bos_resoer".equals(actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) return;
            // As with resoer, only the first selected id is kept for the single-valued bos_resoer.
            this.getView().getModel().setValue("bos_resoer", primaryIds.get(0));
        }
    }

    /**
     * Compares a selection count with the form's examermaxnum and shows the appeal or normal
     * wording; for example, with a maximum of 3, picking 4 shows the tip and returns true, and
     * picking 3 returns false.
     */
    private boolean isExceedExamerMaxNum(int examerNum) {
        Integer examerMaxNum = (Integer) this.getModel().getDataEntity().getInt("examermaxnum");
        if (examerNum > examerMaxNum) {
            String tips;
            Object source = this.getView().getFormShowParameter().getCustomParam("source");
            if (source != null && "appeal".equals(source.toString()))
                tips = ResManager.loadKDString("复核评委最大数量不得超过{0}个。", "ExamArrangeBatchFormPlugin_5", "tdc-caqm-formplugin", new Object[]{examerMaxNum});
            else
                tips = ResManager.loadKDString("考核评委最大数量不能超过{0}个。", "ExamArrangeBatchFormPlugin_3", "tdc-caqm-formplugin", new Object[]{examerMaxNum});
            this.getView().showTipNotification(tips);
            return true;
        }
        return false;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Donothing source = (Donothing)args.getSource();
        Object dataSource = getView().getFormShowParameter().getCustomParam("source");
        String  opKey = source.getOperateKey();
        if("ok".equals(opKey)){
            DynamicObject dataEntity = getModel().getDataEntity();
            //评价开始时间大于当前时间
            Date reviewbegintime = dataEntity.getDate("reviewbegintime");
            // A null start time passes. The check does not return, so the examiner checks below
            // still run and a second error notification may follow in the same call.
            if(reviewbegintime != null && reviewbegintime.before(new Date())){
                getView().showErrorNotification(ResManager.loadKDString("请确保“评价开始时间”大于当前时间。", "ArrangeStartValidator_6", "tdc-caqm-opplugin", new Object[0]));
                args.setCancel(true);
            }
            //评委，决策评委必填
            Long groupId = dataEntity.getLong("cergroup.id");   //认证组是否存在
            // A chosen group means the group-filtered examer and resoer fields are the ones
            // checked; without one, the bos_ fields are checked instead.
            final boolean grouphaveValue = groupId != 0;
            boolean needExamer = dataEntity.getBoolean("judgeseval");
            DynamicObjectCollection bosExamers = dataEntity.getDynamicObjectCollection("bos_examer");
            DynamicObjectCollection examers = dataEntity.getDynamicObjectCollection("examer");
            String errorFieldName = "";
            // Since && binds tighter than ||, this reads needExamer && ((group && examer empty) ||
            // (no group && bos_examer empty)). For example, with judgeseval on, no group and
            // bos_examer empty, the examiner caption is added; with judgeseval off, examiners are
            // never required.
            if(needExamer && (grouphaveValue && HRCollUtil.isEmpty(examers) || !grouphaveValue && HRCollUtil.isEmpty(bosExamers))){
                String fieldName =(dataSource != null && "appeal".equals(dataSource.toString()))? ResManager.loadKDString("复核评委", "ArrangeStartValidator_16", "tdc-caqm-opplugin", new Object[0]):ResManager.loadKDString("考核评委",
                        "ArrangeStartValidator_12", "tdc-caqm-opplugin", new Object[0]);
                // With errorFieldName still empty, the appended result is just the field caption.
                errorFieldName = CommUtils.appendStr(new String[] { errorFieldName, fieldName });
            }
            DynamicObject resoers = dataEntity.getDynamicObject("resoer");
            DynamicObject bosResoers = dataEntity.getDynamicObject("bos_resoer");
            //3.决策评委
            if(grouphaveValue  && HRObjectUtils.isEmpty(resoers) || !grouphaveValue  && HRObjectUtils.isEmpty(bosResoers)){
                if(StringUtils.isEmpty(errorFieldName)) {
                    errorFieldName = ResManager.loadKDString("决议评委", "ArrangeStartValidator_13", "tdc-caqm-opplugin", new Object[0]);
                }else{
                    // When both checks fail, the two captions are joined with the enumeration
                    // comma so one message names both fields.
                    errorFieldName = CommUtils.appendStr(new String[] { errorFieldName, "、", ResManager.loadKDString("决议评委", "ArrangeStartValidator_13", "tdc-caqm-opplugin", new Object[0]) });
                }
            }
            if(StringUtils.isNotEmpty(errorFieldName)){
                getView().showErrorNotification(ResManager.loadKDString("请按要求填写“{0}”。", "ArrangeStartValidator_11", "tdc-caqm-opplugin", new Object[] { errorFieldName }));
                // Cancelling here stops the "ok" operation, so afterDoOperation never packs or
                // returns incomplete data.
                args.setCancel(true);
            }

        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if("ok".equals(operateKey)){
            //获取快速编制页面的数据
            Map<String, Object> returnDataMap =new HashMap<>(8);
            DynamicObject dataEntity = getModel().getDataEntity();
            boolean judgesEval = dataEntity.getBoolean("judgeseval");
            returnDataMap.put("judgeseval", judgesEval);
            String resoContent = dataEntity.getString("resocontent");
            returnDataMap.put("resocontent", resoContent);
            Long reviewformId = dataEntity.getLong("reviewform.id");
            returnDataMap.put("reviewform_entry", reviewformId);
            Date reviewbeginTime = dataEntity.getDate("reviewbegintime");
            returnDataMap.put("reviewbegintime_entry", reviewbeginTime);
            Integer reviewduration = dataEntity.getInt("reviewduration");
            returnDataMap.put("reviewduration_entry", reviewduration);
            String reviewLocation = dataEntity.getString("reviewlocation");
            returnDataMap.put("reviewlocation_entry", reviewLocation);
            Long groupId = dataEntity.getLong("cergroup.id");
            returnDataMap.put("group_entry", groupId);
            // Each row of a multi-basedata field stores the referenced id under fbasedataid_id.
            Long[] examerIds = dataEntity.getDynamicObjectCollection("examer").stream().map(d->d.getLong("fbasedataid_id")).toArray(Long[]::new);
            returnDataMap.put("examer_entry", examerIds);
            // Builds "membername(membernumber)" for each group examiner and joins them with ";",
            // giving for example "A(1);B(2)".
            String examerName = dataEntity.getDynamicObjectCollection("examer").stream().map(v->CommUtils.appendStr(new String[] { v.getDynamicObject("fbasedataid").getString("membername"),"(", v.getDynamicObject("fbasedataid").getString("membernumber"),")" })).collect(Collectors.joining(";"));
            Long[] bosExamerIds = dataEntity.getDynamicObjectCollection("bos_examer").stream().map(d->d.getLong("fbasedataid_id")).toArray(Long[]::new);
            returnDataMap.put("bos_examer_entry", bosExamerIds);
            // bos_ examiners use name and number instead of membername and membernumber, in the
            // same format.
            String examerBosName = dataEntity.getDynamicObjectCollection("bos_examer").stream().map(v->CommUtils.appendStr(new String[] { v.getDynamicObject("fbasedataid").getString("name"),"(", v.getDynamicObject("fbasedataid").getString("number"),")" })).collect(Collectors.joining(";"));
            // The two display strings are concatenated with no separator between them.
            returnDataMap.put("all_examer_entry",CommUtils.appendStr( new String[] { examerName,examerBosName}));

            Long resoerId = dataEntity.getLong("resoer.id");
            returnDataMap.put("resoer_entry", resoerId);
            // An unset resoer reads as id 0 and contributes an empty string, so all_resoer_entry
            // then holds only the bos_ name.
            String resoerName = resoerId == 0?"" :CommUtils.appendStr(new String[] { dataEntity.getString("resoer.membername"),"(", dataEntity.getString("resoer.membernumber"),")" });
            Long bosResoerId = dataEntity.getLong("bos_resoer.id");
            returnDataMap.put("bos_resoer_entry", bosResoerId);
            String resoerBosName =bosResoerId == 0?"": CommUtils.appendStr(new String[] { dataEntity.getString("bos_resoer.name"),"(", dataEntity.getString("bos_resoer.number") ,")"});
            returnDataMap.put("all_resoer_entry",CommUtils.appendStr( new String[] { resoerName,resoerBosName}));
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object source = formShowParameter.getCustomParam("source");
            // The appeal source writes into the parent's appealentity; any other source writes
            // into examerentity.
            String entryEntityName = source != null && "appeal".equals(source.toString()) ?  "appealentity": "examerentity";
            //父页面分录只保留各行的编制信息
            DynamicObjectCollection examerEntity = this.getView().getParentView().getModel().getEntryEntity(entryEntityName);
            List<Map<String, Object>> mapList = new ArrayList<>(examerEntity.size());
            // One map per existing parent row, in row order, keeps only that row's
            // arrangeinfo_entry id before the rows are written back.
            examerEntity.stream().forEach(dynamicObject -> {
                Map<String, Object> map = new HashMap<>(1);
                map.put("arrangeinfo_entry", dynamicObject.getLong("arrangeinfo_entry.id"));
                   mapList.add(map);
            });
            CommonUtils.setDataForEntry(this.getView().getParentView(), entryEntityName,
                    new String[] { "arrangeinfo_entry" }, mapList);
            // The parent's entries are rewritten before the data is returned and the dialog
            // closed.
            getView().returnDataToParent(returnDataMap);
            getView().close();
        }
    }
}
