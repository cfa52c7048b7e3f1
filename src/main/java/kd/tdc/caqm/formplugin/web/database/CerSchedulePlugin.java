/*
 * Backs the edit form of a certification schedule and keeps three pairs of data in step: the
 * multi-select material picker with the material entry, the multi-select standard picker with the
 * standard entry, and the multi-select HR organization field with the admin-org entry.
 * registerListener makes this plugin the listener for every picker, grid, toolbar and label it
 * needs, and the handlers below tell events apart by control, field or item key. When the
 * schedule's status is started or stopped, beforeBindData locks the form and fills per-standard
 * apply counts and pass rates from the apply service. Standard rows keep their chosen levels
 * across re-selection because beforeF7Select saves them to the page cache under "cacheStandEntry"
 * and setStandEntry reads that snapshot back, so the two must run in that order.
 */
package kd.tdc.caqm.formplugin.web.database;

import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.MaterialApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerResultEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.domain.database.enums.ScheduleStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.bo.ScheduleStandBo;
import kd.tdc.caqm.common.constants.configuration.ScheduleConstants;

/**
 * @description：认证方案编辑页面
 */
public class CerSchedulePlugin extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener, HyperLinkClickListener, RowClickEventListener, ItemClickListener {

    /**
     * 物料服务
     **/
    private final MaterialApplicationService MATERIAL_SERVICE = ServiceFactory.getService(MaterialApplicationService.class);

    /**
     * 表单服务
     **/
    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);

    /**
     * 认证申请单服务
     **/
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);

    /**
     * Each control is cast to a fixed type, so each key must exist on the form with that control
     * type or opening the form fails here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three toolbars send their clicks to itemClick, which reacts to the item keys
        // addadminorgentry, newentry, standaddnew and standdeleteentry.
        addItemClickListeners("advcontoolbarap", "advcontoolbarapstand", "adminorgadvcontoolbarap");
        MulBasedataEdit adminOrgHREdit = (MulBasedataEdit) getControl("adminorghr");
        adminOrgHREdit.addAfterF7SelectListener(this);
        BasedataEdit cerMaterial = (BasedataEdit) this.getView().getControl("mulmaterial");
        cerMaterial.addAfterF7SelectListener(this);
        BasedataEdit mulStand = (BasedataEdit) this.getView().getControl("mulstand");
        // mulstand needs both hooks: before-select saves the current standard rows to the page
        // cache, and after-select rebuilds the entry from the selection plus that snapshot.
        mulStand.addBeforeF7SelectListener(this);
        mulStand.addAfterF7SelectListener(this);
        // The two level pickers only need the before-select hook, where their lists are narrowed
        // to the row's rank scheme and level range.
        BasedataEdit lowestRankEdit = (BasedataEdit) getControl("loweststandlevel");
        lowestRankEdit.addBeforeF7SelectListener(this);
        BasedataEdit highstRankEdit = (BasedataEdit) getControl("higheststandlevel");
        highstRankEdit.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        // Both grids share hyperLinkClick, which tells them apart by field name: attachname for
        // the material entry and standname for the standard entry.
        entryGrid.addHyperClickListener(this);
        EntryGrid standEntryGrid = (EntryGrid) this.getView().getControl("standentryentity");
        standEntryGrid.addHyperClickListener(this);
        // 认证申请单注册单击事件
        Label applylink = (Label) this.getView().getControl("applylink");
        applylink.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only the HAS_START and HAS_STOP codes lock the form and compute statistics; any other
        // status, null included, hides the statistics panel and both per-row columns instead.
        String scduStatus = this.getModel().getDataEntity().getString("scdustatus");
        // 认证方案状态为已启用或已停用的体系认证计划单，才可查看申请次数和通过率
        if (ScheduleStatusEnum.HAS_START.getCode().equals(scduStatus) || ScheduleStatusEnum.HAS_STOP.getCode().equals(scduStatus)) {
            this.getView().setStatus(OperationStatus.VIEW);
            // 统计各标准的申请次数和下标准总申请次数以及总通过率
            calcApplyNumAndPassRate();
            TextEdit number = this.getControl("number");
            // 附件面板是否可用跟随单据编号的可编辑状态
            this.getView().setEnable(number.checkEditFieldStatus(), "attachmentpanelap");
        } else {
            this.getView().setVisible(Boolean.FALSE, "calcflex", "applytimes", "passingrate");
        }

        // 复制时，认证有效起始年初始化为系统时间年份的开始
        Date date = CommonUtils.getFristDayOfCurrYear();
        // The null check comes before the cast, so a form opened without the iscopy parameter
        // skips the reset; a value that is not a Boolean would fail the cast.
        if (this.getView().getFormShowParameter().getCustomParam("iscopy") != null && (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy")) {
            this.getModel().setValue("ceryear", date);
        }
        // Clearing the changed flag last keeps the statistics and the copied ceryear written above
        // from leaving the form marked as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * 统计各标准的申请次数和总通过率方法
     */
    private void calcApplyNumAndPassRate() {
        // One service query returns every apply of this schedule for the listed standards; the
        // totals go to two labels and the per-standard figures go into the applytimes and
        // passingrate cells of each row.
        Long planId = this.getModel().getDataEntity().getLong("id");
        DynamicObjectCollection standEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("standentryentity");
        if (HRCollUtil.isEmpty(standEntryEntity)) {
            return;
        }
        // Every standard row is expected to have a stand set here, since its id is read without a
        // null check.
        List<Long> standIds = standEntryEntity.stream().map(d -> d.getDynamicObject("stand").getLong("id")).collect(Collectors.toList());
        DynamicObject[] dynamicObjects = APPLY_SERVICE.queryApplyByScheduleIdAndStandIds("id,cerstand,cerstatus,cerresult", planId, standIds);
        this.setText("totalapply", String.valueOf(dynamicObjects.length));
        // Example: 8 applies, 3 of them done and passed, set the totalapply label to "8" and the
        // totalpassrate label to "37.5"; the total label gets no percent sign, while the row
        // values below have "%" appended.
        float totalNum = dynamicObjects.length;
        float passNum = calcPassNum(Arrays.stream(dynamicObjects));
        this.setText("totalpassrate", calcPassRate(passNum, totalNum));
        // 根据下标准单据认证标准分组
        Map<Long, List<DynamicObject>> cerstandMap = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(d -> d.getDynamicObject("cerstand").getLong("id")));
        // The row index i is passed to setValue so each figure lands on the matching row of
        // standentryentity.
        for (int i = 0; i < standEntryEntity.size(); i++) {
            Long standId = standEntryEntity.get(i).getLong("stand.id");
            if (cerstandMap.get(standId) != null) {
                List<DynamicObject> standListObj = cerstandMap.get(standId);
                int standTotalNum = standListObj.size();
                this.getModel().setValue("applytimes", standTotalNum, i);
                float standPassNum = calcPassNum(standListObj.stream());
                this.getModel().setValue("passingrate", calcPassRate(standPassNum, standTotalNum) + "%", i);
            } else {
                this.getModel().setValue("applytimes", "0", i);
                this.getModel().setValue("passingrate", "0.0%", i);
            }
        }
    }

    /**
     * 计算当前标准列表通过的个数
     *
     * @param stream 申请单数据流
     * @return 认证完成且结果为通过的个数
     */
    private float calcPassNum(Stream<DynamicObject> stream) {
        // Both filters must hold: the status must be CER_DONE and the result CER_PASS, so a passed
        // result that is not yet done is not counted; the long count widens to float so
        // calcPassRate divides without integer truncation.
        return stream.filter(d -> CerStatusEnum.CER_DONE.getNumber().equals(d.getString("cerstatus"))).filter(d -> CerResultEnum.CER_PASS.getNumber().equals(d.getString("cerresult"))).count();
    }

    /**
     * 根据控件标识设置文本
     *
     * @param controlKey 控件标识
     * @param text       文本
     */
    private void setText(String controlKey, String text) {
        // The key must name a Label control, or the cast fails.
        Label label = (Label) this.getView().getControl(controlKey);
        label.setText(text);
    }

    /**
     * 计算通过率方法
     *
     * @param subNum   通过个数
     * @param totalNum 总个数
     */
    private String calcPassRate(float subNum, float totalNum) {
        // A zero or negative total returns "0" instead of dividing, so a standard with no applies
        // never shows NaN or Infinity.
        if (totalNum <= 0) {
            return "0";
        }
        // Example: 1 passed out of 3 gives 33.333…, which the "0.0" pattern formats as "33.3"
        // using DecimalFormat's default half-even rounding.
        float result = (subNum / totalNum) * 100;
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        return decimalFormat.format(result);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The page status is reset through the form service only after a save with this key
        // succeeds; a failed save leaves it as it was.
        if (("schsave".equals(afterDoOperationEventArgs.getOperateKey())) && (afterDoOperationEventArgs.getOperationResult().isSuccess())) {
            // 保存成功修改页面数据改变状态
            String formId = this.getView().getFormShowParameter().getFormId();
            FORM_SERVICE.setPageStatus(formId, this.getModel());
        }
        // 删除行政组织分录后同步HR组织多选字段
        if ("deleteadminorgentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Deleting admin-org rows prunes the adminorghr multi-select so it no longer lists the
            // removed organizations.
            updateAminorgHrByDeleteOp();
        }
    }


    /**
     * 超链接点击事件
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String key = hyperLinkClickEvent.getFieldName();
        if ("attachname".equals(key)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // The event's row index picks the row in entryentity; a row with no attachurl does
            // nothing.
            Object attachurl = entryEntity.get(hyperLinkClickEvent.getRowIndex()).get("attachurl");
            if (HRObjectUtils.isEmpty(attachurl)) {
                return;
            }
            String urlText = UrlService.getAttachmentFullUrl(attachurl.toString());
            // The full attachment URL gets fId and appId query parameters appended before the
            // browser download starts.
            this.getView().download(urlText + "&fId=caqm_cerplan" + "&appId=caqm");
        }
        if ("standname".equals(key)) {
            // 获取点击的标准主键Id
            int clickRow = hyperLinkClickEvent.getRowIndex();
            // The clicked row's stand id is passed as the custom parameter "standId" to the
            // caqm_cerstddetail form, which opens in edit status in a new main tab.
            DynamicObject entryRowObj = (DynamicObject) this.getModel().getDataEntity(true).getDynamicObjectCollection("standentryentity").get(clickRow);
            DynamicObject standObj = entryRowObj.getDynamicObject("stand");
            Long standId = standObj.getLong("id");
            Map<String, Object> customMap = new HashMap<>(1);
            customMap.put("standId", standId);
            FORM_SERVICE.commShowForm("caqm_cerstddetail", customMap, this, OperationStatus.EDIT, ShowType.MainNewTabPage, null, null, new FormShowParameter());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 设置这些字段不脏
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), "mulstand", "mulmaterial", "subentryentity", "adminorgentry");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 点击新增行政组织时，打开HR组织多选控件
        String itemKey = evt.getItemKey();
        // Adding an admin org does not add a row directly; it opens the HR organization picker,
        // and afterF7Select then creates the rows through updateEntry.
        if (HRStringUtils.equals(itemKey, "addadminorgentry")) {
            MulBasedataEdit adminOrgHREdit = (MulBasedataEdit) getControl("adminorghr");
            adminOrgHREdit.click();
        }

        // 点击新增时，更新多选物料控件的值
        if ("newentry".equals(evt.getItemKey())) {
            // Before the picker opens, mulmaterial is filled with the materials already in
            // entryentity so they appear preselected; afterF7Select then rebuilds the rows from
            // the whole selection.
            updateMulBaseEditByEntryEntity("entryentity", "materialid.boid", "mulmaterial");
            BasedataEdit cerMaterial = (BasedataEdit) this.getView().getControl("mulmaterial");
            cerMaterial.click();
        }
        if ("standaddnew".equals(evt.getItemKey())) {
            // 点击新增时，更新多选标准控件的值
            updateMulBaseEditByEntryEntity("standentryentity", "stand.boid", "mulstand");
            BasedataEdit standEdit = (BasedataEdit) this.getView().getControl("mulstand");
            standEdit.click();
        }
        if ("standdeleteentry".equals(evt.getItemKey())) {
            // 点击删除标准时，更新多选标准控件的值
            updateMulBaseEditByEntryEntity("standentryentity", "stand.boid", "mulstand");
        }
    }

    /**
     * 按钮点击事件处理
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("applylink".equals(control.getKey())) {
            // The schedule id is passed as a string under "planId", with "source" set to
            // "applylink", to the caqm_cerapplybill list opened in a new main tab.
            String planId = this.getModel().getDataEntity().getString("id");
            Map<String, Object> customMap = new HashMap<>();
            customMap.put("planId", planId);
            customMap.put("source", "applylink");
            FORM_SERVICE.commShowList("caqm_cerapplybill", customMap, this, ShowType.MainNewTabPage);
        }
    }

    /**
     * F7列表控件数据过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        // 最低等级和最高等级字段添加只能选择标准对应车等级范围内的等级的过滤
        if ("loweststandlevel".equals(name) || "higheststandlevel".equals(name)) {
            List<QFilter> qFilters = new ArrayList<>(4);
            // The focused row of standentryentity is the one being edited, and its stand's rank
            // scheme decides which levels the picker lists.
            Integer currentRow = this.getModel().getEntryCurrentRowIndex("standentryentity");
            DynamicObject entryRowObj = (DynamicObject) this.getModel().getDataEntity(true).getDynamicObjectCollection("standentryentity").get(currentRow);
            // 当前标准
            DynamicObject standObj = entryRowObj.getDynamicObject("stand");
            // 标准关联等级分级方案
            DynamicObject rankScheme = null;
            if (standObj != null) {
                rankScheme = standObj.getDynamicObject("rankscheme");
            }
            if (rankScheme == null) {
                // With no stand or no rank scheme on the row, the list is filtered on baseid equal
                // to 0.
                qFilters.add(new QFilter("baseid", "=", 0L));
            } else {
                qFilters.add(new QFilter("baseid", "=", rankScheme.getLong("id")));
            }
            // 最低等级不高于已选最高等级
            if ("loweststandlevel".equals(name)) {
                DynamicObject higheststandlevelObj = entryRowObj.getDynamicObject("higheststandlevel");
                // The upper bound starts at Integer.MIN_VALUE and stays there only when the row
                // has no highest level and the standard has no rank scheme.
                int highRankIdex = Integer.MIN_VALUE;
                if (higheststandlevelObj != null) {
                    highRankIdex = higheststandlevelObj.getInt("rankindex");
                } else if (rankScheme != null) {
                    // 获取标准对应的高车等级的排序号
                    highRankIdex = getRankIndex(currentRow, standObj, "highstrankcombo.id", "higheststanbasedata");
                }
                // Example: highest level chosen with rankindex 5 and the standard's lowest rank at
                // index 2 gives a lowest-level list of rankindex 2 through 5, in ascending order.
                qFilters.add(new QFilter("rankindex", "<=", highRankIdex));
                if (rankScheme != null) {
                    // 获取标准对应的低车等级的排序号
                    qFilters.add(new QFilter("rankindex", ">=", getRankIndex(currentRow, standObj, "lowestrankcombo.id", "loweststandbasedata")));
                }
            }
            // 最高等级不低于已选最低等级
            if ("higheststandlevel".equals(name)) {
                DynamicObject loweststandlevelObj = entryRowObj.getDynamicObject("loweststandlevel");
                // This mirrors the branch above: the lower bound starts at Integer.MAX_VALUE and
                // is replaced by the chosen lowest level or the standard's lowest rank.
                int lowRankIdex = Integer.MAX_VALUE;
                if (loweststandlevelObj != null) {
                    lowRankIdex = loweststandlevelObj.getInt("rankindex");
                } else if (rankScheme != null) {
                    // 获取标准对应的低车等级的排序号
                    lowRankIdex = getRankIndex(currentRow, standObj, "lowestrankcombo.id", "loweststandbasedata");
                }
                qFilters.add(new QFilter("rankindex", ">=", lowRankIdex));
                if (rankScheme != null) {
                    // 获取标准对应的高车等级的排序号
                    qFilters.add(new QFilter("rankindex", "<=", getRankIndex(currentRow, standObj, "highstrankcombo.id", "higheststanbasedata")));
                }
            }
            // 排序规则：按照车等级排序号正序
            listFilterParameter.setOrderBy("rankindex asc");
            // The filters are added to the list's existing QFilters rather than replacing them.
            listFilterParameter.getQFilters().addAll(qFilters);
        }
        if ("mulstand".equals(name)) {
            // 将当前标准分录信息暂存至页面缓存中，用以在多选标准选择后回填标准分录信息
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("standentryentity");
            if (HRCollUtil.isEmpty(entryEntity)) {
                // With no rows, any old snapshot is removed so setStandEntry starts from an empty
                // list.
                getPageCache().remove("cacheStandEntry");
                return;
            }
            List<ScheduleStandBo> list = new ArrayList<>(entryEntity.size());
            for (DynamicObject dynamicObject : entryEntity) {
                // Each BO stores row id, stand id, lowest level id and highest level id, in the
                // order setStandEntry later writes them into a row.
                ScheduleStandBo bo = new ScheduleStandBo(dynamicObject.getLong("id"), dynamicObject.getLong("stand.id"), dynamicObject.getLong("loweststandlevel.id"), dynamicObject.getLong("higheststandlevel.id"));
                list.add(bo);
            }
            // This snapshots each row's id, stand and chosen levels before the multi-select opens.
            // setStandEntry rebuilds the entry from this snapshot, so kept stands retain their
            // levels. Any earlier snapshot is cleared when the entry is empty.
            getPageCache().put("cacheStandEntry", SerializationUtils.serializeToBase64(list));
        }
    }

    /**
     * 获取标准对应车等级的排序号
     *
     * @param currentRow  当前行索引
     * @param standObj    当前标准
     * @param idFlag      标准上车等级id标识
     * @param controlName 分录中车等级字段名称
     * @return 标准对应车等级的排序号
     */
    private int getRankIndex(Integer currentRow, DynamicObject standObj, String idFlag, String controlName) {
        // The standard holds only the rank id under idFlag; writing it into the row field lets the
        // model resolve it into a rank object whose rankindex can be read. The id must resolve, or
        // the read-back value is null and getInt fails.
        long highRankId = standObj.getLong(idFlag);
        this.getModel().setValue(controlName, highRankId, currentRow);
        DynamicObject rankObj = (DynamicObject) this.getModel().getValue(controlName, currentRow);
        return rankObj.getInt("rankindex");
    }

    /**
     * F7选择后回填分录数据
     *
     * @param afterF7SelectEvent
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        if (afterF7SelectEvent.getSource() instanceof BasedataEdit) {
            BasedataEdit source = (BasedataEdit) afterF7SelectEvent.getSource();
            if ("mulmaterial".equals(source.getKey())) {
                ListSelectedRowCollection rowCollection = afterF7SelectEvent.getListSelectedRowCollection();
                // Each selected row's primary key is cast to Long.
                List<Long> materialPkList = rowCollection.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
                List<Map<String, Object>> mapList = selectMaterialsData(materialPkList);
                // 将查询出来的数据赋值给申请物料实体
                CommonUtils.setDataForEntry(this.getView(), "entryentity", ScheduleConstants.ENTRY_FIELDS, mapList);
            }

            if ("mulstand".equals(source.getKey())) {
                // 多选标准选择后填充标准实体行数据
                // 获取标准信息
                ListSelectedRowCollection rowCollection = afterF7SelectEvent.getListSelectedRowCollection();
                List<Long> standPkList = rowCollection.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
                // selectStandData uses standPkList only to check for an empty selection; the
                // standards themselves are read from the mulstand field on the model.
                List<ScheduleStandBo> list = selectStandData(standPkList);
                // 将查询出来的数据赋值给标准实体
                setStandEntry(ScheduleConstants.STAND_ENTRY_FIELDS, list);
            }
        }
        // This part runs for every F7 source, whether or not it is a BasedataEdit; adminorghr is a
        // MulBasedataEdit and is matched here by key.
        Control source = (Control) afterF7SelectEvent.getSource();
        String key = source.getKey();
        // HR组织选择后同步行政组织分录
        if ("adminorghr".equals(key)) {
            updateEntry("adminorgentry", "adminorgvid", "adminorghr");
        }
    }

    /**
     * 将查询出来的数据赋值给标准实体
     *
     * @param fields 行标准实体字段数组
     * @param list   带有标准信息的数据
     */
    private void setStandEntry(String[] fields, List<ScheduleStandBo> list) {
        // 获取缓存中体系计划已选择的标准实体信息
        String standEntryStr = getPageCache().get("cacheStandEntry");
        // Without a cached snapshot, every selected standard becomes a new row with empty levels.
        List<ScheduleStandBo> standBo = standEntryStr == null ? new ArrayList<>() : (List<ScheduleStandBo>) SerializationUtils.deSerializeFromBase64(standEntryStr);
        // Snapshot rows are grouped by stand id; if a stand appeared more than once, only its
        // first snapshot row is reused.
        Map<Long, List<ScheduleStandBo>> boMap = standBo.stream().collect(Collectors.groupingBy(ScheduleStandBo::getStandId));
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        // 将标准实体数据清空
        model.deleteEntryData("standentryentity");
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(fields);
        // Example: snapshot [(row 11, stand A, low 1, high 4)] and selection A, B produce rows
        // (11, A, 1, 4) and (null, B, null, null).
        for (ScheduleStandBo bo : list) {
            if (boMap.get(bo.getStandId()) != null) {
                bo = boMap.get(bo.getStandId()).get(0);
                vs.addRow(new Object[]{bo.getId(), bo.getStandId(), bo.getLoweststandlevelId(), bo.getHigheststandlevelId()});
            } else {
                vs.addRow(new Object[]{null, bo.getStandId(), null, null});
            }

        }
        // The rows are created inside beginInit and endInit, and updateView then redraws the grid.
        model.batchCreateNewEntryRow("standentryentity", vs);
        model.endInit();
        this.getView().updateView("standentryentity");
    }

    /**
     * 根据传进来的材料id字段，获取材料信息
     *
     * @param materialIds 材料id
     * @return 材料信息
     */
    private List<Map<String, Object>> selectMaterialsData(List<Long> materialIds) {
        if (materialIds == null || materialIds.size() < 1) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> list = new ArrayList<>(16);
        // 查出所选材料信息
        DynamicObject[] materialInfos = MATERIAL_SERVICE.queryDatasByFilter("id,name,ismustupload,sourcevid,description,materialattach", materialIds);
        if (Objects.isNull(materialInfos) || materialInfos.length == 0) {
            return list;
        }

        for (DynamicObject materialInfo : materialInfos) {
            Map<String, Object> map = new HashMap<>();
            map.put("materialid", materialInfo.get("sourcevid"));
            map.put("materialname", materialInfo.get("name"));
            map.put("materialdesc", materialInfo.get("description"));
            map.put("ismustupload", materialInfo.get("ismustupload"));
            DynamicObjectCollection attachment = materialInfo.getDynamicObjectCollection("materialattach");
            if (attachment.size() > 0 && attachment.get(0).getDynamicObject("fbasedataid") != null) {
                map.put("attachname", attachment.get(0).getDynamicObject("fbasedataid").get("name"));
                map.put("attachurl", attachment.get(0).getDynamicObject("fbasedataid").get("url"));
            }
            list.add(map);
        }
        return list;
    }

    /**
     * 根据多选标准控件的值，获取标准信息
     *
     * @param standIds 选中的标准id
     * @return 带有标准信息的bo数据
     */
    private List<ScheduleStandBo> selectStandData(List<Long> standIds) {
        if (standIds == null || standIds.size() < 1) {
            return Collections.emptyList();
        }
        List<ScheduleStandBo> list = new ArrayList<>(16);
        // 取出多选标准控件中的所有标准数据
        DynamicObjectCollection standDynaObjs = this.getModel().getDataEntity().getDynamicObjectCollection("mulstand");
        if (HRCollUtil.isEmpty(standDynaObjs)) {
            return list;
        }
        for (DynamicObject standObj : standDynaObjs) {
            // 先获取关联的标准实体，再从标准实体里面获取标准的sourcevid
            DynamicObject realStandObj = standObj.getDynamicObject("fbasedataid");
            // The stand id placed in each BO is the sourcevid of the linked base data, and the
            // other three BO fields stay null for setStandEntry to fill from the snapshot.
            list.add(new ScheduleStandBo(null, realStandObj.getLong("sourcevid"), null, null));
        }
        return list;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();
        if (HRStringUtils.equals(changeName, "cerstartdate") || HRStringUtils.equals(changeName, "cerenddate")) {
            Date startDate = getModel().getDataEntity().getDate("cerstartdate");
            Date endDate = getModel().getDataEntity().getDate("cerenddate");
            if (startDate == null || endDate == null) {
                return;
            }
            // When the end date falls before the start date, both are cleared; the two setValue
            // calls fire this handler again, but it then returns early on the null dates.
            if (HRDateTimeUtils.dayBefore(endDate, startDate)) {
                getModel().setValue("cerstartdate", null);
                getModel().setValue("cerenddate", null);
            }
        }
        if ("adminorghr".equals(changeName)) {
        }
    }

    /**
     * 分录赋值基础资料后更新一下多选F7控件的字段
     *
     * @param entryEntityName 体系计划信息实体
     * @param idFlag          获取对应entry实体中的id标识
     * @param mulBaseEidtName 体系计划多选基础资料控件名称
     */
    private void updateMulBaseEditByEntryEntity(String entryEntityName, String idFlag, String mulBaseEidtName) {
        DynamicObjectCollection matchItemEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryEntityName);
        // Rows whose idFlag value reads 0 are skipped. Example: boids 101, 0 and 205 set the
        // picker to [101, 205], and no nonzero ids clear it with null.
        List<Long> list = matchItemEntry.stream().filter(item -> item.getLong(idFlag) != 0L).map(item -> item.getLong(idFlag)).collect(Collectors.toList());
        if (list.size() > 0) {
            getModel().setValue(mulBaseEidtName, list.toArray(new Object[list.size()]));
        } else {
            getModel().setValue(mulBaseEidtName, null);
        }
    }

    /**
     * 根据HR组织多选字段同步行政组织分录行
     *
     * @param entry        行政组织分录实体
     * @param field        行政组织字段
     * @param selectF7Name HR组织F7实体
     */
    private void updateEntry(String entry, String field, String selectF7Name) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rebuilds the admin-org entry from the orgs selected in the HR organization multi-select,
        // adding and removing rows as needed.
        DynamicObjectCollection entityEntity = model.getEntityEntity(entry);
        // HR组织F7实体
        DynamicObjectCollection adminOrgEntryDyCol = getModel().getDataEntity().getDynamicObjectCollection(selectF7Name);
        List<Long> orgIdList = Lists.newArrayListWithCapacity(adminOrgEntryDyCol.size());
        // HR组织F7实体的行政组织id
        for (DynamicObject adminOrgEntryDy : adminOrgEntryDyCol) {
            DynamicObject dynamicObject = adminOrgEntryDy.getDynamicObject("fbasedataid");
            orgIdList.add(dynamicObject.getLong("id"));
        }
        // 分录为空时，按HR组织批量新增行
        if (CollectionUtils.isEmpty(entityEntity)) {
            // With the entry empty, it is cleared and one row is created per selected org, then
            // each org is set by index inside init mode.
            model.deleteEntryData(entry);
            // hr组织有数据时批量新增行
            int newEntryRowCount = adminOrgEntryDyCol.size();
            if (newEntryRowCount > 0) {
                model.batchCreateNewEntryRow(entry, newEntryRowCount);
                model.beginInit();
                // 逐行给新增行的行政组织字段赋值
                for (int i = 0; i < adminOrgEntryDyCol.size(); i++) {
                    DynamicObject atsField = adminOrgEntryDyCol.get(i);
                    DynamicObject adminOrg = atsField.getDynamicObject("fbasedataid");
                    model.setValue(field, adminOrg, i);
                }
                model.endInit();
                this.getView().updateView(entry);
                // The changed flag is raised by hand for the rows created in init mode.
                this.getModel().setDataChanged(Boolean.TRUE);
            }
        } else {
            // 表格存在数据，那么与orgIdList集合对比，不同时删除表格实体行
            Iterator<DynamicObject> iterator = entityEntity.iterator();
            while (iterator.hasNext()) {
                DynamicObject entryDyn = iterator.next();
                DynamicObject entryOrg = entryDyn.getDynamicObject(field);
                if ((null != entryOrg) && !orgIdList.contains(entryOrg.getLong("id"))) {
                    iterator.remove();
                }
            }
            // 对比hr组织实体与表格的行政组织字段，不存在，新增一行
            List<Long> newOrgIdList = new ArrayList<>(8);
            Set<Long> entryOrgIdSet = new HashSet<>(8);
            // The reverse loop removes rows with no org by index without shifting rows not yet
            // visited, and collects the org ids left.
            for (int i = entityEntity.size() - 1; i >= 0; i--) {
                if (entityEntity.get(i).get(field) == null) {
                    entityEntity.remove(i);
                } else {
                    entryOrgIdSet.add(entityEntity.get(i).getDynamicObject(field).getLong("id"));
                }
            }
            for (int i = 0; i < adminOrgEntryDyCol.size(); i++) {
                DynamicObject atsField = adminOrgEntryDyCol.get(i);
                DynamicObject adminOrg = atsField.getDynamicObject("fbasedataid");
                Long adminOrgId = adminOrg.getLong("id");
                // Orgs already present in the entry are skipped, so a re-selection never
                // duplicates a row.
                if (!entryOrgIdSet.contains(adminOrgId)) {
                    newOrgIdList.add(adminOrgId);
                }
            }
            TableValueSetter setter = new TableValueSetter();
            setter.addField(field);
            if (HRCollUtil.isNotEmpty(newOrgIdList)) {
                model.beginInit();
                // After the loop above, every remaining row has an org, so initSize equals the row
                // count and i - initSize walks newOrgIdList from 0. Example: 2 rows kept and 3 new
                // ids give i from 2 to 4, reading ids 0 to 2.
                int initSize = Integer.parseInt(String.valueOf(entityEntity.stream().filter(row -> row.get(field) != null).count()));
                int endSize = initSize + newOrgIdList.size();
                for (int i = initSize; i < endSize; i++) {
                    setter.addRow(new Object[]{newOrgIdList.get(i - initSize)});
                }
                model.batchCreateNewEntryRow(entry, setter);
                model.endInit();
            }
            // 更新缓存
            this.getModel().updateEntryCache(entityEntity);
            this.getView().updateView(entityEntity.getDynamicObjectType().getName());
        }
    }

    /**
     * 删除行政组织分录后同步HR组织多选字段
     */
    private void updateAminorgHrByDeleteOp() {
        // 先获取行政组织分录数据
        DynamicObjectCollection entityEntity = this.getModel().getEntryEntity("adminorgentry");
        // Works in one direction only: it collects the org ids still in adminorgentry, then
        // removes from adminorghr each selected org missing from that set; selections with no base
        // data are kept, and nothing is added.
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject entry : entityEntity) {
            DynamicObject adminOrg = entry.getDynamicObject("adminorgvid");
            if (null != adminOrg) {
                orgIds.add(entry.getDynamicObject("adminorgvid").getLong("id"));
            }
        }
        DynamicObjectCollection adminOrgEntryDyCol = getModel().getDataEntity().getDynamicObjectCollection("adminorghr");
        Iterator<DynamicObject> iterator = adminOrgEntryDyCol.iterator();
        while (iterator.hasNext()) {
            DynamicObject adminOrgEntryDy = iterator.next();
            DynamicObject adminOrg = adminOrgEntryDy.getDynamicObject("fbasedataid");
            if ((null!= adminOrg) && (!orgIds.contains(adminOrg.getLong("id")))) {
                iterator.remove();
            }
        }
    }
}
