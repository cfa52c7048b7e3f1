/*
 * Backs the certification result form shown to an applicant, and also the caqm_cersucceedresult
 * form. All data comes from the apply record whose id arrives as the formPkId custom parameter.
 * Before binding, it shows either the standard layout or the configured notice. The standard
 * layout shows stand, level, the direct supervisor's name and, on the success form, the honor
 * record's effective date. The configured notice is rich text in which bracketed tokens such as
 * [cerstand] are replaced with record values, using fieldMap filled by putFieldMap. The appeal
 * button decides whether to open a new appeal bill, reopen an unsubmitted one, or only show a tip.
 */
package kd.tdc.caqm.formplugin.web.audit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.BosService;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.MessConfigApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerResultEnum;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 认证失败结果表单
 */
public class CerFailResultPlugin extends HRCoreBaseBillEdit {

    /**
     * Pattern for the enabledate and disenabledate tokens: four-digit year, then zero-padded month
     * and day.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * 替换字段的map
     */
    private final Map<String, String> fieldMap = new HashMap<>(16);

    /**
     * 员工申请信息
     */
    private final ApplyApplicationService applyApplicationService = ServiceFactory.getService(ApplyApplicationService.class);

    /**
     * 员工申诉信息
     */
    private final EmpAppealApplicationService empAppealApplicationService =
        ServiceFactory.getService(EmpAppealApplicationService.class);

    /**
     * 消息配置
     */
    private final MessConfigApplicationService messConfigApplicationService =
        ServiceFactory.getService(MessConfigApplicationService.class);

    /**
     * 定义HrpiService服务接口
     */
    private final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);

    /**
     * 定义BosService服务接口
     */
    private static final BosService BOS_SERVICE = ServiceFactory.getService(BosService.class);

    /**
     * 荣誉记录
     */
    private final RecordApplicationService RECORD_SERVICE = ServiceFactory.getService(RecordApplicationService.class);

    /**
     * 打印日志
     */
    private static final Log logger = LogFactory.getLog(CerFailResultPlugin.class);

    /**
     * Toolbar whose clicks reach itemClick; APPEALBTN is the only item key acted on there.
     */
    private static final String APPEAL_TOOLBAR = "appealtoolbar";

    private static final String APPEALBTN = "appealbtn";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the appeal toolbar never reach itemClick.
        this.addItemClickListeners(APPEAL_TOOLBAR);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = (BillShowParameter)e.getSource();
        // When formPkId is non-empty, the bill opens on that apply record instead of as a new one.
        String pkId = (String)billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Must run before replaceRichText, which looks tokens up in fieldMap. Repeated calls only
        // overwrite the same six keys.
        putFieldMap();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        Object formId = parameter.getFormId();
        // formPkId is required here and must parse as a long apply id. Every later lookup in this
        // class uses the same parameter.
        String formPkId = customParams.get("formPkId").toString();
        DynamicObject applyInfo = applyApplicationService.queryApplyById(
            "id,billno,cerstand,cerlevel,enabledate,cerplan,cerresult,person.id,org,msgcontent,msgcontent_tag,imageurl",
            Long.parseLong(formPkId));
        if (HRObjectUtils.isEmpty(applyInfo)) {
            logger.info("applyInfo is empty,cannot show notification message");
            return;
        }
        // 通知内容
        String msgContent = applyInfo.getString("msgcontent_tag");
        // 图片地址
        String imageUrl = applyInfo.getString("imageurl");

        // 如果都为空，显示标准通知公告；有一个不为空，就表示通知内容设置了，待显示
        if (HRStringUtils.isEmpty(msgContent) && HRStringUtils.isEmpty(imageUrl)) {
            // Standard layout: hide the rich-text panel and show the default title and labels.
            this.getView().setVisible(Boolean.FALSE, new String[] {"htmlap"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"defaultshowflextitle", "defaultshowlabel"});

            if (!HRObjectUtils.isEmpty(applyInfo)) {
                Label devStand = this.getView().getControl("devstand");
                devStand.setText(applyInfo.getString("cerstand.name"));
                Label resultLevel = this.getView().getControl("resultlevel");
                resultLevel.setText(applyInfo.getString("cerlevel.name"));

                // 申请人获取其直接上级姓名
                long personId = applyInfo.getLong("person.id");
                // An empty map leaves managername unchanged. Otherwise the supervisor's person id
                // is turned into user ids, and the user name comes from BosService.
                Map<String, Object> supervisorMap = HRPI_SERVICE.getSupervisor(personId);
                if (!supervisorMap.isEmpty()) {
                    long superiorPersonId = (Long)supervisorMap.get("person.id");
                    List<Long> superiorIds = HRPI_SERVICE.getUserIdFromPersonId(superiorPersonId, "person");
                    if (CollectionUtils.isNotEmpty(superiorIds)) {

                        logger.info("CerFailResultPlugin-beforeBindData-superiorIds-size:" + superiorIds.size());
                        logger.info("CerFailResultPlugin-beforeBindData-superiorIds-toString:" + superiorIds.toString());

                        // When a person maps to several users, only the first user's name is
                        // shown.
                        DynamicObject bosUserInfo = BOS_SERVICE.getNameByUserId(superiorIds.get(0));
                        String bosUserName = bosUserInfo.getString("name");
                        Label managerName = this.getView().getControl("managername");
                        if (!HRObjectUtils.isEmpty(managerName)) {
                            managerName.setText(bosUserName);
                        }
                    }
                }

                // 说明表单为认证结果表单
                if ("caqm_cersucceedresult".equals(formId)) {
                    // Effective date comes from the honor record's enabledate. A missing record or
                    // missing date leaves the label empty.
                    Label effectdateLabel = this.getView().getControl("effectdate");
                    // 查询荣誉记录的生效时间
                    DynamicObject redordInfo =
                        RECORD_SERVICE.querypRecordByApplyId("id,enabledate,disenabledate", applyInfo.getLong("id"));
                    if (redordInfo != null) {
                        Date enabledate = redordInfo.getDate("enabledate");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String date = enabledate == null ? "" : sdf.format(enabledate);
                        effectdateLabel.setText(date);
                    } else {
                        effectdateLabel.setText("");
                    }
                }
            }
        } else {
            // Custom notice layout: show the rich-text panel and hide the standard labels.
            this.getView().setVisible(Boolean.TRUE, new String[] {"htmlap"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"defaultshowflextitle", "defaultshowlabel"});
            // 清除富文本html标签，达到获取字段的目的
            String pcText = removeHtmlTag(msgContent);
            // 将<span>[xxx]</span>转换为对应的字段，xxx被替换为对应的值
            String replaceStr = replaceRichText(msgContent, pcText);

            Html htmlAp = this.getControl("htmlap");
            htmlAp.setConent(replaceStr);
            // The image is shown when a URL is configured. Otherwise the whole picture panel is
            // hidden.
            if (!HRStringUtils.isEmpty(imageUrl)) {
                Image image = this.getControl("imageshow");
                image.setUrl(imageUrl);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"picpanelap"});
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clears the model's changed flag so the values set while binding do not count as unsaved
        // edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 清除富文本html标签，达到获取字段的目的
     */
    private String removeHtmlTag(String rich) {
        // The class matches '.' or any character except '<', so each '<...>' span with no inner
        // '<' is removed. For example, "<span>[cerlevel]</span>" becomes "[cerlevel]".
        return rich.replaceAll("<[\\.[^<]]*>", "");
    }

    /**
     * 将<span>[xxx]</span>转换为对应的字段，xxx被替换为对应的值
     */
    private String replaceRichText(String pcContent, String pcText) {
        List<String> fieldList = new ArrayList<String>();
        int start = 0;
        int startFlag = 0;
        int endFlag = 0;
        // Scans the plain text and collects each outermost bracket group. A group starts at a '['
        // when the open count is one more than the close count, and ends when the counts are equal
        // again. "a[cerstand]b" yields "[cerstand]", and "[[x]]" yields the whole "[[x]]".
        for (int i = 0; i < pcText.length(); i++) {
            if (pcText.charAt(i) == '[') {
                startFlag++;
                if (startFlag == endFlag + 1) {
                    start = i;
                }
            } else if (pcText.charAt(i) == ']') {
                endFlag++;
                if (endFlag == startFlag) {
                    fieldList.add(pcText.substring(start, i + 1));
                }
            }
        }
        if (fieldList.size() == 0) {
            // With no tokens, the original markup is returned as configured.
            return pcContent;
        }
        Map<String, String> richTextMap = new HashMap<String, String>();
        // Keys are data fields and values are the tokens, so a token repeated in the text is kept
        // once. A token with no fieldMap entry gets a null key.
        fieldList.forEach(field -> {
            richTextMap.put(fieldMap.get(field), field);
        });

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String formPkId = customParams.get("formPkId").toString();
        // Reloads the record with the name paths the tokens need, because the record loaded in
        // beforeBindData lacks some of them.
        DynamicObject applyInfo = applyApplicationService.queryApplyById(
            "id,cerstand,cerstand.name,cerlevel,cerlevel.name,enabledate,disenabledate,person,person.name,supervisor.name",
            Long.parseLong(formPkId));
        // May return null when the apply has no honor record, and the date branch below allows for
        // that.
        DynamicObject redordInfo = RECORD_SERVICE.querypRecordByApplyId("id,enabledate,disenabledate",
            applyInfo.getLong("id"));

        // 替换
        String replaceStr = pcContent;
        // Replacement is done on the original markup, so a token is changed only where its text
        // appears unbroken there. String.replace changes every occurrence at once.
        for (Map.Entry<String, String> entry : richTextMap.entrySet()) {
            // 设置动态字段的值
            if ("enabledate".equals(entry.getKey()) || "disenabledate".equals(entry.getKey())) {
                // 没有荣誉记录时按空日期处理
                Date date = redordInfo == null ? null : redordInfo.getDate(entry.getKey());
                if (!HRObjectUtils.isEmpty(date)) {
                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                    String formatDate = sdf.format(date);
                    replaceStr = replaceStr.replace(entry.getValue(), formatDate);
                } else {
                    replaceStr = replaceStr.replace(entry.getValue(), "");
                }
            } else if ("supervisor.name".equals(entry.getKey())) {
                // 申请人获取其直接上级姓名
                long personId = applyInfo.getLong("person.id");
                // The supervisor name comes from the map's superior.name entry and not from the
                // apply record.
                Map<String, Object> supervisorMap = HRPI_SERVICE.getSupervisor(personId);
                if (!supervisorMap.isEmpty() && supervisorMap.get("superior.name") != null) {
                    String superiorName = (String)supervisorMap.get("superior.name");
                    replaceStr = replaceStr.replace(entry.getValue(), superiorName);
                } else {
                    // With no supervisor or no name, the token becomes a single space rather than
                    // an empty string.
                    replaceStr = replaceStr.replace(entry.getValue(), " ");
                }
            } else {
                // Covers cerstand.name, cerlevel.name and person.name, read straight from the
                // apply record with an empty value giving "". A null key from an unmapped token
                // leaves that token in the text.
                if (!HRObjectUtils.isEmpty(entry.getKey())) {
                    replaceStr = replaceStr.replace(entry.getValue(),
                        HRObjectUtils.isEmpty(applyInfo.getString(entry.getKey())) ? "" : applyInfo.getString(entry.getKey()));
                }
            }
        }
        return replaceStr;
    }

    /**
     * 填充替换集合
     */
    private void putFieldMap() {
        // 填充替换字段
        fieldMap.put("[cerstand]", "cerstand.name");
        fieldMap.put("[cerlevel]", "cerlevel.name");
        fieldMap.put("[enabledate]", "enabledate");
        fieldMap.put("[disenabledate]", "disenabledate");
        fieldMap.put("[applyperson]", "person.name");
        // supervisor.name is resolved through HrpiService in replaceRichText, not read from the
        // apply record.
        fieldMap.put("[supervisor]", "supervisor.name");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the appeal button is handled, and each path either shows a tip, opens the appeal
        // bill, or does nothing.
        if (APPEALBTN.equals(itemKey)) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = parameter.getCustomParams();
            String formPkId = customParams.get("formPkId").toString();
            // If the record is missing, the click does nothing.
            DynamicObject applyInfo = applyApplicationService.queryApplyById("id,cerresult", Long.parseLong(formPkId));
            if (applyInfo == null) {
                return;
            }
            String cerResult = applyInfo.getString("cerresult");
            // A result that has since become CER_PASS needs no appeal, so only a tip is shown.
            if (CerResultEnum.CER_PASS.getNumber().equals(cerResult)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("\u60a8\u7684\u8ba4\u8bc1\u7ed3\u679c\u5df2\u66f4\u65b0\u4e3a\u901a\u8fc7\uff0c\u65e0\u9700\u7533\u8bc9\u3002", "CerFailResultPlugin_1", "tdc-caqm-formplugin", new Object[0]));
                return;
            }
            // 如果申诉流程中或者申诉结束，不让"激活"
            DynamicObject[] appealDy =
                empAppealApplicationService.queryAppealByApplybillId("id,appealstatus", applyInfo.getLong("id"));
            // 认证结果申述是一对多，自定义按钮激活逻辑只判断第一条
            if (ArrayUtils.isEmpty(appealDy)) {
                // 装配申诉表单
                showEmpAppealBill(0L, "fromsource", applyInfo.getLong("id"));
                return;
            }
            // Only the first appeal returned is checked, even when an apply has several.
            String appealStatus = appealDy[0].getString("appealstatus");
            if (HRStringUtils.isEmpty(appealStatus)) {
                // 装配申诉表单
                showEmpAppealBill(0L, "fromsource", applyInfo.getLong("id"));
                return;
            }
            // 申诉流程中、申诉结束、申诉中止，点击按钮后给提示，不让发起
            if (CommUtils.anyMatchStr(appealStatus,
                new String[] {EmpAppealStatusEnum.APPEAL_IN.getNumber(),
                    EmpAppealStatusEnum.APPEAL_DONE.getNumber(),EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber() })) {
                // APPEAL_IN, APPEAL_DONE and APPEAL_TERMINATE all block a new appeal and show this
                // tip.
                this.getView().showTipNotification(ResManager.loadKDString("\u60a8\u5df2\u63d0\u8d77\u8fc7\u8be5\u7533\u8bf7\u5355\u7684\u7533\u8bc9\u6d41\u7a0b\uff0c\u8bf7\u52ff\u91cd\u590d\u53d1\u8d77\u3002",
                    "CerFailResultPlugin_0", "tdc-caqm-formplugin", new Object[0]));
                return;
            } else {
                // 申诉未提交 --- 申诉表单激活
                if (EmpAppealStatusEnum.SUBMIT_NO.getNumber().equals(appealStatus)) {
                    // An appeal saved but not submitted is reopened by its own id for editing, not
                    // created again.
                    showEmpAppealBill(appealDy[0].get("id"), "", "");
                } else {
                    // Any other status leaves the click without effect.
                    return;
                }
            }
        }
    }

    /**
     * 调用申诉表单
     */
    private void showEmpAppealBill(Object appealId, String fromSource, Object applyId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("caqm_cerappealbill");
        // 设置标题栏的显示
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 新增申诉单
        if (!HRStringUtils.isEmpty(fromSource)) {
            // 设置form的参数，判断是否是从认证结果通过的表单打开的
            showParameter.setCustomParam("fromsource", "fromsource");
            // 认证申请单id
            showParameter.setCustomParam("cerapply", applyId);
            // New mode: the form receives fromsource and the apply id as cerapply, and no pk id is
            // set.
            showParameter.setStatus(OperationStatus.ADDNEW);
        } else {// 激活申诉单
            // Edit mode: an empty fromSource means the given appeal id is loaded instead.
            showParameter.setPkId(appealId);
            showParameter.setStatus(OperationStatus.EDIT);
        }
        // In both modes the appeal bill opens in a new tab of the main page.
        this.getView().showForm(showParameter);
    }
}
