/*
 * Drives a batch form where the current user fills in examination arrangement details for several
 * arrangements at once, with one row per arrangement id in the examerentity grid. Rows come from
 * the primaryKey ids passed on opening, from the arrangement picker behind mulbasearrange, or from
 * imported rows in uploadentity, and are filled through setEmpArrange or setArrangeDetailEntry.
 * After each change, cacheArrangeInfoEntry snapshots the grid into the page cache key
 * batchArrangeEntryBoCache, and afterBindData rebuilds the grid from that snapshot, so the
 * snapshot must be refreshed before any bind or refresh that should keep the rows. Judges and
 * appeal handlers go either into group-member fields or into the bos_ user fields, depending on
 * whether the row has a group, and a display text is kept in all_examer_entry and
 * all_resoer_entry. Submission runs as a check operation, then a confirmation dialog, then the
 * batchsubmit_do operation, which closes the form and refreshes the parent.
 */
package kd.tdc.caqm.formplugin.web.examine;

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
import kd.bos.form.control.Toolbar;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.bo.examine.BatchArrangeEntryBo;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * Besides the form edit events, the plugin listens for F7 opens on its own fields, so
 * beforeF7Select can filter each picker and register a close callback that leads back to
 * closedCallBack.
 */
public class ExamArrangeBatchFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(ExamArrangeBatchFormPlugin.class);
    /**
     * Form-level helper used here to clear dirty flags on fields and to open the quick-arrange
     * form.
     */
    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);
    private final ArrangeApplicationService ARRANGE_SERVICE = ServiceFactory.getService(ArrangeApplicationService.class);
    /**
     * Grid columns written per row by setEmpArrange, by setArrangeDetailEntry and by the
     * TableValueSetter in setArrangeDetailEntry(String[]). The order matters there because each
     * added row is a positional array that must line up with these keys: id, review form, group,
     * start time, duration, location, scoring flag, review content.
     */
    private static final String[] ARRANGEINFO_FIELDS = new String[]{"arrangeinfo_entry", "reviewform_entry", "group_entry", "reviewbegintime_entry", "reviewduration_entry",
            "reviewlocation_entry", "judgeseval", "resocontent"};

    /**
     * Registers this plugin as the F7 listener for the arrangement picker and for the four judge
     * and handler fields. It also listens for item clicks on both toolbars, so itemClick sees
     * addarrangeinfo, delarrangeinfo, uploadbtn and quickarrange.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit mulbasearrangeItems = this.getControl("mulbasearrange");
        mulbasearrangeItems.addBeforeF7SelectListener(this);
        BasedataEdit examer_entry = this.getControl("examer_entry");
        examer_entry.addBeforeF7SelectListener(this);
        BasedataEdit bos_examer_entry = this.getControl("bos_examer_entry");
        bos_examer_entry.addBeforeF7SelectListener(this);
        BasedataEdit resoer_entry = this.getControl("resoer_entry");
        resoer_entry.addBeforeF7SelectListener(this);
        BasedataEdit bos_resoer_entry = this.getControl("bos_resoer_entry");
        bos_resoer_entry.addBeforeF7SelectListener(this);
        addItemClickListeners("advcontoolbarap3", "advcontoolbarap2");
    }

    /**
     * Seeds the grid when the form is opened with arrangement ids in the primaryKey custom
     * parameter, and can start an import right away.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> ids = (List<Long>) customParams.get("primaryKey");
        String batchArrangeEntryBoCache = getPageCache().get("batchArrangeEntryBoCache");
        // Seeding only happens while no snapshot is cached. When one exists, afterBindData
        // rebuilds the grid from it instead, so a refresh does not reload rows from the database
        // over edits. Example: opened with ids [101, 102], the multi field gets both ids, rows are
        // added for those whose status is START_NO, and mulbasearrange is then reset to the ids
        // actually in the grid.
        if (HRCollUtil.isNotEmpty(ids) && HRStringUtils.isEmpty(batchArrangeEntryBoCache)) {
            getModel().setValue("mulbasearrange", ids.toArray());
            DynamicObject[] arrangeObjs = this.queryArrangeByIds(ids);
            setEmpArrange(arrangeObjs);
            setMulArrangeValue();
            // The snapshot must exist before binding, because afterBindData rebuilds the grid from
            // it.
            cacheArrangeInfoEntry();
        }
        // When importexcel is true, clicks the realuploadbtn item on advcontoolbarap2 with
        // import_entrydata_hr, the same route the uploadbtn item takes.
        Boolean importexcel = (Boolean) customParams.get("importexcel");
        if (importexcel != null && importexcel) {
            Toolbar bar = this.<Toolbar>getControl("advcontoolbarap2");
            bar.itemClick("realuploadbtn", "import_entrydata_hr");
        }
    }

    /**
     * Turns rows that an import left in uploadentity into grid rows before the form is bound.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection excelEntity = getModel().getDataEntity(true).getDynamicObjectCollection("uploadentity");
        // Nothing was imported, so the grid keeps what afterCreateNewData or the cache gives it.
        if (HRCollUtil.isEmpty(excelEntity)) {
            return;
        }
        // Every upload row's arrangement id is collected, including 0 for rows without one.
        // setEmpArrange then creates base rows from the database records, and the loop below
        // overwrites them with the uploaded values.
        List<Long> arrangeentityid = excelEntity.stream().map(row -> (row.getLong("arrangeentityid"))).collect(Collectors.toList());
        getModel().setValue("mulbasearrange", arrangeentityid.toArray());
        DynamicObject[] arrangeObjs = this.queryArrangeByIds(arrangeentityid);
        setEmpArrange(arrangeObjs);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        // The bulk writes are bracketed by beginInit and endInit. The display texts in
        // all_examer_entry and all_resoer_entry are written explicitly for each row through
        // setJuedeNameStr.
        model.beginInit();
        // Grid rows are matched to uploadentity rows by arrangement id, not by position.
        for (int j = 0; j < excelEntity.size(); j++) {
            DynamicObject excelObj = excelEntity.get(j);
            int i = getArrangeRowIndex(excelObj.getLong("arrangeentityid"));
            // Upload rows without an arrangement id or without a matching grid row are skipped,
            // and the grid rows keep the values from setEmpArrange.
            if (excelObj.getLong("arrangeentityid") != 0 && i >= 0) {
                // arrexamerid holds judge ids separated by ';'. For example, "11;12" gives [11,
                // 12].
                Long[] arrexamerids = Arrays.stream(excelObj.getString("arrexamerid").split(";")).map(id -> Long.parseLong(id)).toArray(Long[]::new);
                String arrresoeridStr = excelObj.getString("arrresoerid");
                // arrresoerid holds one handler id, possibly followed by a ';'. "35;" loses its
                // last character and parses as 35, while "35" parses as it is.
                Long arrresoerId = arrresoeridStr.contains(";") ? Long.parseLong(arrresoeridStr.substring(0, arrresoeridStr.length() - 1)) : Long.parseLong(arrresoeridStr);
                getModel().setValue("arrangeinfo_entry", excelObj.getLong("arrangeentityid"), i);
                getModel().setValue("reviewform_entry", excelObj.getLong("reviewformname.id"), i);
                getModel().setValue("reviewbegintime_entry", excelObj.getDate("reviewstarttime"), i);
                getModel().setValue("reviewduration_entry", excelObj.getInt("duration"), i);
                getModel().setValue("reviewlocation_entry", excelObj.getString("loacation"), i);
                getModel().setValue("group_entry", excelObj.getLong("groupname.id"), i);
                // The group is read back after the write, so getJudgeName receives the model's
                // resolved group value and uses it to choose member names over user names.
                Object groupObj = getModel().getValue("group_entry", i);
                //如果不存在组则赋值用户
                if (excelObj.getLong("groupname.id") == 0) {
                    setJuedeNameStr("bos_examer_entry", arrexamerids, i, groupObj);
                    setJuedeNameStr("bos_resoer_entry", arrresoerId, i, groupObj);
                } else {
                    setJuedeNameStr("examer_entry", arrexamerids, i, groupObj);
                    setJuedeNameStr("resoer_entry", arrresoerId, i, groupObj);
                }
            }
        }
        // After the bulk writes, the grid is redrawn and the snapshot is taken, so afterBindData
        // rebuilds the imported values. uploadentity is then emptied so the next bind does not
        // import the same rows again.
        model.endInit();
        this.getView().updateView("examerentity");
        cacheArrangeInfoEntry();
        CommonUtils.deleteEntity(this.getView(), "uploadentity");
    }

    /**
     * Searches linearly for the first examerentity row whose arrangement equals arrangeId. It
     * returns -1 when none matches, and the import loop skips that upload row.
     */
    private int getArrangeRowIndex(long arrangeId) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("examerentity");
        for (int k = 0; k < rows.size(); k++) {
            if (rows.get(k).getLong("arrangeinfo_entry.id") == arrangeId) {
                return k;
            }
        }
        return -1;
    }

    /**
     * 通过id去安排信息带出后续字段内容
     *
     * @param arrangeentityid
     * @return
     */
    private DynamicObject[] queryArrangeByIds(List<Long> arrangeentityid) {
        // Loads arrangements by id through the application service. The property list covers the
        // header values copied into the grid plus the examiner sub-entry fields that getInfo and
        // closedCallBack read.
        return ARRANGE_SERVICE.queryArrByIds("id,person,cergroup,examinestatus,reviewform,cergroup,reviewbegintime,reviewduration,reviewlocation,resoer,bos_resoer,examerentity.entityexamerbosuser,examerentity.cergroupviewid,judgeseval,resocontent",
                arrangeentityid);
    }

    /**
     * Sets the form title from localized text, rebuilds the grid from the cached snapshot, then
     * shows or hides the add-judge operation on each row according to its scoring flag.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String sourceValue = ResManager.loadKDString("考核", "ExamArrangeList_19", "tdc-caqm-formplugin");
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("新增{0}安排", "CerAppealBatchArrangeFormPlugin_1", "tdc-caqm-formplugin", sourceValue)));
        // Runs on every bind, so the grid follows the last snapshot. With a missing or empty
        // cache, an empty row list is passed to the entry.
        setArrangeDetailEntry();
        setExamOpVisible();
    }

    /**
     * Keeps the judge fields consistent with the row's group, and keeps the display texts current
     * while a row is edited.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();
        // Changing the group invalidates the chosen judges and handler, because group-member ids
        // and platform user ids live in different fields and the picker filter depends on the
        // group. For that reason all six judge and display fields of the current row are cleared.
        if (HRStringUtils.equals(changeName, "group_entry")) {
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("examerentity");
            getModel().setValue("examer_entry", "", entryCurrentRowIndex);// 考核评委
            getModel().setValue("bos_examer_entry", "", entryCurrentRowIndex);
            getModel().setValue("all_examer_entry", "", entryCurrentRowIndex);
            getModel().setValue("resoer_entry", "", entryCurrentRowIndex);// 参与申诉处理人
            getModel().setValue("bos_resoer_entry", "", entryCurrentRowIndex);
            getModel().setValue("all_resoer_entry", "", entryCurrentRowIndex);
        }
        // Any edit to one of the four judge or handler fields rebuilds the matching display text
        // from the new value and the row's group. Examiner fields feed all_examer_entry and
        // handler fields feed all_resoer_entry.
        if (CommUtils.anyMatchStr(changeName, "examer_entry", "bos_examer_entry", "resoer_entry", "bos_resoer_entry")) {
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("examerentity");
            Object judgeObj = getModel().getValue(changeName, entryCurrentRowIndex);
            Object groupObj = getModel().getValue("group_entry", entryCurrentRowIndex);
            String judgeName = getJudgeName(judgeObj, groupObj);
            if (CommUtils.anyMatchStr(changeName, "examer_entry", "bos_examer_entry"))
                getModel().setValue("all_examer_entry", judgeName, entryCurrentRowIndex);
            else
                getModel().setValue("all_resoer_entry", judgeName, entryCurrentRowIndex);
        }
        //当选择是否评分时, 根据是否评分情况控制新增评委按钮可见性
        if (HRStringUtils.equals(changeName, "judgeseval")) {
            // Works on the entry's current row, so the button change applies only to the row being
            // edited.
            Integer currentRowIndex = getModel().getEntryCurrentRowIndex("examerentity");
            Boolean judgeEval = getModel().getEntryRowEntity("examerentity", currentRowIndex).getBoolean("judgeseval");
            setExamOpVisible(currentRowIndex, judgeEval);
        }
    }

    /**
     * Uses the client view proxy to show or hide the addexamerbtn operation in the examop column
     * of one grid row. The button is shown when scoring is on and hidden when it is off.
     */
    private void setExamOpVisible(Integer currentRowIndex, Boolean judgeEval) {
        String methodName = judgeEval ? "showOperateItems" : "hideOperateItems";
        CommUtils.setOperateControlVisible(
                "examerentity", methodName, "examop", new String[]{"addexamerbtn"}, currentRowIndex, (IClientViewProxy) this.getView().getService(IClientViewProxy.class));
    }

    /**
     * Applies the per-row button visibility to every grid row after binding; an empty grid is left
     * as is.
     */
    private void setExamOpVisible() {
        DynamicObjectCollection examerEntity = this.getModel().getEntryEntity("examerentity");
        if (HRCollUtil.isNotEmpty(examerEntity)) {
            for (int i = 0; i < examerEntity.size(); i++) {
                boolean judgesEval = examerEntity.get(i).getBoolean("judgeseval");
                setExamOpVisible(i, judgesEval);
            }
        }
    }

    /**
     * Writes a judge or handler value into one row and updates the matching display field.
     * entityValue is a Long[] for the examiner fields and a single Long for the handler fields.
     */
    private void setJuedeNameStr(String entityKey, Object entityValue, Integer row, Object groupObj) {
        this.getModel().setValue(entityKey, entityValue, row);
        // The value is read back instead of using entityValue, because getJudgeName needs the
        // DynamicObject or collection the model holds, not the raw ids.
        Object judgeObj = getModel().getValue(entityKey, row);
        String judgeName = getJudgeName(judgeObj, groupObj);
        if (CommUtils.anyMatchStr(entityKey, "examer_entry", "bos_examer_entry"))
            this.getModel().setValue("all_examer_entry", judgeName, row);
        else
            this.getModel().setValue("all_resoer_entry", judgeName, row);
    }

    /**
     * 获取审核人, 处理人的名称
     *
     * @param judgeObj
     */
    private String getJudgeName(Object judgeObj, Object group) {
        // For a multi-select collection, each selected record becomes a piece built by appendStr
        // from its name, '(', its number and ')', and the pieces are joined with ';'. A single
        // record gives one such piece. With a group the member name and member number are used;
        // without one, the plain name and number. Any other value, null included, yields an empty
        // string.
        String name = "";
        if (judgeObj instanceof DynamicObjectCollection) {
            if (HRObjectUtils.isEmpty(group)) {
                name = ((DynamicObjectCollection) judgeObj).stream().map(v -> CommUtils.appendStr(v.getDynamicObject("fbasedataid").getString("name"), "(", v.getDynamicObject("fbasedataid").getString("number"), ")")).collect(Collectors.joining(";"));
            } else {
                name = ((DynamicObjectCollection) judgeObj).stream().map(v -> CommUtils.appendStr(v.getDynamicObject("fbasedataid").getString("membername"), "(", v.getDynamicObject("fbasedataid").getString("membernumber"), ")")).collect(Collectors.joining(";"));
            }
        } else if (judgeObj instanceof DynamicObject) {

            DynamicObject dynamicObject = (DynamicObject) judgeObj;
            if (HRObjectUtils.isEmpty(group)) {
                name = CommUtils.appendStr(dynamicObject.getString("name"), "(", dynamicObject.getString("number"), ")");
            } else {
                name = CommUtils.appendStr(dynamicObject.getString("membername"), "(", dynamicObject.getString("membernumber"), ")");
            }
        }
        return name;
    }

    /**
     * 设置员工安排信息
     *
     * @param arrangeObjs
     */
    private void setEmpArrange(DynamicObject[] arrangeObjs) {
        // A null array leaves the grid untouched. Only arrangements whose examinestatus equals
        // START_NO get a row; the early return inside the lambda skips the rest. For example,
        // three ids of which one is already started produce two rows.
        if (arrangeObjs == null) {
            return;
        }
        List<Map<String, Object>> mapList = new ArrayList<>(arrangeObjs.length);
        // Judge values are keyed by arrangement id and applied only after the rows exist, because
        // setJudgeInfo finds each row by its arrangement id.
        Map<Long, Map<String, Object>> judgeMap = new HashMap<>(8);
        Arrays.stream(arrangeObjs).forEach(arrangeinfo -> {
            Map<String, Object> map = new HashMap<>(4);
            if (!AppealArrangeStatusEnum.START_NO.getNumber().equals(arrangeinfo.getString("examinestatus"))) {
                return;
            }
            map.put("arrangeinfo_entry", arrangeinfo.getLong("id"));
            map.put("reviewform_entry", arrangeinfo.getLong("reviewform.id"));
            map.put("group_entry", arrangeinfo.getLong("cergroup.id"));
            map.put("reviewbegintime_entry", arrangeinfo.getDate("reviewbegintime"));
            map.put("reviewduration_entry", arrangeinfo.getInt("reviewduration"));
            map.put("reviewlocation_entry", arrangeinfo.getString("reviewlocation"));
            //是否评分
            map.put("judgeseval", arrangeinfo.getBoolean("judgeseval"));
            //复核内容
            map.put("resocontent", arrangeinfo.getString("resocontent"));
            judgeMap.put(arrangeinfo.getLong("id"), this.getInfo(arrangeinfo));
            mapList.add(map);
        });
        CommonUtils.setDataForEntry(this.getView(), "examerentity", ARRANGEINFO_FIELDS, mapList);
        setJudgeInfo(judgeMap);
    }

    /**
     * Collects the judge values of one arrangement: group-member ids from cergroupviewid and
     * platform user ids from entityexamerbosuser, one element per examiner sub-row in each array,
     * plus the single handler id of each kind.
     */
    private Map<String, Object> getInfo(DynamicObject arrangeinfo) {
        Map<String, Object> map = new HashMap<>(4);
        //考核评委
        DynamicObjectCollection dynamicObjectCollection = arrangeinfo.getDynamicObjectCollection("examerentity");
        Long[] examerEntryIds = dynamicObjectCollection.stream().map(d -> d.getLong("cergroupviewid")).toArray(Long[]::new);
        map.put("examer_entry", examerEntryIds);
        Long[] bosExamerEntryIds = dynamicObjectCollection.stream().map(d -> d.getLong("entityexamerbosuser.id")).toArray(Long[]::new);
        map.put("bos_examer_entry", bosExamerEntryIds);
        //参与申诉处理人 - 员工端人
        Long resoerId = arrangeinfo.getLong("resoer.id");
        map.put("resoer_entry", resoerId);
        //非员工端人
        Long bosResoerId = arrangeinfo.getLong("bos_resoer.id");
        map.put("bos_resoer_entry", bosResoerId);
        return map;
    }

    /**
     * Matches grid rows to judgeMap by arrangement id, so row order does not matter here. Rows
     * with no entry in the map are left alone.
     */
    private void setJudgeInfo(Map<Long, Map<String, Object>> judgeMap) {
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            Long arrageInfoId = dynamicObjectCollection.get(i).getLong("arrangeinfo_entry.id");
            Map<String, Object> judgeInfoMap = judgeMap.get(arrageInfoId);
            if (judgeInfoMap != null) {
                DynamicObject groupObj = dynamicObjectCollection.get(i).getDynamicObject("group_entry");
                // A missing group, or a group id of 0, selects the platform user fields; otherwise
                // the group-member fields are used. Only one pair is written, so the other pair
                // keeps its previous value.
                if (groupObj == null || groupObj.getLong("id") == 0) {
                    setJuedeNameStr("bos_examer_entry", judgeInfoMap.get("bos_examer_entry"), i, groupObj);
                    setJuedeNameStr("bos_resoer_entry", judgeInfoMap.get("bos_resoer_entry"), i, groupObj);
                } else {
                    setJuedeNameStr("examer_entry", judgeInfoMap.get("examer_entry"), i, groupObj);
                    setJuedeNameStr("resoer_entry", judgeInfoMap.get("resoer_entry"), i, groupObj);
                }
            }
        }
    }

    /**
     * Restricts each picker and registers a close callback whose action id equals the field key,
     * so closedCallBack can assign the selection to the right field.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // 员工安排列表
        if ("mulbasearrange".equals(key)) {
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            // Excludes arrangements already in the grid; setMulArrangeValue first resyncs
            // mulbasearrange with the grid. The picker then only offers arrangements with status
            // ARRANGE_START where the current user is among the arrangehandlers.
            customQFilters.add(new QFilter("id", "not in", this.setMulArrangeValue()));
            customQFilters.add(new QFilter("examinestatus", "=", ExamineArrangeEnum.ARRANGE_START.getNumber()));
            customQFilters.add(new QFilter("arrangehandlers.fbasedataid", "in", RequestContext.get().getCurrUserId()));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "mulbasearrange"));
            formShowParameter.setCaption(ResManager.loadKDString("选择员工", "CerAppealBatchArrangeFormPlugin_0", "tdc-caqm-formplugin"));
        }
        //考核评委、参与申诉处理人
        if ("examer_entry".equals(key) || "resoer_entry".equals(key)) {
            // Group-member pickers need a group on the current row. Without one, the picker is
            // cancelled and a tip is shown.
            int currentRow = getModel().getEntryCurrentRowIndex("examerentity");
            DynamicObject group_entry = (DynamicObject) getModel().getValue("group_entry", currentRow);
            if (group_entry == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择认证组。", "ExamArrangeBatchFormPlugin_2", "tdc-caqm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long cerGroupId = group_entry.getLong("id");
            if ("examer_entry".equals(key)) {
                setExamerFilter(formShowParameter, cerGroupId, "examer_entry");
            }
            if ("resoer_entry".equals(key)) {
                DynamicObject resoerDy = (DynamicObject) getModel().getValue("resoer_entry", currentRow);
                setResoerFilter(formShowParameter, cerGroupId, resoerDy, "resoer_entry");
            }
        }
        // Platform user pickers only list users whose isforbidden flag is false.
        if ("bos_examer_entry".equals(key) || "bos_resoer_entry".equals(key)) {
            QFilter statusQFilter = new QFilter("isforbidden", "=", false);
            beforeF7SelectEvent.addCustomQFilter(statusQFilter);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        }
    }

    /**
     * 已存在的员工安排
     *
     * @return
     */
    private List<Long> setMulArrangeValue() {
        // Returns the arrangement ids of all grid rows in row order and also writes them into
        // mulbasearrange, so the multi field mirrors the grid after the call. An empty grid clears
        // the field and returns an empty list.
        List<Long> existsArrangeInforId = new ArrayList<>();
        DynamicObjectCollection empBatchEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
        if (HRCollUtil.isNotEmpty(empBatchEntry)) {
            existsArrangeInforId = empBatchEntry.stream().map(arr -> arr.getLong("arrangeinfo_entry.id")).collect(Collectors.toList());
            getModel().setValue("mulbasearrange", existsArrangeInforId.toArray());
        } else
            getModel().setValue("mulbasearrange", new Long[]{});
        return existsArrangeInforId;
    }

    //参与申诉处理人
    private void setResoerFilter(ListShowParameter showParameter, Long cerGroupId, DynamicObject resoer, String actionId) {
        // The handler picker is filtered by the group id through ArrangeService.filterExamer on
        // every call.
        ArrangeService.filterExamer(cerGroupId, showParameter);
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
    }

    //考核评委
    private void setExamerFilter(ListShowParameter showParameter, Long cerGroupId, String actionId) {
        // A group id of 0 leaves the examiner picker unfiltered; any other id limits it through
        // filterExamer.
        if (cerGroupId != 0) {
            ArrangeService.filterExamer(cerGroupId, showParameter);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
    }

    /**
     * Dispatches the returns from the pickers and from the quick-arrange form by action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();

        // 安排员工
        if ("mulbasearrange".equals(actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            // After this, mulbasearrange holds the ids of the rows already shown plus the returned
            // ids. setArrangeDetailEntry deletes rows whose arrangement is not among them and
            // appends rows for ids not yet cached.
            List<Object> selectIds = new ArrayList<>(this.setMulArrangeValue());
            selectIds.addAll(primaryIds);
            this.getModel().setValue("mulbasearrange", selectIds.toArray(new Object[0]));
            // Must run after mulbasearrange is updated. The returned set holds the ids already in
            // the snapshot, which separates rows added just now from rows that existed before.
            Set<Long> oldArrangeIdSet = this.setArrangeDetailEntry(ARRANGEINFO_FIELDS);
            // Only the newly picked ids are loaded. Example: the grid had arrangements 5 and 7 and
            // the picker returns 9. mulbasearrange becomes [5, 7, 9], a row for 9 is appended, and
            // only that row gets its judges filled below, because 5 and 7 are in the cached set.
            List<Long> ids = primaryIds.stream().map(k -> Long.parseLong(k.toString())).collect(Collectors.toList());
            DynamicObject[] arrangeObjs = this.queryArrangeByIds(ids);
            Map<Long, DynamicObject> arrangeMap = Arrays.stream(arrangeObjs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

            DynamicObjectCollection empCollection = getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
            AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
            model.beginInit();
            for (int i = 0; i < empCollection.size(); i++) {
                // 安排信息
                Long id = empCollection.get(i).getLong("arrangeinfo_entry.id");
                // Rows that existed before keep their edited judges. Only new rows whose
                // arrangement record was loaded are filled.
                if (arrangeMap.get(id) != null && !oldArrangeIdSet.contains(id)) {
                    DynamicObject arrangeinfo = arrangeMap.get(id);
                    //评委考核
                    DynamicObjectCollection examerEntity = arrangeinfo.getDynamicObjectCollection("examerentity");
                    DynamicObject groupObj = arrangeinfo.getDynamicObject("cergroup");
                    // Uses the same group rule as setJudgeInfo, applied to the freshly loaded
                    // arrangement record.
                    if (groupObj == null || groupObj.getLong("id") == 0) {
                        setJuedeNameStr("bos_examer_entry", examerEntity.stream().map(d -> d.getLong("entityexamerbosuser.id")).toArray(Long[]::new), i, groupObj);
                        setJuedeNameStr("bos_resoer_entry", arrangeinfo.getLong("bos_resoer.id"), i, groupObj);
                    } else {
                        setJuedeNameStr("examer_entry", examerEntity.stream().map(d -> d.getLong("cergroupviewid")).toArray(Long[]::new), i, groupObj);
                        setJuedeNameStr("resoer_entry", arrangeinfo.getLong("resoer.id"), i, groupObj);
                    }
                }
            }
            model.endInit();
            this.getView().updateView("examerentity");
            // The snapshot is updated before the refresh, so the rebuild in afterBindData includes
            // the new rows and their judges.
            cacheArrangeInfoEntry();
            this.getView().invokeOperation("refresh");
        }
        // 考核评委
        if ("examer_entry".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // The group-member picker returns a map. A missing map, or any button other than
            // btnok, leaves the row unchanged.
            if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
                return;
            }
            Object[] pkIds = (Object[]) returnData.get("pkIds");
            // When there are too many judges, a tip is shown and the whole selection is dropped
            // rather than trimmed.
            if (isExceedExamerMaxNum(pkIds.length)) {
                return;
            }
            int currentRow = getModel().getEntryCurrentRowIndex("examerentity");
            this.getView().getModel().setValue("examer_entry", pkIds, currentRow);
        }
        if ("bos_examer_entry".equals(actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            if (isExceedExamerMaxNum(primaryIds.size())) {
                return;
            }
            int currentRow = getModel().getEntryCurrentRowIndex("examerentity");
            this.getView().getModel().setValue("bos_examer_entry", primaryIds.toArray(), currentRow);
        }
        // 参与申诉处理人
        if ("resoer_entry".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
                return;
            }
            Object[] pkIdArray = (Object[]) returnData.get("pkIds");
            // The handler field takes one id: the first picked id, or 0 when the returned array is
            // empty.
            Object resoerId = ArrayUtils.isEmpty(pkIdArray) ? Long.valueOf(0) : pkIdArray[0];
            int currentRow = getModel().getEntryCurrentRowIndex("examerentity");
            this.getView().getModel().setValue("resoer_entry", resoerId, currentRow);
        }
        if ("bos_resoer_entry".equals(actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            int currentRow = getModel().getEntryCurrentRowIndex("examerentity");
            // Only the first selected platform user becomes the handler.
            this.getView().getModel().setValue("bos_resoer_entry", primaryIds.get(0), currentRow);
        }
        if ("quickarrange".equals(actionId)) {
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // A missing or empty return means the quick-arrange form closed without values.
            if (map != null && map.size() > 0) {
                DynamicObjectCollection examerEntity = getModel().getEntryEntity("examerentity");
                AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
                model.beginInit();
                // Every grid row gets the same values from the quick-arrange map. The display
                // texts are copied from the map, not rebuilt through getJudgeName.
                for (int i = 0; i < examerEntity.size(); i++) {
                    getModel().setValue("reviewform_entry", map.get("reviewform_entry"), i);
                    getModel().setValue("reviewbegintime_entry", map.get("reviewbegintime_entry"), i);
                    getModel().setValue("reviewduration_entry", map.get("reviewduration_entry"), i);
                    getModel().setValue("reviewlocation_entry", map.get("reviewlocation_entry"), i);
                    getModel().setValue("group_entry", map.get("group_entry"), i);
                    getModel().setValue("bos_examer_entry", map.get("bos_examer_entry"), i);
                    getModel().setValue("bos_resoer_entry", map.get("bos_resoer_entry"), i);
                    getModel().setValue("examer_entry", map.get("examer_entry"), i);
                    getModel().setValue("resoer_entry", map.get("resoer_entry"), i);
                    getModel().setValue("all_examer_entry", map.get("all_examer_entry"), i);
                    getModel().setValue("all_resoer_entry", map.get("all_resoer_entry"), i);
                    getModel().setValue("judgeseval", map.get("judgeseval"), i);
                    getModel().setValue("resocontent", map.get("resocontent"), i);
                }
                model.endInit();
                this.getView().updateView("examerentity");
                // As in the picker path, the snapshot is taken before the refresh so the rebuild
                // keeps the quick-arrange values.
                cacheArrangeInfoEntry();
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 处理评委评审组个数是否超过最大个数
     *
     * @param examerNum 当前评委个数
     * @return
     */
    private boolean isExceedExamerMaxNum(int examerNum) {
        // Compares against examermaxnum from the form header. Example: with a maximum of 3,
        // picking 4 judges shows the tip and returns true, while picking 3 returns false.
        Integer examerMaxNum = getModel().getDataEntity().getInt("examermaxnum");
        if (examerNum > examerMaxNum) {
            this.getView().showTipNotification(ResManager.loadKDString("考核评委最大数量不能超过{0}个。", "ExamArrangeBatchFormPlugin_3", "tdc-caqm-formplugin", examerMaxNum));
            return true;
        }
        return false;
    }

    /**
     * 设置安排信息信息
     *
     * @param fields
     * @return 缓存中已存在的安排信息id
     */
    private Set<Long> setArrangeDetailEntry(String[] fields) {
        // Reconciles the grid with mulbasearrange using the previous snapshot. Rows are deleted by
        // their position in the snapshot, so this relies on the snapshot listing rows in current
        // grid order, as cacheArrangeInfoEntry writes them. Example: snapshot ids [5, 7, 9] and
        // mulbasearrange {5, 9, 12} delete row 1 and append one row for 12.
        String oldArrangeEntryBoStr = getPageCache().get("batchArrangeEntryBoCache");
        List<BatchArrangeEntryBo> oldArrangeBos = oldArrangeEntryBoStr == null ? new ArrayList<>() :
                (List<BatchArrangeEntryBo>) SerializationUtils.deSerializeFromBase64(oldArrangeEntryBoStr);
        Map<Long, List<BatchArrangeEntryBo>> oldArrangeBoMap = oldArrangeBos.stream().collect(Collectors.groupingBy(BatchArrangeEntryBo::getArrangeInfoId));
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(fields);
        DynamicObjectCollection mulbasearrange = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulbasearrange");
        //判断是否有删除的行
        Set<Long> currentIds = mulbasearrange.stream().map(v -> (v.getLong("fbasedataid_id"))).collect(Collectors.toSet());
        List<Long> oldIds = oldArrangeBos.stream().map(BatchArrangeEntryBo::getArrangeInfoId).collect(Collectors.toList());
        List<Integer> needDeleteRow = new ArrayList<>(8);
        //获取需要删除的行
        for (int i = 0; i < oldIds.size(); i++) {
            if (HRCollUtil.isNotEmpty(oldIds) && !currentIds.contains(oldIds.get(i))) {
                needDeleteRow.add(i);
            }
        }
        //处理需要删除的行
        if (HRCollUtil.isNotEmpty(needDeleteRow)) {
            int[] deleteRow = new int[needDeleteRow.size()];
            for (int i = 0; i < needDeleteRow.size(); i++) {
                deleteRow[i] = needDeleteRow.get(i);
            }
            // All deletions go through one call using snapshot indexes, and they happen before any
            // row is appended, so the indexes still point at the original rows.
            model.deleteEntryRows("examerentity", deleteRow);
        }
        //获取新增的行
        for (DynamicObject arrangeInfoDy : mulbasearrange) {
            Long arrangeInfoId = arrangeInfoDy.getLong("fbasedataid_id");
            // Ids already in the snapshot already have a row, so only ids new to the multi field
            // are appended.
            if (oldArrangeBoMap.get(arrangeInfoId) != null) {
                continue;
            }
            DynamicObject dynamicObject = arrangeInfoDy.getDynamicObject("fbasedataid");
            // The values come from the arrangement record held inside mulbasearrange, in
            // ARRANGEINFO_FIELDS order.
            vs.addRow(new Object[]{arrangeInfoId, dynamicObject.getLong("reviewform.id"), dynamicObject.getLong("cergroup.id"), dynamicObject.getDate("reviewbegintime"),
                    dynamicObject.getInt("reviewduration"), dynamicObject.getString("reviewlocation"), dynamicObject.getBoolean("judgeseval"), dynamicObject.getString("resocontent")});
        }
        model.batchCreateNewEntryRow("examerentity", vs);
        model.endInit();
        this.getView().updateView("examerentity");
        Set<Long> oldArrangeIdSet = oldArrangeBoMap.keySet();
        // The cached ids are returned so closedCallBack can tell which rows existed before. An
        // empty result is returned as a fresh HashSet.
        return HRCollUtil.isEmpty(oldArrangeIdSet) ? new HashSet<>() : oldArrangeIdSet;
    }

    // 先查缓存实体, 再查安排信息赋值评委字段 即可 ( 非关联字段通过安排信息带出)
    private void setArrangeDetailEntry() {
        // Rebuilds every grid row from the snapshot. Header values go through setDataForEntry with
        // ARRANGEINFO_FIELDS, then judges and handlers go through setJudgeInfo, which matches rows
        // by arrangement id. A null or empty cache string gives an empty list.
        String arrangeEntryBoStr = getPageCache().get("batchArrangeEntryBoCache");
        List<BatchArrangeEntryBo> arrangeBos = HRStringUtils.isEmpty(arrangeEntryBoStr) ?
                new ArrayList<>() :
                (List<BatchArrangeEntryBo>) SerializationUtils.deSerializeFromBase64(arrangeEntryBoStr);
        // 评委考核字段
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
            //是否评分
            map.put("judgeseval", arrangeinfo.getJudgesEval());
            //复核内容
            map.put("resocontent", arrangeinfo.getResoContent());


            judgeInfoMap.put("examer_entry", arrangeinfo.getExamerIds());
            judgeInfoMap.put("bos_examer_entry", arrangeinfo.getBosExamerIds());
            //申诉处理人
            judgeInfoMap.put("resoer_entry", arrangeinfo.getResoerId());
            //非员工端申诉处理人
            judgeInfoMap.put("bos_resoer_entry", arrangeinfo.getBosResoerId());
            judgeMap.put(arrangeinfo.getArrangeInfoId(), judgeInfoMap);
            mapList.add(map);
        }
        CommonUtils.setDataForEntry(this.getView(), "examerentity", ARRANGEINFO_FIELDS, mapList);
        setJudgeInfo(judgeMap);
    }

    /**
     * Follows up on successful operations: opening pickers, the submit confirmation, and closing
     * the form after submit.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // newentry opens the arrangement picker instead of adding a blank row.
        if ("newentry".equals(operateKey)) {
            BasedataEdit mulbasearrange = (BasedataEdit) this.getControl("mulbasearrange");
            mulbasearrange.click();
        }
        if ("batchsubmit_check".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            DynamicObjectCollection empCollection = getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
            if (HRCollUtil.isEmpty(empCollection)) {
                return;
            }
            // The confirmation names the person of the first row's arrangement. With more than one
            // row it uses the plural message with the row count; for example, three rows pass 3.
            String personName = empCollection.get(0).getDynamicObject("arrangeinfo_entry").getDynamicObject("person").getString("name");
            //拼接提示消息
            String confirmStr = empCollection.size() > 1 ?
                    ResManager.loadKDString("将要启动“{0}”等{1}人的考核，确认继续？", "ExamArrangeBatchFormPlugin_1", "tdc-caqm-formplugin", personName, empCollection.size()) : ResManager.loadKDString("将要启动“{0}”的考核，确认继续？", "ExamArrangePlugin_3", "tdc-caqm-formplugin", personName);
            // A Yes answer is handled in confirmCallBack, which runs batchsubmit_do.
            this.getView().showConfirm(confirmStr, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("batchsubmit_check"));
        }

        if ("batchsubmit_do".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Clears the grid's dirty state and sets a page cache marker before closing, so
            // beforeClosed can clear further flags. The parent is then notified and refreshed, and
            // sendFormAction pushes those parent actions to the client.
            FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), "examerentity");
            getView().getPageCache().put("batchsubmit_do", "batchsubmit_do");
            getView().close();
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("提交成功", "CerAppealBatchArrangeFormPlugin_2", "tdc-caqm-formplugin"));
            getView().getParentView().invokeOperation("refresh");
            getView().sendFormAction(getView().getParentView());
        }
        if ("addexamerbtn".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("examerentity");
            DynamicObject groupValue = (DynamicObject) getModel().getValue("group_entry", entryCurrentRowIndex);
            // Without a group the platform user picker opens; otherwise the group-member picker
            // opens. Both return through closedCallBack.
            if (HRObjectUtils.isEmpty(groupValue)) {
                BasedataEdit bos_examer_entry = (BasedataEdit) this.getControl("bos_examer_entry");
                bos_examer_entry.click();
            } else {
                BasedataEdit examer_entry = (BasedataEdit) this.getControl("examer_entry");
                examer_entry.click();
            }
        }
        if ("addresoerbtn".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("examerentity");
            DynamicObject groupValue = (DynamicObject) getModel().getValue("group_entry", entryCurrentRowIndex);
            if (HRObjectUtils.isEmpty(groupValue)) {
                BasedataEdit bos_resoer_entry = (BasedataEdit) this.getControl("bos_resoer_entry");
                bos_resoer_entry.click();
            } else {
                BasedataEdit resoer_entry = (BasedataEdit) this.getControl("resoer_entry");
                resoer_entry.click();
            }
        }
    }

    /**
     * Clears dirty flags on the listed fields before the form closes. After a successful submit,
     * the examer_entry and cergroup flags are cleared as well and the marker is reset.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if ("batchsubmit_do".equals(getView().getPageCache().get("batchsubmit_do"))) {
            FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"examer_entry", "cergroup"});
            getView().getPageCache().put("batchsubmit_do", "");
        }
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(),
                new String[]{"mulbasearrange", "examermaxnum", "uploadentity", "arrangeinfo_entry", "resoertxt", "cttresoer", "resoentry", "empresoer", "examertxt", "judgeseval", "resocontent", "examerentity"});
    }

    /**
     * Second step of submission: only a Yes on the batchsubmit_check dialog runs batchsubmit_do.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("batchsubmit_check".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getView().invokeOperation("batchsubmit_do");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (HRStringUtils.equals(key, "addarrangeinfo")) {//安排信息下的新增按钮
            // mulbasearrange and the snapshot are synced with the grid before the picker opens, so
            // closedCallBack and setArrangeDetailEntry compare against the grid's current rows.
            this.setMulArrangeValue();
            this.cacheArrangeInfoEntry();
            BasedataEdit mulbasearrange = (BasedataEdit) this.getControl("mulbasearrange");
            mulbasearrange.click();
        }
        if (HRStringUtils.equals(key, "delarrangeinfo")) {//安排信息下的删除按钮
            // Resyncs mulbasearrange and the snapshot with the grid when the delete button is
            // clicked.
            this.setMulArrangeValue();
            this.cacheArrangeInfoEntry();
        }
        if (HRStringUtils.equals(key, "uploadbtn")) {
            Toolbar bar = this.<Toolbar>getControl("advcontoolbarap2");
            bar.itemClick("realuploadbtn", "import_entrydata_hr");
        }
        if ("quickarrange".equals(key)) {
            Map<String, Object> map = new HashMap<>(1);
            // Opens caqm_quickarrange as a modal with the action id quickarrange; closedCallBack
            // copies its returned map into every row.
            FORM_SERVICE.commShowForm("caqm_quickarrange", map, this, OperationStatus.ADDNEW, ShowType.Modal, key, null, new FormShowParameter());
        }
    }

    // 缓存安排信息分录中的数据
    private void cacheArrangeInfoEntry() {
        // Snapshots each grid row, in row order, into a BatchArrangeEntryBo holding the header
        // values, the ids selected in both examiner fields, both handler ids and the arrangement
        // id. The list is then stored base64-serialized in the page cache. setArrangeDetailEntry
        // relies on this order to delete rows by index, and afterBindData restores the grid from
        // it.
        DynamicObjectCollection examerEntity = this.getModel().getEntryEntity("examerentity");
        List<BatchArrangeEntryBo> list = new ArrayList<>(examerEntity.size());
        examerEntity.stream().forEach(d -> {
            Long[] examerIds = d.getDynamicObjectCollection("examer_entry").stream().map(a -> (a.getLong("fbasedataid_id"))).toArray(Long[]::new);
            Long[] bosExamerIds = d.getDynamicObjectCollection("bos_examer_entry").stream().map(a -> (a.getLong("fbasedataid_id"))).toArray(Long[]::new);
            BatchArrangeEntryBo batchArrangeEntryBo = new BatchArrangeEntryBo(d.getLong("reviewform_entry.id"),
                    d.getDate("reviewbegintime_entry"), d.getInt("reviewduration_entry"), d.getString("reviewlocation_entry"),
                    d.getLong("group_entry.id"), examerIds, bosExamerIds, d.getLong("resoer_entry.id"),
                    d.getLong("bos_resoer_entry.id"), d.getLong("arrangeinfo_entry.id"), d.getBoolean("judgeseval"),
                    d.getString("resocontent"));
            list.add(batchArrangeEntryBo);
        });
        getView().getPageCache().put("batchArrangeEntryBoCache", SerializationUtils.serializeToBase64(list));
    }
}
