/*
 * Drives the certificate examination form, where a reviewer records a pass or fail result for one
 * certificate application. When the bill loads, it reads the linked application bill through
 * `cerapply.id` and fills these parts of the form: the header and person cards, the
 * self-assessment entry, the certificate material entry or attachment panel, and the ability items
 * the examiner must rate. When data is bound, it sets visibility and editability from the examine
 * status, the bill status and the chosen result, and it feeds grouped ability items from the page
 * cache to a custom control. That control sends events back: it opens item details, downloads
 * self-assessment files and writes the reviewer's option onto `examentry` rows. The page cache
 * holds the self-assessment rows and the material list between requests. After save or submit,
 * `recovery` refills the entries from that cache, and a successful submit may call `trigerReso`
 * once no examine bill is still pending.
 */
package kd.tdc.caqm.formplugin.web.examine;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.attach.IAttachmentEdit;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.appeal.AssessFormFromService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Extends the HR base edit plugin and also listens for hyperlink clicks, which it uses to download
 * material templates from the `entryentity` grid.
 */
public class CerExaminePlugin extends HRDataBaseEdit implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(CerExaminePlugin.class);
    /**
     * Each service is fetched from ServiceFactory when the plugin instance is created; these are
     * instance fields even though most have constant-style names.
     */
    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);
    private final EmpSelfApplicationService EMPSELF_SERVICE = ServiceFactory.getService(EmpSelfApplicationService.class);
    private final QualificationApplicationService QUALSTAND_SERVICE = ServiceFactory.getService(QualificationApplicationService.class);
    private final ExamineApplicationService EXAMINE_SERVICE = ServiceFactory.getService(ExamineApplicationService.class);
    private final ResoApplicationService RESO_SERVICE = ServiceFactory.getService(ResoApplicationService.class);
    /**
     * Used by the custom control flow: `showExamineItems` asks it for field lists and
     * `changeCurrentValue` asks it to convert a chosen value.
     */
    private final ExamResoCommApplicationService examResoService = ServiceFactory.getService(ExamResoCommApplicationService.class);
    private final ArrangeApplicationService ARRANGE_SERVICE = ServiceFactory.getService(ArrangeApplicationService.class);

    /**
     * 证书标准结果分录的字段
     */
    private final static String[] CERSCHEME_FIELD = new String[]{"cermaterial", "materialdesc", "materialid",
            "templatename", "ismustupload", "templateurl", "attachname", "attachurl", "submitmsg"};
    /**
     * 自评结果缓存
     */
    private final static String CACHE_SELF = "cacheself";
    /**
     * Page cache key for a Base64-serialized list that holds either certificate material entry
     * rows or attachment-panel maps; `CACHE_ISMATEPANEL` tells `recovery` which of the two it
     * holds.
     */
    private final static String CACHE_MATERIAL = "material";
    /**
     * Page cache key whose value is "0" when `CACHE_MATERIAL` holds entry rows (written by
     * `initCerMaterial`) and "1" when it holds attachments (written by `bindAttachMent`).
     */
    private final static String CACHE_ISMATEPANEL = "ismaterial";
    /**
     * Used both as the attachment panel's control key and as the attachment key passed to
     * `AttachmentServiceHelper.getAttachments`.
     */
    private final static String MATERIALPANEL = "attachmentpanel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid may be absent from the layout, so the hyperlink listener is only added when the
        // control exists; `hyperLinkClick` relies on this registration.
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        // Registers the toolbar so that `itemClick` receives the `viewstandard` item.
        addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The cast assumes the form was opened with a BillShowParameter.
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        // A caller can pass the record to open in the custom parameter `formPkId`; when that
        // parameter is present, it replaces the page's primary key before the data loads.
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String examineStatus = this.getModel().getDataEntity().getString("examinestatus");
        // Terminated and completed examinations become read-only: the form switches to view
        // status, the edit and submit bar items are hidden, and the result fields and both entries
        // are disabled.
        if (ExamineStatusEnum.EXAMINE_TERMINATE.getNumber().equals(examineStatus)
                || ExamineStatusEnum.EXAMINE_DONE.getNumber().equals(examineStatus)) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, "bar_edit", "bar_submit");
            this.getView().setVisible(Boolean.FALSE, "bar_edit", "baritemap");
            this.getView().setEnable(Boolean.FALSE, "examineresult", "examineopinion",
                    "entryentity", "examentry");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 评审事项
        showExamineItems();
        flexShowAndHide();
        buttonShowAndHide();
        // Without a certificate plan value, its label would show empty, so the label is hidden.
        if (this.getModel().getValue("cerplan") == null) {
            this.getView().setVisible(Boolean.FALSE, "labelcerplan");
        }
        // 判断自评结果上面那一块是否需要显示
        if (HRStringUtils.isNotEmpty(this.getPageCache().get("dataSelf"))) {
            // The `dataSelf` cache holds a JSON list. When the key is absent or the list is empty,
            // the self-assessment view block is hidden.
            List<Map<String, Object>> dataList = SerializationUtils
                    .fromJsonString(this.getPageCache().get("dataSelf"), List.class);
            //若数据为空则不显示自评列表
            if (CollectionUtils.isEmpty(dataList)) {
                this.getView().setVisible(Boolean.FALSE, "selfviewflex");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "selfviewflex");
        }
        // 根据评审状态显示隐藏字段
        String examineStatus = this.getModel().getDataEntity().getString("examinestatus");
        // 评审完成，隐藏提交人、中止人，显示评审人、完成日期
        if (ExamineStatusEnum.EXAMINE_DONE.getNumber().equals(examineStatus)) {
            this.getView().setVisible(Boolean.FALSE, "submitter", "basedatapropfield4",
                    "terminatelabel", "basedatapropfield5");
            this.getView().setVisible(Boolean.TRUE, "examer", "enddate");
            // 待评审（评审中），隐藏（评审人、完成日期、中止人）
        } else if (ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineStatus)) {
            this.getView().setVisible(Boolean.FALSE, "examer", "enddate",
                    "terminatelabel", "basedatapropfield5");
        }
    }

    /**
     * 根据评审结果隐藏显示通过和不通过按钮
     */
    private void buttonShowAndHide() {
        // 根据评审结果是否为空确定按钮的显示隐藏
        String res = this.getModel().getDataEntity().getString("examineresult");
        // The buttons come in pairs, and the "1" variants appear to be the selected look. With no
        // result, both unselected buttons show. With "10", `passres1` and `failres` show. Any
        // other non-empty value, such as "20", shows `passres` and `failres1`. The mapping matches
        // the one `clickResButton` applies in `afterDoOperation`.
        if (HRStringUtils.isEmpty(res)) {
            this.getView().setVisible(Boolean.TRUE, "passres", "failres");
            this.getView().setVisible(Boolean.FALSE, "passres1", "failres1");
        }
        // 否则，所选即为经过最后一次评审确认的
        else {
            if (HRStringUtils.equals(res, "10")) {
                this.getView().setVisible(Boolean.TRUE, "passres1", "failres");
                this.getView().setVisible(Boolean.FALSE, "passres", "failres1");
            } else {
                this.getView().setVisible(Boolean.TRUE, "passres", "failres1");
                this.getView().setVisible(Boolean.FALSE, "passres1", "failres");
            }
        }
    }

    /**
     * 窗体关闭事件
     * <p>
     * 去除属性未保存内容更新通知
     *
     * @param e 对象
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The properties are marked after the base close handling, using the same `FORM_SERVICE`
        // call that `recovery` uses for the material fields.
        super.beforeClosed(e);
        // 去除属性未保存内容更新通知
        setPropertyNotShowChangeNotify();
    }

    /**
     * 关闭前，去除属性未保存内容更新通知
     */
    private void setPropertyNotShowChangeNotify() {
        // Lists fields this plugin fills itself from the application bill, cache or labels, so
        // that those values are not treated as the user's unsaved edits. A new field written the
        // same way would need adding here. The capacity of 32 leaves room above the 22 keys added.
        List<String> propertyNameList = new ArrayList<>(32);
        // 职业能力自评分录
        propertyNameList.add("abilityitem");
        propertyNameList.add("selfassentry");
        propertyNameList.add("ratingresult");
        propertyNameList.add("empgoallevel");
        propertyNameList.add("selfsummary");
        // 能力项分录
        propertyNameList.add("examabilityitem");
        propertyNameList.add("goallevel");
        // 证书材料分录
        propertyNameList.add("cermaterial");
        propertyNameList.add("materialdesc");
        propertyNameList.add("materialid");
        propertyNameList.add("templatename");
        propertyNameList.add("ismustupload");
        propertyNameList.add("templateurl");
        propertyNameList.add("attachname");
        propertyNameList.add("attachurl");
        // 分录
        propertyNameList.add("entryentity");
        propertyNameList.add("examentry");
        propertyNameList.add("visiblecontrol");
        propertyNameList.add("examopinionpass");
        propertyNameList.add("examopinionfail");
        // 提交人
        propertyNameList.add("submitter");
        // 评审人
        propertyNameList.add("examer");
        // 中止人
        propertyNameList.add("terminatelabel");
        // 完成日期
        propertyNameList.add("enddate");
        // The list is converted to an array because `setPropertyNotDataChanged` takes the property
        // keys as an array.
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), propertyNameList.toArray(new String[0]));
    }

    /**
     * 初始化证书材料分录
     */
    private void initCerMaterial(DynamicObject applyBill) {
        // 证书材料分录
        this.getView().setVisible(Boolean.FALSE, "entryentity");
        // The material entry is hidden first and is shown only when the application has material
        // rows, so an application without materials shows just the attachment panel.
        List<Map<String, Object>> list = APPLY_SERVICE.selectApplyAttachData(applyBill.getLong("id"));
        if (!CollectionUtils.isEmpty(list)) {
            // 初始化赋值
            this.getView().setVisible(Boolean.TRUE, "entryentity");
            APPLY_SERVICE.setDataForEntry(this.getView(), "entryentity", CERSCHEME_FIELD, list);
            // Caching the rows with flag "0" lets `recovery` refill the entry after save or
            // submit. `bindAttachMent`, which runs next, overwrites both keys if the application
            // has attachments.
            this.getPageCache().put(CACHE_MATERIAL, SerializationUtils.serializeToBase64(list));
            this.getPageCache().put(CACHE_ISMATEPANEL, "0");
        }
        // 显示附件面板
        this.getView().setVisible(Boolean.TRUE, MATERIALPANEL);
        //将附件数据给附件控件赋值
        bindAttachMent();
    }

    /**
     * 将附件数据给附件控件赋值
     */
    private void bindAttachMent() {
        // Attachments are read from the application form `caqm_cerapplybill` under the application
        // id, not from this examination bill, so the panel shows what the applicant uploaded.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerapplybill",
                this.getModel().getDataEntity().get("cerapply.id"), MATERIALPANEL);
        // The check calls `size` directly, so it expects a list, possibly empty, rather than null.
        if (attachments.size() != 0) {
            // 将附件分录赋值给附件面板
            AttachmentPanel attachmentPanel = this.getView().getControl(MATERIALPANEL);
            attachmentPanel.bindData(attachments);
            // With no attachments the cache keeps the entry rows written by initCerMaterial, and
            // recovery then refills the material entry from them.
            this.getPageCache().put(CACHE_MATERIAL, SerializationUtils.serializeToBase64(attachments));
            // The flag "1" makes recovery rebind the attachment panel rather than the material entry.
            this.getPageCache().put(CACHE_ISMATEPANEL, "1");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Clicking `viewstandard` rebinds the panel from the application's current attachments and
        // refreshes the cached copy.
        if ("viewstandard".equals(evt.getItemKey())) {
            bindAttachMent();
        }
    }

    /**
     * 基本信息显示
     *
     * @param applyBill 证书等级申请单
     */
    private void showHeadInfo(DynamicObject applyBill) {
        // The header card is built for the `caqm_cerexamine` form in `billinfopaneledit`, and the
        // person card from the application bill in `personinfocardedit`.
        FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_headbillinfo",
                "caqm_cerexamine", "billinfopaneledit");
        FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", applyBill,
                "personinfocardedit");
    }

    /**
     * 保存或提交后恢复自评结果和证书材料
     */
    private void recovery() {
        // 先处理自评分录
        loadEmpSelfData();
        // 取缓存的证书材料
        String sercialMaterial = this.getPageCache().get(CACHE_MATERIAL);
        // 再处理证书材料分录
        if (!HRStringUtils.isEmpty(sercialMaterial)) {
            // Both branches below work on the same deserialized list. An empty list changes
            // neither the entry nor the panel.
            List<Map<String, Object>> materialList = SerializationUtils
                    .deSerializeFromBase64(this.getPageCache().get(CACHE_MATERIAL));
            // 判空
            if (!CollectionUtils.isEmpty(materialList)) {
                // 判断是附件还是分录，做相应的赋值
                if ("1".equals(this.getPageCache().get(CACHE_ISMATEPANEL))) {
                    AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
                    List<Map<String, Object>> bindMaterialList = new ArrayList<>(materialList.size());
                    for (Map<String, Object> material : materialList) {
                        if (material.get("size") != null) {
                            bindMaterialList.add(material);
                        }
                    }
                    if (HRCollUtil.isNotEmpty(bindMaterialList)) {
                        attachmentPanel.bindData(bindMaterialList);
                    }
                } else {
                    // 给证书材料分录赋值
                    CommonUtils.setDataForEntry(this.getView(), "entryentity", CERSCHEME_FIELD, materialList);
                    FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), CERSCHEME_FIELD);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 保存后，删除自评结果缓存
        if (afterDoOperationEventArgs.getOperateKey().equals("examsave")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getPageCache().remove(CACHE_SELF);
                this.getView().invokeOperation("refresh");
            }
            recovery();
        }
        if (afterDoOperationEventArgs.getOperateKey().equals("submit")) {
            // 提交后，删除自评结果缓存
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // 删除自评结果缓存
                this.getPageCache().remove(CACHE_SELF);
                // 提交成功后更新状态
                this.getView().invokeOperation("refresh");
                // The application id is read again after the refresh and used to find every
                // examine bill of the same application, so the reso decision covers all reviewers
                // and not just this bill.
                long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
                DynamicObject[] examine = EXAMINE_SERVICE.queryByApplyIds("id,examinestatus,examineresult", applyId);
                // 获取是否安排专家评审
                Boolean needExamProcess = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
                // 判断是否需要处理评审，若需要处理评审，则执行以下方法
                if (!HRArrayUtils.isEmpty(examine) && needExamProcess) {
                    // Counts the examine bills still pending. For example, statuses done, done and
                    // pending give 1, so nothing is triggered; when the last reviewer submits, the
                    // count is 0 and `trigerReso` runs with all the bills.
                    long noExamineBills = Arrays.stream(examine)
                            .filter(examineBill -> ExamineStatusEnum.EXAMINE_NO.getNumber()
                                    .equals(examineBill.getString("examinestatus"))).count();
                    // 如果没有待评审则根据评审结果触发建档
                    if (noExamineBills == 0) {
                        // 触发建档
                        RESO_SERVICE.trigerReso(examine, this.getModel().getDataEntity().getLong("cerapply.id"));
                    }
                    //当不需要处理评审时，执行以下方法
                } else if (!needExamProcess) {
                    //触发建档
                    RESO_SERVICE.trigerReso(examine, this.getModel().getDataEntity().getLong("cerapply.id"));
                }
            }
            recovery();
        }
        // These operation keys only switch panels or record a result. `visiblecontrol` holds which
        // view is active: false for self-assessment, true for examination.
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "changeselfinfo":
                this.getModel().setValue("visiblecontrol", false);
                this.getView().setVisible(Boolean.FALSE, "examviewflex",
                        "exameditflex", "examineitems");
                this.getView().setVisible(Boolean.TRUE, "selfviewlabel");
                break;
            case "changeexamine":
                this.getModel().setValue("visiblecontrol", true);
                this.getView().setVisible(Boolean.TRUE, "examineitems");
                this.getView().setVisible(Boolean.FALSE, "selfviewlabel");
                // Returning to the examination view needs the edit or view panel recomputed, and
                // `flexShowAndHide` also hides `selfviewlabel` again.
                flexShowAndHide();
                break;
            case "passres":
                // Pass hides `passres` and `failres1`, shows `passres1` and `failres`, and stores
                // "10"; fail is the mirror image and stores "20". This is the same pairing
                // `buttonShowAndHide` derives from a stored result.
                clickResButton(new String[]{"passres", "failres1"},
                        new String[]{"passres1", "failres"},
                        "10");
                break;
            case "failres":
                clickResButton(new String[]{"passres1", "failres"},
                        new String[]{"passres", "failres1"},
                        "20");
                break;
            default:
                break;
        }
        //回写附件到附件面板
        bindAttachMent();
    }

    /**
     * Visibility is set before the value is written. The value lands in the model as
     * `examineresult`, which `flexShowAndHide` and `buttonShowAndHide` read later.
     */
    private void clickResButton(String[] falseFields, String[] trueField, String res) {
        this.getView().setVisible(Boolean.FALSE, falseFields);
        this.getView().setVisible(Boolean.TRUE, trueField);
        this.getModel().setValue("examineresult", res);
    }

    /**
     * 超链接点击事件
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 获取分录对象
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // 模板名称字段的超链接下载
        String templateUrl = entryEntity.get(hyperLinkClickEvent.getRowIndex()).getString("templateurl");
        //判断模板地址是否为空
        if (!HRObjectUtils.isEmpty(templateUrl)) {
            //获取文件路径
            String urlText = UrlService.getAttachmentFullUrl(templateUrl);
            // 链接中，fId为附件所在表的formId，appId为附件所在表的appId
            this.getView().download(urlText + "&fId=" + "caqm_cerexamine" + "&appId=caqm");
        }
    }

    /**
     * 加载自评数据后，赋值
     */
    private void loadEmpSelfData() {
        // The list stays empty unless it is filled from the cache or from the database. The
        // database path returns early instead of writing an empty entry.
        List<Map<String, Object>> list = new ArrayList<>();
        // 从缓存取
        if (!HRStringUtils.isEmpty(this.getView().getPageCache().get(CACHE_SELF))) {
            // A cache hit skips the database entirely, so rows cached before a save are shown
            // until a successful save or submit removes the cache.
            list = SerializationUtils.deSerializeFromBase64(this.getView().getPageCache().get(CACHE_SELF));
        }
        // 缓存不存在，走数据库查询
        else {
            // 加载自评数据
            DynamicObject dynamicObject = EMPSELF_SERVICE.queryById("id,selfassentry,selfassentry.abilityitem,"
                    + "selfassentry.ratingresult,selfassentry.selfsummary,selfassentry.goallevel,"
                    + "selfassentry.selfmaterial,selfassentry.selfassres,selfassentry.selfassresvalue,"
                    + "selfassentry.ranknum,attachmentfield",
                    this.getModel().getDataEntity().getLong("cerapply.id"));
            // Both a missing self-assessment record and a record without rows end up in the empty
            // check below.
            DynamicObjectCollection selfCollection = dynamicObject == null ? null : dynamicObject
                    .getDynamicObjectCollection("selfassentry");
            // 如果自评数据集合为空，则直接返回
            if (CollectionUtils.isEmpty(selfCollection)) {
                // With no self-assessment record or no rows, the entry is left untouched and
                // nothing is cached, so the next call queries again.
                return;
            }
            for (DynamicObject dy : selfCollection) {
                Map<String, Object> map = new HashMap<>(8);
                // Base data fields are stored by id. The row's `goallevel` is stored under
                // `empgoallevel`, the key of the target entry field.
                map.put("abilityitem", dy.getLong("abilityitem.id"));
                map.put("ratingresult", dy.getString("ratingresult"));
                map.put("empgoallevel", dy.getLong("goallevel.id"));
                map.put("selfsummary", dy.get("selfsummary"));
                map.put("selfassres", dy.get("selfassres"));
                map.put("selfassresvalue", dy.get("selfassresvalue"));
                map.put("ranknum", dy.get("ranknum"));
                // An empty attachment collection is stored as null, not as an empty collection.
                if (dy.getDynamicObjectCollection("attachmentfield").size() > 0) {
                    map.put("attachmentfield", dy.get("attachmentfield"));
                } else {
                    map.put("attachmentfield", null);
                }
                list.add(map);
            }
            // 存缓存
            this.getPageCache().put(CACHE_SELF, SerializationUtils.serializeToBase64(list));
        }
        // The keys here must match the map keys built above. A key with no value in a map is
        // written as that map's null value.
        CommonUtils.setDataForEntry(this.getView(), "selfassentry", new String[]{
                "abilityitem", "ratingresult", "selfsummary",
                "empgoallevel", "selfassres", "selfassresvalue",
                "ranknum", "attachmentfield"}, list);
    }

    /**
     * 加载能力项评审数据
     */
    private void loadAbilityData() {
        // 能力项
        List<Map<String, Object>> list = new ArrayList<>(16);
        // 查询申请单中的资格等级与资格标准中的资格级别
        DynamicObject dynamicObject = APPLY_SERVICE.queryApplyById("id,cerstand,cerlevel,selfassentry,"
                + "selfassentry.abilityitem,selfassentry.ratingresult,selfassentry.selfsummary",
                this.getModel().getDataEntity().getLong("cerapply.id"));
        // 查询资格标准
        DynamicObject cerStdDy = QUALSTAND_SERVICE
                .queryById("id,qualicaprankentry,qualicaprankentry.itemid,qualicaprankentry.gradeid,"
                                + "qualicaprankentry.itemgradeid,capacityitemcontrol,qualicaprankentry.isexaminerassess",
                        this.getModel().getDataEntity(true).getLong("cerapply.cerstand.id"));
        // A standard or level that cannot be found leaves `examentry` empty, so the next load
        // tries again.
        DynamicObject cerLevelDy = dynamicObject.getDynamicObject("cerlevel");
        if (cerStdDy == null || cerLevelDy == null) {
            return;
        }
        DynamicObjectCollection dynamicObjects = cerStdDy
                .getDynamicObjectCollection("qualicaprankentry");
        long cerlevelId = cerLevelDy.getLong("id");
        // Keeps only the standard rows of the applied level that are flagged for examiner
        // assessment. For example, with rows (A, L1, true), (B, L1, false) and (C, L2, true) and
        // applied level L1, only item A remains.
        List<DynamicObject> qualCapList = dynamicObjects.stream()
                .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isexaminerassess"))
                .collect(Collectors.toList());
        // 如果没有需评审人评估的能力项，则直接返回
        if (CollectionUtils.isEmpty(qualCapList)) {
            return;
        }
        for (DynamicObject qualCap : qualCapList) {
            Map<String, Object> map = new HashMap<>(8);
            // Each ability item is paired with the standard's item grade, which becomes the
            // recommended level in `goallevel`.
            map.put("examabilityitem", qualCap.get("itemid"));
            // 推荐等级
            map.put("goallevel", qualCap.get("itemgradeid"));
            list.add(map);
        }
        // 给能力项赋值
        CommonUtils.setDataForEntry(this.getView(), "examentry", new String[]{"examabilityitem",
                "goallevel"}, list);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 取申请单ID
        Long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        // A missing application id only logs, and leaves the form without header cards, entries or
        // labels.
        if (applyId == null || applyId == 0) {
            logger.info(MessageFormat.format("CerExaminePlugin afterBindData is fail, applyId is {0}", applyId));
        } else {
            String applyLevelName = this.getModel().getDataEntity().getString("cerlevel.name");
            Label label = this.getControl("labelcerlevel");
            label.setText(applyLevelName);
            // 申请单中获取基本信息
            DynamicObject applyBill = APPLY_SERVICE.queryApplyById("id,person,isempcer,employee,actvchain,"
                            + "selfassresult,description,entryentity,entryentity.materialdesc,"
                            + "entryentity.ismustupload,entryentity.cermaterial,entryentity.attachname,"
                            + "entryentity.attachurl,entryentity.size,entryentity.templatename,"
                            + "entryentity.attachmentfield,entryentity.templateurl,terminater,terminatetime",
                    applyId);
            // 基本信息显示
            showHeadInfo(applyBill);
            // 获取各个申请单的流程链
            String actvChain = applyBill.getString("actvchain");
            // 对当前流程链是否有自评流程进行判断
            if (!actvChain.contains("caqm_empselfassess") && !"3".equals(applyBill.getString("isempcer"))) {
                this.getView().setVisible(Boolean.FALSE, "selfassesspanel");
            } else {
                this.getView().setVisible(Boolean.TRUE, "selfassesspanel");
                if (HRStringUtils.isEmpty(this.getView().getPageCache().get(CACHE_SELF))) {
                    loadEmpSelfData();
                }
            }
            // 证书材料分录赋值
            if (CollectionUtils.isEmpty(this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity"))) {
                initCerMaterial(applyBill);
            }
            // 加载能力项初始化
            DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("examentry");
            // The same rule applies to ability items: `loadAbilityData` runs only when no
            // `examentry` rows were saved, so rated options are not overwritten.
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                loadAbilityData();
            }
            // 若状态不为待评审，则隐藏提交按钮
            if (!ExamineStatusEnum.EXAMINE_NO.getNumber()
                    .equals(this.getModel().getDataEntity().getString("examinestatus"))) {
                this.getView().setVisible(Boolean.FALSE, "bar_submit");
            }
            // 显示等级资格标准
            FORM_SERVICE.showCerPlan(this.getModel(), this.getView());
            String submitterName = this.getModel().getDataEntity().getString("cerapply.submiter.name");
            String submitterNumber = this.getModel().getDataEntity().getString("cerapply.submiter.number");
            // Each person label is written as name, a space, then number, through
            // `setValueNoChangedEvent`.
            CommUtils.setValueNoChangedEvent(this.getView(), "submitter", submitterName + " " + submitterNumber);
            // 评审人
            String handlerName = this.getModel().getDataEntity().getString("handler.name");
            String handlerNumber = this.getModel().getDataEntity().getString("handler.number");
            CommUtils.setValueNoChangedEvent(this.getView(), "examer", handlerName + " " + handlerNumber);
            // 中止人
            String terName = this.getModel().getDataEntity().getString("cerapply.terminater.name");
            String terNumber = this.getModel().getDataEntity().getString("cerapply.terminater.number");
            CommUtils.setValueNoChangedEvent(this.getView(), "terminatelabel", terName + " " + terNumber);
            // 完成日期
            String examinestatus = this.getModel().getDataEntity().getString("examinestatus");
            // The end date comes from the bill's handle time when done, and from the application's
            // terminate time when terminated; other statuses leave it unset.
            if (HRStringUtils.equals(examinestatus, ExamineStatusEnum.EXAMINE_DONE.getNumber())) {
                CommUtils.setValueNoChangedEvent(this.getView(), "enddate",
                        this.getModel().getValue("handletime"));
            } else if (HRStringUtils.equals(examinestatus, ExamineStatusEnum.EXAMINE_TERMINATE.getNumber())) {
                CommUtils.setValueNoChangedEvent(this.getView(), "enddate",
                        this.getModel().getDataEntity().get("cerapply.terminatetime"));
            }
        }
    }

    /**
     * 评审时当前摁钮的显示隐藏，评审结果的字段填充，评审取之前输入的值
     */
    private void flexShowAndHide() {
        // 根据单据状态、操作状态显示相应的评审界面
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        int operateStatus = this.getView().getFormShowParameter().getStatus().getValue();
        // 如果单据状态为暂存且不是查看状态时
        if (HRStringUtils.equals(billStatus, "A") && operateStatus != OperationStatus.VIEW.getValue()) {
            this.getView().setVisible(Boolean.FALSE, "examviewflex");
            this.getView().setVisible(Boolean.TRUE, "exameditflex");
        } else {
            this.getView().setVisible(Boolean.FALSE, "exameditflex");
            this.getView().setVisible(Boolean.TRUE, "examviewflex");
            String res = this.getModel().getDataEntity().getString("examineresult");
            // 评审意见为空，进入评审页面，若为通过/不通过，则显示相应的评审意见
            Object resDetail = this.getModel().getValue("examineopinion");
            // In view mode with a result of "10" or "20", the matching panel shows and the stored
            // opinion is copied into that panel's own opinion field.
            if (HRStringUtils.equals(res, "10")) {
                this.getView().setVisible(Boolean.TRUE, "examflexpass");
                this.getView().setVisible(Boolean.FALSE, "examflexfail");
                this.getModel().setValue("examopinionpass", resDetail);
            } else if (HRStringUtils.equals(res, "20")) {
                this.getView().setVisible(Boolean.TRUE, "examflexfail");
                this.getView().setVisible(Boolean.FALSE, "examflexpass");
                this.getModel().setValue("examopinionfail", resDetail);
            } else {
                // With no result yet outside edit mode, the edit panel still shows, but
                // `flexpanelap91` is disabled so nothing can be entered.
                this.getView().setVisible(Boolean.FALSE, "examviewflex");
                this.getView().setVisible(Boolean.TRUE, "exameditflex");
                this.getView().setEnable(Boolean.FALSE, "flexpanelap91");
            }
        }
        // Always hidden here; only the `changeselfinfo` operation shows it.
        this.getView().setVisible(Boolean.FALSE, "selfviewlabel");
    }

    /**
     * 能力项
     */
    private void showExamineItems() {
        // Both caches hold JSON. Without the item cache the custom control is left without data,
        // and when the item cache exists the group list is expected too.
        String groupInfo = this.getPageCache().get("dataExamine");
        String itemCache = this.getPageCache().get("itemCacheExamine");
        if (HRStringUtils.isEmpty(itemCache)) {
            return;
        }
        List<Map<String, Object>> dataList = SerializationUtils.fromJsonString(groupInfo, List.class);
        Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        DynamicObjectCollection examEntry = this.getModel().getEntryEntity("examentry");
        // When two exam rows share an ability item, the last row is kept.
        Map<String, DynamicObject> examItemMap = examEntry.stream()
                .collect(Collectors.toMap(row -> row.getString("examabilityitem.id"), row -> row, (oldValue, newValue) -> newValue));
        // 单据状态
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // 操作状态
        int operateStatus = this.getView().getFormShowParameter().getStatus().getValue();
        // 是否为编辑状态
        boolean editStatus = HRStringUtils.equals(billStatus, "A") && operateStatus != OperationStatus.VIEW.getValue();
        Map<String, Object> formatReviewMap = commonFormatReviewType();
        // 判断自评单上面是否有评审结果
        Object reviewTypeObj = formatReviewMap.get("reviewType");
        // `type` becomes `selfAssResType` only when a review type is present and `anyMatchStr`
        // does not match it against "10" or "20"; otherwise it is `selfAssRes`.
        String type = reviewTypeObj != null && !CommUtils.anyMatchStr(reviewTypeObj.toString(), new String[]{"10", "20"}) ? "selfAssResType" : "selfAssRes";
        // `reviewTypeValue` is used only outside edit mode with `type` `selfAssRes`, the same
        // condition as the per-item branch below; `getFieldList` receives this key so the fields
        // match the values put on each item.
        String reviewTypeMapkey = !editStatus && !"selfAssResType".equals(type) ? "reviewTypeValue" : "reviewType";
        // Groups without capability items are dropped before mapping, so the control never
        // receives an empty group.
        List<Map<String, Object>> res = dataList.stream().filter(groupInfoMap -> {
            List<Map<String, Object>> capItems = (List) groupInfoMap.get("capItems");
            return HRCollUtil.isNotEmpty(capItems);
        }).map(groupInfoMap -> {
            Map<String, Object> groupMap = new HashMap<>(16);
            List<Map<String, Object>> capItems = (List) groupInfoMap.get("capItems");
            groupMap.put("topGroupName", MapUtils.getString(groupInfoMap, "topGroupName"));
            groupMap.put("topGroupNumber", MapUtils.getString(groupInfoMap, "topGroupNumber"));
            groupMap.put("topGroupId", MapUtils.getString(groupInfoMap, "topGroupId"));
            String topGroupType = MapUtils.getString(groupInfoMap, "topGroupType");
            List<Map<String, Object>> capItemList = capItems.stream().map(capItem -> {
                String itemId = MapUtils.getString(capItem, "itemId");
                Map<String, Object> itemDetail = itemMap.get(itemId);
                DynamicObject examEntrySingle = examItemMap.get(itemId);
                Map<String, Object> capItemMap = new HashMap<>(16);
                // Every cached item detail is copied first, and then a few values are added under
                // the names the control uses, such as `selfAssRes` for `valueText`.
                capItemMap.putAll(itemDetail);
                capItemMap.put("selfAssRes", itemDetail.get("valueText"));
                capItemMap.put("selfAssSum", itemDetail.get("selfsum"));
                capItemMap.put("fileNum", itemDetail.get("fileNum"));
                capItemMap.put("starNum", itemDetail.get("starNum"));
                if (!editStatus && !"selfAssResType".equals(type)) {
                    // The exam row's `option`, written by `changeCurrentValue`, is formatted into
                    // either a display value or a review type, depending on the mode chosen above.
                    capItemMap.put("reviewTypeValue", AssessFormFromService.examFormatReviewTypeValue(formatReviewMap, examEntrySingle.getString("option")));
                } else {
                    capItemMap.put("reviewType", AssessFormFromService.examFormatReviewType(formatReviewMap, examEntrySingle.getString("option")));
                }
                if ("selfAssResType".equals(type)) {
                    capItemMap.put("selfAssResType", AssessFormFromService.empFormatReviewType(formatReviewMap, itemDetail.get("valueText")));
                }
                capItemMap.put("itemGroupLongName", itemDetail.get("longgroupname"));
                // Groups of type "1" get no definition.
                if (!HRStringUtils.equals(topGroupType, "1")) {
                    capItemMap.put("defination", itemDetail.get("itemdefinition"));
                }

                return capItemMap;
            }).collect(Collectors.toList());
            if (HRCollUtil.isNotEmpty(capItemList)) {
                groupMap.put("capItems", capItemList);
                // The field list for the whole group is chosen from the first item's `valueText`.
                String selfRes = MapUtils.getString((Map) capItemList.get(0), "valueText");
                groupMap.put("fieldList", this.examResoService.getFieldList(topGroupType, selfRes, type, reviewTypeMapkey, false));
            }
            return groupMap;
        }).collect(Collectors.toList());
        Map<String, Object> map = new HashMap<>(16);
        map.put("data", res);
        // Along with the groups, the control is told whether to render editable or read-only.
        map.put("pageStatus", editStatus ? "edit" : "view");
        CustomControl customControl = this.getControl("customcontrolap");
        customControl.setData(map);
    }

    private Map<String, Object> commonFormatReviewType() {
        // The assessment form id comes from the page cache, and `changeCurrentValue` uses the same
        // id.
        String assessFormId = this.getPageCache().get("assessFormId");
        return AssessFormFromService.commonFormatReviewType(assessFormId);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        // Events come from the custom control. `viewItemDetail` expects a numeric item id as its
        // argument, and unknown names are ignored.
        switch (eventName) {
            case "viewItemDetail":
                this.FORM_SERVICE.showItemDetail(Long.parseLong(e.getEventArgs()), this.getView());
                break;
            case "downloadSelfAssFile":
                downloadSelfAssFile(e.getEventArgs());
                break;
            case "changeCurrentValue":
                changeCurrentValue(e.getEventArgs());
                break;
            default:
                break;
        }
    }

    /**
     * 下载附件
     *
     * @param eventArgs 能力项ID
     */
    private void downloadSelfAssFile(String eventArgs) {
        // Finds the self-assessment row of the given ability item and reads its one-based `seq`.
        // If several rows match, any one of them may be used, and no match does nothing.
        Integer seq = this.getModel().getEntryEntity("selfassentry").stream()
                .filter(row -> HRStringUtils.equals(eventArgs, row.getString("abilityitem.id"))).map(row -> row.getInt("seq"))
                .findAny().orElse(null);
        if (seq == null) {
            return;
        }
        IAttachmentEdit attachmentEdit = (IAttachmentEdit) this.getView().getControl("attachmentfield");
        // The upload view takes a zero-based row index, so `seq` 3 opens row index 2.
        attachmentEdit.openEntryUploadView(seq - 1, true);
    }

    /**
     * 填充评审的值
     *
     * @param eventArgs 包含能力项ID与评审值的JSON
     */
    private void changeCurrentValue(String eventArgs) {
        // The arguments are a JSON object with `itemId` and `value`.
        Map<String, String> valueMap = SerializationUtils.fromJsonString(eventArgs, Map.class);
        String itemId = MapUtils.getString(valueMap, "itemId");
        String value = MapUtils.getString(valueMap, "value");
        String assessFormId = this.getPageCache().get("assessFormId");
        // The raw value is converted through the assessment form, so the page cache must hold a
        // numeric `assessFormId`; `Long.parseLong` throws otherwise.
        String trueValue = this.examResoService.getValue(value, Long.parseLong(assessFormId));
        DynamicObjectCollection examEntry = this.getModel().getEntryEntity("examentry");
        // Every exam row of that ability item gets the converted option, which `showExamineItems`
        // reads back when the control data is next built.
        examEntry.stream().filter(row -> HRStringUtils.equals(row.getString("examabilityitem.id"), itemId))
                .forEach(row -> row.set("option", trueValue));
    }
}
