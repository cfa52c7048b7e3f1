/*
 * Arranges several appeal reviews at once. The user picks not-started arrangement records in the
 * multi-select field mulbasearrange, and each pick becomes one row of the appealentity entry,
 * holding review form, group, start time, duration, location, evaluation flag, content and judges.
 * The rows are mirrored into the page cache under batchArrangeEntryBoCache as a Base64-serialized
 * list of BatchArrangeEntryBo. afterBindData rebuilds the rows from that list, and each later pick
 * is compared against it so rows already present keep their edits. A row with a group takes its
 * examiners and resoer from the group (examer_entry, resoer_entry), a row without one takes them
 * from platform users (the bos_ fields), and each choice is summarized as text in all_examer_entry
 * or all_resoer_entry. Submission runs batchsubmit_check, then a confirm box, then batchsubmit_do,
 * which closes the form and refreshes the parent view.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.bo.examine.BatchArrangeEntryBo;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.ServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 复核批量安排
 */
public class CerAppealBatchArrangeFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * 表单服务
     */
    private final FormCommonService FORM_SERVICE = ServiceFactory.getService(FormCommonService.class);

    /**
     * CAQM表单服务
     */
    private final CaqmFormService CAQM_SERVICE = kd.tdc.caqm.bussiness.application.ServiceFactory.getService(CaqmFormService.class);

    /**
     * 安排信息分录字段
     */
    private static final String[] ARRANGEINFO_FIELDS = new String[]{
            "arrangeinfo_entry", "reviewform_entry",
            "group_entry", "reviewbegintime_entry", "reviewduration_entry", "reviewlocation_entry",
            "judgeseval", "resocontent"};

    /**
     * 复核评委最大记录数
     */
    private static final int COUNT_LIMIT = 20;

    /**
     * Sends the F7 opening of the arrangement picker and of the four judge fields to
     * beforeF7Select, where each one gets its filter and close callback. Clicks on the
     * advcontoolbarap1 toolbar reach itemClick, and the examop operation column gets a click
     * listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit mulbasearrangeItems = (MulBasedataEdit) this.getControl("mulbasearrange");
        mulbasearrangeItems.addBeforeF7SelectListener(this);
        BasedataEdit examer_entry = this.getControl("examer_entry");
        examer_entry.addBeforeF7SelectListener(this);
        BasedataEdit bos_examer_entry = this.getControl("bos_examer_entry");
        bos_examer_entry.addBeforeF7SelectListener(this);
        BasedataEdit resoer_entry = this.getControl("resoer_entry");
        resoer_entry.addBeforeF7SelectListener(this);
        BasedataEdit bos_resoer_entry = this.getControl("bos_resoer_entry");
        bos_resoer_entry.addBeforeF7SelectListener(this);
        this.addItemClickListeners("advcontoolbarap1");
        this.addClickListeners("examop");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The ids come from the primaryKey custom parameter of the show parameter and are read as
        // a list of Long.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> ids = (List<Long>) customParams.get("primaryKey");
        String batchArrangeEntryBoCache = this.getPageCache().get("batchArrangeEntryBoCache");
        // The preset runs only when ids were passed and the cache is still empty. Once rows are
        // cached, afterBindData rebuilds them from the cache and this block is skipped, so the
        // arrangements are not reloaded over the user's edits.
        if (HRCollUtil.isNotEmpty(ids) && HRStringUtils.isEmpty(batchArrangeEntryBoCache)) {
            // 预置安排信息
            this.getModel().setValue("mulbasearrange", ids.toArray());
            // 回显安排信息到表格 (对于不是未启动状态的数据会过滤掉)
            DynamicObject[] arrangeObjs = ArrangeService.getNoStartAppealArrangeData(ids);
            // The rows are filled first, and then mulbasearrange is reset from the rows, so ids
            // dropped for not being in the not-started state leave the field. For ids 1, 2 and 3
            // where 2 has already started, the rows hold 1 and 3 and the field ends as [1, 3]. The
            // cache is written last so that it matches the rows.
            this.setEmpArrange(arrangeObjs);
            this.setMulArrangeValue();
            this.cacheArrangeInfoEntry();
        }
    }

    /**
     * 缓存批量安排分录
     */
    private void cacheArrangeInfoEntry() {
        // Writes one BatchArrangeEntryBo per appealentity row, in row order, and stores the list
        // Base64-serialized in the page cache. setArrangeDetailEntry(String[]) relies on that
        // order when it maps cached positions back to row indexes for deletion. Multi-select
        // judges are stored as the fbasedataid_id of each selected entry, and single-value fields
        // as the id they reference.
        DynamicObjectCollection examerEntity = this.getModel().getEntryEntity("appealentity");
        List<BatchArrangeEntryBo> list = new ArrayList<>(examerEntity.size());
        examerEntity.stream().forEach(d -> {
            Long[] examerIds = d.getDynamicObjectCollection("examer_entry").stream().map(a -> a.getLong("fbasedataid_id")).toArray(Long[]::new);
            Long[] bosExamerIds = d.getDynamicObjectCollection("bos_examer_entry").stream().map(a -> a.getLong("fbasedataid_id")).toArray(Long[]::new);
            BatchArrangeEntryBo batchArrangeEntryBo = new BatchArrangeEntryBo(d.getLong("reviewform_entry.id"), d.getDate("reviewbegintime_entry"),
                    d.getInt("reviewduration_entry"), d.getString("reviewlocation_entry"),
                    d.getLong("group_entry.id"), examerIds, bosExamerIds,
                    d.getLong("resoer_entry.id"), d.getLong("bos_resoer_entry.id"),
                    d.getLong("arrangeinfo_entry.id"), d.getBoolean("judgeseval"),
                    d.getString("resocontent"));
            list.add(batchArrangeEntryBo);
        });
        this.getView().getPageCache().put("batchArrangeEntryBoCache", SerializationUtils.serializeToBase64(list));
    }

    /**
     * 设置多选基础资料-安排信息
     */
    private List<Long> setMulArrangeValue() {
        // Rebuilds mulbasearrange from the arrangeinfo_entry id of every row and returns those
        // ids, so after a call the field matches the rows. With no rows the field gets an empty
        // array and an empty list is returned. The picker's exclusion filter and the merge in
        // closedCallBack both use the returned list.
        List<Long> existsArrangeInforId = new ArrayList<>();
        DynamicObjectCollection empBatchEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("appealentity");
        if (HRCollUtil.isNotEmpty(empBatchEntry)) {
            existsArrangeInforId = empBatchEntry.stream().map(arr -> arr.getLong("arrangeinfo_entry.id")).collect(Collectors.toList());
            this.getModel().setValue("mulbasearrange", existsArrangeInforId.toArray());
        } else {
            this.getModel().setValue("mulbasearrange", new Long[0]);
        }
        return existsArrangeInforId;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The localized word for review is inserted into the "add {0} arrangement" pattern to form
        // the window title.
        String sourceValue = ResManager.loadKDString("复核", "CerAppealArrangeList_1",
                "tdc-caqm-formplugin", new Object[0]);
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("新增{0}安排",
                "CerAppealBatchArrangeFormPlugin_1", "tdc-caqm-formplugin", new Object[]{sourceValue})));
        // 设置安排明细分录
        setArrangeDetailEntry();
        // Button visibility is applied after the rows are rebuilt, because it is set per row index
        // and needs each row's judgeseval value.
        setExamOpVisible();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();
        // 改变认证组时，需要清空关联字段
        if (HRStringUtils.equals(changeName, "group_entry")) {
            // Clears all six judge fields on the current row. Group rows and rows without a group
            // draw judges from different sources (group members versus users), so a choice made
            // under the old group does not apply to the new one.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("appealentity");
            this.getModel().setValue("examer_entry", "", entryCurrentRowIndex);
            this.getModel().setValue("bos_examer_entry", "", entryCurrentRowIndex);
            this.getModel().setValue("all_examer_entry", "", entryCurrentRowIndex);
            this.getModel().setValue("resoer_entry", "", entryCurrentRowIndex);
            this.getModel().setValue("bos_resoer_entry", "", entryCurrentRowIndex);
            this.getModel().setValue("all_resoer_entry", "", entryCurrentRowIndex);
        }
        // A change to any of the four judge fields recomputes the row's summary text from the new
        // value and the row's group. Both examiner fields share all_examer_entry and both resoer
        // fields share all_resoer_entry, so whichever field changed last sets the text.
        if (CommUtils.anyMatchStr(changeName, "examer_entry", "bos_examer_entry", "resoer_entry", "bos_resoer_entry")) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("appealentity");
            // The value is read from the model after the change, so a cleared field yields an
            // empty summary.
            Object judgeObj = this.getModel().getValue(changeName, entryCurrentRowIndex);
            Object groupObj = this.getModel().getValue("group_entry", entryCurrentRowIndex);
            String judgeName = getJudgeName(judgeObj, groupObj);
            if (CommUtils.anyMatchStr(changeName, "examer_entry", "bos_examer_entry")) {
                this.getModel().setValue("all_examer_entry", judgeName, entryCurrentRowIndex);
            } else {
                this.getModel().setValue("all_resoer_entry", judgeName, entryCurrentRowIndex);
            }
        }

        // 明细“是否评定”改变时，控制新增评委按钮的显隐
        if (HRStringUtils.equals(changeName, "judgeseval")) {
            // The flag is read back from the row entity, not from the change arguments, and
            // switches visibility for that one row only.
            Integer currentRowIndex = this.getModel().getEntryCurrentRowIndex("appealentity");
            Boolean judgeEval = this.getModel().getEntryRowEntity("appealentity", currentRowIndex).getBoolean("judgeseval");
            this.setExamOpVisible(currentRowIndex, judgeEval);
        }
    }

    private void setExamOpVisible(Integer currentRowIndex, Boolean judgeEval) {
        // A true judgeEval shows, and false hides, the addexamerbtn item in the examop operation
        // column of the given row, through the client call that CommUtils.setOperateControlVisible
        // issues with that method name.
        String methodName = judgeEval ? "showOperateItems" : "hideOperateItems";
        CommUtils.setOperateControlVisible("appealentity", methodName, "examop", new String[]{"addexamerbtn"},
                currentRowIndex, (IClientViewProxy) this.getView().getService(IClientViewProxy.class));
    }

    private void setExamOpVisible() {
        // Applies the same switch to every row by index. It runs after binding, when the rows come
        // from the cache and no per-row change event has run.
        DynamicObjectCollection examerEntity = this.getModel().getEntryEntity("appealentity");
        if (HRCollUtil.isNotEmpty(examerEntity)) {
            for (int i = 0; i < examerEntity.size(); i++) {
                boolean judgesEval = examerEntity.get(i).getBoolean("judgeseval");
                this.setExamOpVisible(i, judgesEval);
            }
        }
    }

    /**
     * 设置评委或法官，并同步汇总名称
     */
    private void setJuedeNameStr(String entityKey, Object entityValue, Integer row, Object groupObj) {
        // The value is set first and then read back, so the summary is built from the basedata
        // object or collection the model resolved from the given id or ids, not from the raw ids.
        // The keys examer_entry and bos_examer_entry update all_examer_entry, and any other key
        // updates all_resoer_entry.
        this.getModel().setValue(entityKey, entityValue, row);
        Object judgeObj = this.getModel().getValue(entityKey, row);
        String judgeName = getJudgeName(judgeObj, groupObj);
        if (CommUtils.anyMatchStr(entityKey, "examer_entry", "bos_examer_entry")) {
            this.getModel().setValue("all_examer_entry", judgeName, row);
        } else {
            this.getModel().setValue("all_resoer_entry", judgeName, row);
        }
    }

    /**
     * 获取法官名称
     */
    private String getJudgeName(Object judgeObj, Object group) {
        // A collection comes from a multi-select field. Each entry yields one piece, built by
        // CommUtils.appendStr from its fbasedataid object's name, "(", number and ")", and the
        // pieces are joined with ";", so three entries give three pieces separated by two
        // semicolons. With no group the user fields name and number are read; with a group the
        // membername and membernumber fields are read. Any other value, including null, gives an
        // empty string.
        String name = "";
        if (judgeObj instanceof DynamicObjectCollection) {
            if (HRObjectUtils.isEmpty(group)) {
                // 岗位法官(用户)
                name = ((DynamicObjectCollection) judgeObj).stream().map(v -> CommUtils.appendStr(v.getDynamicObject("fbasedataid").getString("name"),
                        "(", v.getDynamicObject("fbasedataid").getString("number"), ")")).collect(Collectors.joining(";"));
            } else {
                // 认证职能分组(自然人)
                name = ((DynamicObjectCollection) judgeObj).stream().map(v -> CommUtils.appendStr(v.getDynamicObject("fbasedataid").getString("membername"),
                        "(", v.getDynamicObject("fbasedataid").getString("membernumber"), ")")).collect(Collectors.joining(";"));
            }
        } else if (judgeObj instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) judgeObj;
            if (HRObjectUtils.isEmpty(group)) {
                // 岗位法官(用户)
                name = CommUtils.appendStr(dynamicObject.getString("name"), "(", dynamicObject.getString("number"), ")");
            } else {
                // 认证职能分组(自然人)
                name = CommUtils.appendStr(dynamicObject.getString("membername"), "(", dynamicObject.getString("membernumber"), ")");
            }
        }
        return name;
    }

    /**
     * 分录获取已选择的安排保存安排明细到页面
     *
     * @param arrangeObjs 安排信息
     */
    private void setEmpArrange(DynamicObject[] arrangeObjs) {
        // A null array leaves the entry untouched. Each not-started arrangement becomes one map
        // whose keys are exactly the eight names in ARRANGEINFO_FIELDS; any other status is
        // skipped and gets no row and no judge record. Judges go into a separate map keyed by
        // arrangement id because they are written only after setDataForEntry has created the rows,
        // when setJudgeInfo can find each row by that id.
        if (arrangeObjs == null) {
            return;
        }
        List<Map<String, Object>> mapList = new ArrayList<>(arrangeObjs.length);
        // 评委信息,key为安排信息id
        Map<Long, Map<String, Object>> judgeMap = new HashMap<>(8);
        // 遍历每条安排信息
        for (DynamicObject arrangeinfo : arrangeObjs) {
            Map<String, Object> map = new HashMap<>(4);
            // 如果安排状态不是未启动，“安排明细”分录筛除
            if (!AppealArrangeStatusEnum.START_NO.getNumber().equals(arrangeinfo.getString("arrangestatus"))) {
                continue;
            }
            map.put("arrangeinfo_entry", arrangeinfo.getLong("id"));
            map.put("reviewform_entry", arrangeinfo.getLong("reviewform.id"));
            map.put("group_entry", arrangeinfo.getLong("appealgroup.id"));
            map.put("reviewbegintime_entry", arrangeinfo.getDate("reviewbegintime"));
            map.put("reviewduration_entry", arrangeinfo.getInt("reviewduration"));
            map.put("reviewlocation_entry", arrangeinfo.getString("reviewlocation"));
            map.put("judgeseval", arrangeinfo.getBoolean("judgeseval"));
            map.put("resocontent", arrangeinfo.getString("resocontent"));
            judgeMap.put(arrangeinfo.getLong("id"), this.getInfo(arrangeinfo));
            mapList.add(map);
        }
        // 统一设置值入明细
        CommonUtils.setDataForEntry(this.getView(), "appealentity", ARRANGEINFO_FIELDS, mapList);
        // 给安排明细设置评委
        this.setJudgeInfo(judgeMap);
    }

    /**
     * 收集安排信息中的评委和法官
     *
     * @param arrangeinfo 安排信息
     * @return map 包含复核评委、岗位评委、复核法官、复核岗位法官
     */
    private Map<String, Object> getInfo(DynamicObject arrangeinfo) {
        // Each examerentity row adds one id to both arrays: cergroupviewid for the group-based
        // field and the user id for the user-based field. The two arrays therefore have the same
        // length, and setJudgeInfo picks which one to use from the row's group. The resoer ids are
        // single values read from resoerf7 and bos_resoerf7.
        Map<String, Object> map = new HashMap<>(4);
        // 评委分录
        DynamicObjectCollection dynamicObjectCollection = arrangeinfo.getDynamicObjectCollection("examerentity");
        // 封装复核评委信息
        Long[] examerEntryIds = dynamicObjectCollection.stream().map(d -> d.getLong("cergroupviewid")).toArray(Long[]::new);
        map.put("examer_entry", examerEntryIds);
        // 岗位评委
        Long[] bosExamerEntryIds = dynamicObjectCollection.stream().map(d -> d.getLong("entityexamerbosuser.id")).toArray(Long[]::new);
        map.put("bos_examer_entry", bosExamerEntryIds);
        // 复核法官
        Long resoerId = arrangeinfo.getLong("resoerf7.id");
        map.put("resoer_entry", resoerId);
        // 复核岗位法官
        Long bosResoerId = arrangeinfo.getLong("bos_resoerf7.id");
        map.put("bos_resoer_entry", bosResoerId);
        return map;
    }

    /**
     * 给安排明细设置评委
     *
     * @param judgeMap 评委信息 key：安排信息id
     */
    private void setJudgeInfo(Map<Long, Map<String, Object>> judgeMap) {
        // Matches rows to judge records by arrangement id, so row order does not matter and rows
        // without a record are left alone. A row whose group is null or has id 0 gets the
        // user-based fields, and any other row gets the group-based fields; only one of the two
        // pairs is set per row.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("appealentity");
        // 遍历安排明细
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            // 安排信息
            Long arrageInfoId = dynamicObjectCollection.get(i).getLong("arrangeinfo_entry.id");
            Map<String, Object> judgeInfoMap = judgeMap.get(arrageInfoId);
            if (judgeInfoMap != null) {
                DynamicObject groupObj = dynamicObjectCollection.get(i).getDynamicObject("group_entry");
                if (groupObj == null || groupObj.getLong("id") == 0) {
                    this.setJuedeNameStr("bos_examer_entry", judgeInfoMap.get("bos_examer_entry"), i, groupObj);
                    this.setJuedeNameStr("bos_resoer_entry", judgeInfoMap.get("bos_resoer_entry"), i, groupObj);
                } else {
                    this.setJuedeNameStr("examer_entry", judgeInfoMap.get("examer_entry"), i, groupObj);
                    this.setJuedeNameStr("resoer_entry", judgeInfoMap.get("resoer_entry"), i, groupObj);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        // The show parameter is cast to ListShowParameter so that each branch can set a caption,
        // custom filters and the close callback on it.
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // 多选基础资料-安排信息 (过滤：已存在、安排状态和当前处理人)
        if ("mulbasearrange".equals(key)) {
            // The picker hides arrangements already in the rows (setMulArrangeValue also resyncs
            // the field first). It shows only arrangements in the not-started state whose
            // arrangehandlers include the current user. The close callback id mulbasearrange sends
            // the result to the merge in closedCallBack.
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            customQFilters.add(new QFilter("id", "not in", this.setMulArrangeValue()));
            customQFilters.add(new QFilter("arrangestatus", "=", AppealArrangeStatusEnum.START_NO.getNumber()));
            customQFilters.add(new QFilter("arrangehandlers.fbasedataid", "in", RequestContext.get().getCurrUserId()));
            formShowParameter.setCaption(ResManager.loadKDString("选择员工",
                    "CerAppealBatchArrangeFormPlugin_0", "tdc-caqm-formplugin",
                    new Object[0]));
            formShowParameter.setCloseCallBack(new CloseCallBack(this,
                    "mulbasearrange"));
        }

        // 选择复核评委
        if ("examer_entry".equals(key) || "resoer_entry".equals(key)) {
            // Both group-based judge fields need the current row's group. With none, a tip is
            // shown and the F7 is cancelled; otherwise the group id restricts the list through
            // ArrangeService.filterExamer.
            int currentRow = this.getModel().getEntryCurrentRowIndex("appealentity");
            DynamicObject group_entry = (DynamicObject) this.getModel().getValue("group_entry", currentRow);
            // 认证组为空，不让选择
            if (group_entry == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择认证组。",
                                "CerAppealArrangePlugin_0", "tdc-caqm-formplugin",
                                new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long cerGroupId = group_entry.getLong("id");
            if ("examer_entry".equals(key)) {
                this.setExamerFilter(formShowParameter, cerGroupId, "examer_entry");
            }
            if ("resoer_entry".equals(key)) {
                DynamicObject resoerDy = (DynamicObject) this.getModel().getValue("resoer_entry", currentRow);
                this.setResoerFilter(formShowParameter, cerGroupId, "resoer_entry");
            }
        }

        // 岗位评委、岗位法官只显示未禁用的用户
        if ("bos_examer_entry".equals(key) || "bos_resoer_entry".equals(key)) {
            // The user-based judge pickers list only users whose isforbidden flag is false, and
            // the control key also serves as the close callback id.
            QFilter statusQFilter = new QFilter("isforbidden", "=", Boolean.FALSE);
            beforeF7SelectEvent.addCustomQFilter(statusQFilter);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        }
    }

    /**
     * 过滤复核评委
     */
    private void setExamerFilter(ListShowParameter showParameter, Long cerGroupId, String actionId) {
        // A group id of 0 skips the filtering, so the list is not restricted. The close callback
        // is registered with actionId in either case.
        if (cerGroupId != 0) {
            // 过滤复核评委
            ArrangeService.filterExamer(cerGroupId, showParameter);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
    }

    /**
     * 过滤复核法官，在认证组内
     */
    private void setResoerFilter(ListShowParameter showParameter, Long cerGroupId, String actionId) {
        // Unlike setExamerFilter there is no zero check, so filterExamer is called with whatever
        // group id is passed.
        ArrangeService.filterExamer(cerGroupId, showParameter);
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Each branch handles one close callback id set in beforeF7Select or itemClick: the
        // arrangement picker, the four judge pickers and the quick arrangement form.
        String actionId = closedCallBackEvent.getActionId();
        if ("mulbasearrange".equals(actionId)) {
            // 选择安排信息
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            // An empty selection returns early, so cancelling the picker never clears the rows. The picker hides the
            // arrangements already shown, so they are kept beside the returned ids.
            List<Object> selectIds = new ArrayList<>(this.setMulArrangeValue());
            selectIds.addAll(primaryIds);
            this.getModel().setValue("mulbasearrange", selectIds.toArray(new Object[0]));
            // 更新安排明细分录
            Set<Long> oldArrangeIdSet = setArrangeDetailEntry(ARRANGEINFO_FIELDS);
            // 根据ID填充数据
            List<Long> ids = primaryIds.stream().map(k -> Long.parseLong(k.toString())).collect(Collectors.toList());
            // By this point setArrangeDetailEntry has deleted rows that are no longer selected,
            // added rows for the new picks and returned the ids cached before. Only the newly
            // picked ids are reloaded, keyed by id so that each row can find its record.
            DynamicObject[] arrangeObjs = ArrangeService.getNoStartAppealArrangeData(ids);
            Map<Long, DynamicObject> arrangeMap = Arrays.stream(arrangeObjs).collect(
                    Collectors.toMap(k -> k.getLong("id"), v -> v
                    ));

            // 根据安排id填充数据
            DynamicObjectCollection empCollection = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("appealentity");
            AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
            model.beginInit();
            // Judges are filled only on rows whose arrangement was just picked and was not in the
            // old cache, so rows that existed before keep the judges the user edited. For an old
            // cache of {10} and a new pick of {11}, row 11 is filled from its record and row 10 is
            // untouched. A group that is null or has id 0 selects the user-based fields, as in
            // setJudgeInfo.
            for (int i = 0; i < empCollection.size(); i++) {
                Long id = empCollection.get(i).getLong("arrangeinfo_entry.id");
                if (arrangeMap.get(id) != null && !oldArrangeIdSet.contains(id)) {
                    DynamicObject arrangeinfo = arrangeMap.get(id);
                    DynamicObjectCollection examerEntity = arrangeinfo.getDynamicObjectCollection("examerentity");
                    DynamicObject groupObj = arrangeinfo.getDynamicObject("appealgroup");
                    if (groupObj == null || groupObj.getLong("id") == 0) {
                        this.setJuedeNameStr("bos_examer_entry", examerEntity.stream().map(d -> d.getLong("entityexamerbosuser.id")).toArray(Long[]::new), i, groupObj);
                        this.setJuedeNameStr("bos_resoer_entry", arrangeinfo.getLong("bos_resoerf7.id"), i, groupObj);
                    } else {
                        this.setJuedeNameStr("examer_entry", examerEntity.stream().map(d -> d.getLong("cergroupviewid")).toArray(Long[]::new), i, groupObj);
                        this.setJuedeNameStr("resoer_entry", arrangeinfo.getLong("resoerf7.id"), i, groupObj);
                    }
                }
            }
            // After the batch of updates the entry is pushed to the client, the cache is rewritten
            // to include the new rows, and refresh is invoked.
            model.endInit();
            this.getView().updateView("appealentity");
            this.cacheArrangeInfoEntry();
            this.getView().invokeOperation("refresh");
        }

        // 复核评委多选返回
        if ("examer_entry".equals(actionId)) {
            // The group-member picker returns a map. A missing map, or any button other than
            // btnok, is treated as a cancel and changes nothing.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // 点击关闭 取消请求
            if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
                return;
            }
            // 复核评委最多20
            Object[] pkIds = (Object[]) returnData.get("pkIds");
            // More than COUNT_LIMIT ids shows a tip and keeps the old selection: 21 ids are
            // refused and 20 are accepted.
            if (isExceedExamerMaxNum(pkIds.length)) return;
            int currentRow = this.getModel().getEntryCurrentRowIndex("appealentity");
            this.getView().getModel().setValue("examer_entry", pkIds, currentRow);
        }
        // 岗位评委多选
        if ("bos_examer_entry".equals(actionId)) {
            // The user picker's result is read through ArrangeService.getCallBackSelectIds. An
            // empty result changes nothing, and the same COUNT_LIMIT check applies.
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            if (isExceedExamerMaxNum(primaryIds.size())) return;
            int currentRow = this.getModel().getEntryCurrentRowIndex("appealentity");
            this.getView().getModel().setValue("bos_examer_entry", primaryIds.toArray(), currentRow);
        }

        // 复核法官选择返回
        if ("resoer_entry".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // 点击关闭 取消请求
            if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
                return;
            }
            // 复核法官单选
            Object[] pkIdArray = (Object[]) returnData.get("pkIds");
            // The resoer holds a single value: the first returned id is used, and an empty id
            // array sets 0L.
            Object resoerId = ArrayUtils.isEmpty(pkIdArray) ? 0L : pkIdArray[0];
            int currentRow = this.getModel().getEntryCurrentRowIndex("appealentity");
            this.getView().getModel().setValue("resoer_entry", resoerId, currentRow);
        }
        // 复核岗位法官
        if ("bos_resoer_entry".equals(actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            int currentRow = this.getModel().getEntryCurrentRowIndex("appealentity");
            // Only the first selected user becomes the resoer; an empty selection changes nothing.
            this.getView().getModel().setValue("bos_resoer_entry", primaryIds.get(0), currentRow);
        }
        if ("quickarrange".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // An empty or missing result leaves the rows as they are. Otherwise every row gets the
            // same thirteen values from the quick arrangement form, which overwrites each row's
            // own schedule, group, judges and summaries. A key absent from the map is written as
            // null.
            if (null == returnData || returnData.size() <= 0)
                return;
            FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"appealentity"});
            DynamicObjectCollection examerEntity = this.getModel().getEntryEntity("appealentity");
            AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
            model.beginInit();
            for (int i = 0; i < examerEntity.size(); i++) {
                this.getModel().setValue("reviewform_entry", returnData.get("reviewform_entry"), i);
                this.getModel().setValue("reviewbegintime_entry", returnData.get("reviewbegintime_entry"), i);
                this.getModel().setValue("reviewduration_entry", returnData.get("reviewduration_entry"), i);
                this.getModel().setValue("reviewlocation_entry", returnData.get("reviewlocation_entry"), i);
                this.getModel().setValue("group_entry", returnData.get("group_entry"), i);
                this.getModel().setValue("bos_examer_entry", returnData.get("bos_examer_entry"), i);
                this.getModel().setValue("bos_resoer_entry", returnData.get("bos_resoer_entry"), i);
                this.getModel().setValue("examer_entry", returnData.get("examer_entry"), i);
                this.getModel().setValue("resoer_entry", returnData.get("resoer_entry"), i);
                this.getModel().setValue("all_examer_entry", returnData.get("all_examer_entry"), i);
                this.getModel().setValue("all_resoer_entry", returnData.get("all_resoer_entry"), i);
                this.getModel().setValue("judgeseval", returnData.get("judgeseval"), i);
                this.getModel().setValue("resocontent", returnData.get("resocontent"), i);
            }
            // As with the arrangement merge, the entry is pushed to the client, the cache is
            // rewritten from the new row values, and refresh is invoked.
            model.endInit();
            this.getView().updateView("appealentity");
            this.cacheArrangeInfoEntry();
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 复核评委是否超过最大数量
     */
    private boolean isExceedExamerMaxNum(int examerNum) {
        // A count of exactly COUNT_LIMIT (20) passes; the tip inserts the limit into its message.
        if (examerNum > COUNT_LIMIT) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("复核评委最大数量不得超过{0}个。",
                            "ExamArrangeBatchFormPlugin_5", "tdc-caqm-formplugin",
                            new Object[]{COUNT_LIMIT}));
            return true;
        }
        return false;
    }

    /**
     * 批量给安排明细新增数据,但已存在安排信息id不新增
     *
     * @return 已缓存的安排信息id
     */
    private Set<Long> setArrangeDetailEntry(String[] fields) {
        // 获取已有安排信息数据
        String oldArrangeEntryBoStr = this.getPageCache().get("batchArrangeEntryBoCache");
        // A missing cache means there were no earlier rows, so every selected arrangement counts
        // as new. The cached entries are grouped by arrangement id to test membership.
        List<BatchArrangeEntryBo> oldArrangeBos = oldArrangeEntryBoStr == null ? new ArrayList<>() : SerializationUtils.deSerializeFromBase64(oldArrangeEntryBoStr);
        Map<Long, List<BatchArrangeEntryBo>> oldArrangeBoMap = oldArrangeBos.stream().collect(Collectors.groupingBy(BatchArrangeEntryBo::getArrangeInfoId));
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(fields);
        // 选择安排信息
        DynamicObjectCollection mulbasearrange = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulbasearrange");
        // These are the ids now selected in mulbasearrange. The merge in closedCallBack has just
        // set the field to the old row ids plus the new picks.
        Set<Long> currentIds = mulbasearrange.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toSet());
        // 已选安排信息
        List<Long> oldIds = oldArrangeBos.stream().map(BatchArrangeEntryBo::getArrangeInfoId).collect(Collectors.toList());
        // 找出需要删除的行
        List<Integer> needDeleteRow = new ArrayList<>(8);
        // Cache position i is taken as row index i, which holds while the cache was written from
        // the current rows in row order. For cached ids [10, 11, 12] with 11 no longer selected,
        // row 1 is deleted.
        for (int i = 0; i < oldIds.size(); i++) {
            if (HRCollUtil.isNotEmpty(oldIds) && !currentIds.contains(oldIds.get(i))) {
                needDeleteRow.add(i);
            }
        }
        if (HRCollUtil.isNotEmpty(needDeleteRow)) {
            int[] deleteRow = new int[needDeleteRow.size()];
            for (int i = 0; i < needDeleteRow.size(); i++) {
                deleteRow[i] = needDeleteRow.get(i);
            }
            model.deleteEntryRows("appealentity", deleteRow);
        }
        // 填充新加的分录数据
        for (DynamicObject arrangeInfoDy : mulbasearrange) {
            Long arrangeInfoId = arrangeInfoDy.getLong("fbasedataid_id");
            // A selected arrangement already in the cache keeps its existing row and values.
            if (oldArrangeBoMap.get(arrangeInfoId) != null) {
                continue;
            }
            DynamicObject dynamicObject = arrangeInfoDy.getDynamicObject("fbasedataid");
            // The values are read from the picked basedata object and must follow the order of the
            // fields array (ARRANGEINFO_FIELDS at the call site): id, review form, group, start
            // time, duration, location, evaluation flag, content.
            vs.addRow(new Object[]{
                    arrangeInfoId, dynamicObject.getLong("reviewform.id"), dynamicObject.getLong("appealgroup.id"),
                    dynamicObject.getDate("reviewbegintime"), dynamicObject.getInt("reviewduration"),
                    dynamicObject.getString("reviewlocation"), dynamicObject.getBoolean("judgeseval"),
                    dynamicObject.getString("resocontent")
            });
        }
        // All new rows are created in one batch between beginInit and endInit, and the entry is
        // then redrawn. Judges are not filled here; the caller fills them for the new ids.
        model.batchCreateNewEntryRow("appealentity", vs);
        model.endInit();
        this.getView().updateView("appealentity");
        Set<Long> oldArrangeIdSet = oldArrangeBoMap.keySet();
        // The returned set holds the arrangement ids that were cached before this call. An empty
        // set is replaced by a new HashSet, and the caller runs its contains check on the result.
        return HRCollUtil.isEmpty(oldArrangeIdSet) ? new HashSet<>() : oldArrangeIdSet;
    }

    /**
     * 更新"安排明细"分录
     */
    private void setArrangeDetailEntry() {
        // Used during binding. An empty or missing cache yields an empty list. Each cached entry
        // becomes a row map with the ARRANGEINFO_FIELDS keys plus a judge record keyed by
        // arrangement id, and setJudgeInfo then writes the judges onto the rows it finds by that
        // id.
        String arrangeEntryBoStr = this.getPageCache().get("batchArrangeEntryBoCache");
        List<BatchArrangeEntryBo> arrangeBos = HRStringUtils.isEmpty(arrangeEntryBoStr) ? new ArrayList<>() : SerializationUtils.deSerializeFromBase64(arrangeEntryBoStr);
        Map<Long, Map<String, Object>> judgeMap = new HashMap<>(8);
        List<Map<String, Object>> mapList = new ArrayList<>(arrangeBos.size());
        for (BatchArrangeEntryBo arrangeinfo : arrangeBos) {
            Map<String, Object> map = new HashMap<>(8);
            Map<String, Object> judgeInfoMap = new HashMap<>(8);
            map.put("arrangeinfo_entry", arrangeinfo.getArrangeInfoId());
            map.put("reviewform_entry", arrangeinfo.getReviewFormId());
            map.put("group_entry", arrangeinfo.getGroupId());
            map.put("reviewbegintime_entry", arrangeinfo.getReviewBeginTime());
            map.put("reviewduration_entry", arrangeinfo.getReviewDuration());
            map.put("reviewlocation_entry", arrangeinfo.getReviewLocation());
            map.put("judgeseval", arrangeinfo.getJudgesEval());
            map.put("resocontent", arrangeinfo.getResoContent());

            // 设置评委和法官
            judgeInfoMap.put("examer_entry", arrangeinfo.getExamerIds());
            judgeInfoMap.put("bos_examer_entry", arrangeinfo.getBosExamerIds());
            judgeInfoMap.put("resoer_entry", arrangeinfo.getResoerId());
            judgeInfoMap.put("bos_resoer_entry", arrangeinfo.getBosResoerId());
            judgeMap.put(arrangeinfo.getArrangeInfoId(), judgeInfoMap);
            mapList.add(map);
        }
        // 统一设置值入明细
        CommonUtils.setDataForEntry(this.getView(), "appealentity", ARRANGEINFO_FIELDS, mapList);
        // 给安排明细设置评委
        this.setJudgeInfo(judgeMap);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After newentry, without any success check, the arrangement picker is opened by clicking
        // mulbasearrange, so rows are added by picking arrangements.
        if ("newentry".equals(operateKey)) {
            BasedataEdit mulbasearrange = (BasedataEdit) this.getControl("mulbasearrange");
            mulbasearrange.click();
        }
        // 提交
        if ("batchsubmit_check".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 拼接提示文本
            DynamicObjectCollection empCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("appealentity");
            // The check operation only asks for confirmation, and no rows means no prompt. The
            // message names the first row's person and, when there is more than one row, the row
            // count, so three rows use the "and 3 people" wording. The callback id
            // batchsubmit_check makes confirmCallBack run batchsubmit_do.
            if (HRCollUtil.isEmpty(empCollection)) {
                return;
            }
            // The first row's arrangement must reference a person for this name lookup.
            String personName = empCollection.get(0).getDynamicObject("arrangeinfo_entry").getDynamicObject("person").getString("name");
            String confirmStr = empCollection.size() > 1 ? ResManager.loadKDString("将要启动“{0}”等{1}人的复核，确认继续？",
                    "CerAppealBatchArrangeFormPlugin_3", "tdc-caqm-formplugin",
                    new Object[]{personName, empCollection.size()}) : ResManager.loadKDString("将要启动“{0}”的复核，确认继续？",
                    "CerAppealBatchArrangeFormPlugin_4", "tdc-caqm-formplugin",
                    new Object[]{personName});
            this.getView().showConfirm(confirmStr, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("batchsubmit_check"));

        }
        if ("batchsubmit_do".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The data is marked unchanged, and the flag is put in the page cache before close,
            // because beforeClosed reads the flag and clears it. The parent view then shows the
            // success message, refreshes, and receives the pending actions through sendFormAction.
            FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"appealentity"});
            this.getView().getPageCache().put("batchsubmit_do", "batchsubmit_do");
            this.getModel().setDataChanged(false);
            this.getView().close();
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("提交成功", "CerAppealBatchArrangeFormPlugin_2",
                    "tdc-caqm-formplugin", new Object[0]));
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }

        // 新增评委时自动打开基础资料弹窗
        if ("addexamerbtn".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // A row without a group gets the user picker and a row with one gets the group-member
            // picker, matching the field choice in setJudgeInfo.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("appealentity");
            // 如果group_entry为空，则添加岗位评委
            DynamicObject groupValue = (DynamicObject) this.getModel().getValue("group_entry", entryCurrentRowIndex);
            if (HRObjectUtils.isEmpty(groupValue)) {
                BasedataEdit bos_examer_entry = this.getControl("bos_examer_entry");
                bos_examer_entry.click();
            } else {
                BasedataEdit examer_entry = this.getControl("examer_entry");
                examer_entry.click();
            }
        }
        // 新增法官时自动打开基础资料弹窗
        if ("addresoerbtn".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Makes the same choice as for examiners, applied to the resoer fields.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("appealentity");
            // 如果group_entry为空，则添加复核岗位法官
            DynamicObject groupValue = (DynamicObject) this.getModel().getValue("group_entry", entryCurrentRowIndex);
            if (HRObjectUtils.isEmpty(groupValue)) {
                BasedataEdit bos_resoer_entry = this.getControl("bos_resoer_entry");
                bos_resoer_entry.click();
            } else {
                BasedataEdit resoer_entry = this.getControl("resoer_entry");
                resoer_entry.click();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // After a submit, the batchsubmit_do flag is used once and reset so that it affects only
        // this close. The longer list of properties is passed to
        // FORM_SERVICE.setPropertyNotDataChanged on every close.
        if ("batchsubmit_do".equals(this.getView().getPageCache().get("batchsubmit_do"))) {
            FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"examer_entry", "appealgroup"});
            this.getView().getPageCache().put("batchsubmit_do", "");
        }
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{
                "mulbasearrange", "resortxt", "cttresoer", "resoentry", "empresoer",
                "examertxt", "arrangeinfo_entry", "examer_entry", "bos_examer_entry",
                "resoer_entry", "bos_resoer_entry", "appealentity"});
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes result from the batchsubmit_check confirm starts the actual submit.
        if ("batchsubmit_check".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getView().invokeOperation("batchsubmit_do");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Before the picker opens, mulbasearrange and the cache are resynced from the rows as they
        // stand. Rows removed by hand therefore leave the picker's exclusion list, and the later
        // row comparison sees the current rows.
        if (HRStringUtils.equals(key, "addarrangeinfo")) {
            this.setMulArrangeValue();
            this.cacheArrangeInfoEntry();
            BasedataEdit mulbasearrange = this.getControl("mulbasearrange");
            mulbasearrange.click();
        }
        if (HRStringUtils.equals(key, "delarrangeinfo")) {
            // Resyncs the field and the cache from the rows as they stand when the item is
            // clicked.
            this.setMulArrangeValue();
            this.cacheArrangeInfoEntry();
        }

        if ("quickarrange".equals(key)) {
            // Opens the quick arrangement form modally with source=appeal and passes the item key
            // "quickarrange". The closedCallBack branch that copies the form's result to every row
            // listens on the same id.
            Map<String, Object> customMap = new HashMap<>();
            customMap.put("source", "appeal");
            CAQM_SERVICE.commShowForm("caqm_quickarrange", customMap, this, OperationStatus.ADDNEW, ShowType.Modal, key, null, new FormShowParameter());
        }
    }

}
