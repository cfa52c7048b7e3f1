/*
 * Shows the result page of an appeal-deal bill. loadCustomControlMetas points the bill at the id
 * passed as "formPkId". beforeBindData loads the appeal, then picks one of two layouts. If the
 * appeal has no message content and no image, it shows default labels: standard, level, supervisor
 * name and, on the success page only, the effective date. Otherwise it shows the configured HTML,
 * with bracketed placeholders swapped for appeal, record and supervisor values, plus an optional
 * image. putFieldMap fills fieldMap before replaceRichText reads it, and afterBindData clears the
 * model's changed flag.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealdeal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.BosService;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.MessConfigApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;

public class AppealDealResultPlugin extends HRCoreBaseBillEdit {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Maps each bracketed placeholder tag to the entity field key that supplies its value; a tag
     * with no entry maps to null.
     */
    private final Map<String, String> fieldMap = new HashMap<>(16);
    private final MessConfigApplicationService messConfigApplicationService = ServiceFactory.getService(MessConfigApplicationService.class);
    private final AppealDealApplicationService appealDealApplicationService = ServiceFactory.getService(AppealDealApplicationService.class);
    private final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);
    private final static BosService BOS_SERVICE = ServiceFactory.getService(BosService.class);

    private final ApplyApplicationService applyApplicationService = ServiceFactory.getService(ApplyApplicationService.class);
    private final RecordApplicationService RECORD_SERVICE = ServiceFactory.getService(RecordApplicationService.class);
    private final static Log logger = LogFactory.getLog(AppealDealResultPlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        // The custom parameter is cast to String, so it has to be passed as a string id.
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            // Setting the pk at metadata-loading time makes the page load the appeal-deal record
            // named by the caller rather than the default one.
            billShowParameter.setPkId(pkId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Must run before replaceRichText, which looks tags up in fieldMap; calling it again only
        // overwrites the same keys.
        putFieldMap();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object formId = parameter.getFormId();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long appealDealId = dataEntity.getLong("id");
        DynamicObject appealDealInfo = appealDealApplicationService.queryAppealById("id,cerapply," +
                        "cerapply.id,billno,cerstand,cerlevel,cerplan," +
                        "appealresult,person.id,org,msgcontent,msgcontent_tag,imageurl", appealDealId);
        // 过滤appealDealInfo = null的情况
        if (HRObjectUtils.isEmpty(appealDealInfo)) {
            logger.info("appealDealInfo is empty,cannot show notification message");
            return;
        }
        String msgContent = appealDealInfo.getString("msgcontent_tag");
        String imageUrl = appealDealInfo.getString("imageurl");
        // Only when both the tagged message and the image URL are empty does the page fall back to
        // the fixed labels; either one alone selects the HTML layout.
        if (HRStringUtils.isEmpty(msgContent) && HRStringUtils.isEmpty(imageUrl)) {
            this.getView().setVisible(Boolean.FALSE, "htmlap");
            this.getView().setVisible(Boolean.TRUE,"defaultshowflextitle");
            this.getView().setVisible(Boolean.TRUE,"defaultshowlabel");
            if (!HRObjectUtils.isEmpty(appealDealInfo)) {
                // 认证标准
                Label devStand = this.getView().getControl("devstand");
                devStand.setText(appealDealInfo.getString("cerstand.name"));
                // 认证等级
                Label resultLevel = this.getView().getControl("resultlevel");
                resultLevel.setText(appealDealInfo.getString("cerlevel.name"));
                // 获取人员主管姓名
                long personId = appealDealInfo.getLong("person.id");
                Map<String, Object> supervisorMap = HRPI_SERVICE.getSupervisor(personId);
                // getSupervisor returns an empty map when there is no supervisor, and the label is
                // then left untouched; otherwise the supervisor's person id is turned into user
                // ids and the first user's name is shown.
                if (!supervisorMap.isEmpty()) {
                    long superiorPersonId = (long) supervisorMap.get("person.id");
                    List<Long> superiorIds = HRPI_SERVICE.getUserIdFromPersonId(superiorPersonId, "person");
                    if (!CollectionUtils.isEmpty(superiorIds)) {
                        DynamicObject bosUserInfo = BOS_SERVICE.getNameByUserId(superiorIds.get(0));
                        if (bosUserInfo != null) {
                            String bosUserName = bosUserInfo.getString("name");
                            Label managerName = this.getView().getControl("managername");
                            if (!HRObjectUtils.isEmpty(managerName)) managerName.setText(bosUserName);
                        }
                    }
                }
                // 申诉成功结果页显示生效日期
                if ("caqm_appealsuccresult".equals(formId)) {
                    Long cerapplyId = appealDealInfo.getLong("cerapply.id");
                    DynamicObject redordInfo = (DynamicObject)RECORD_SERVICE.querypRecordByApplyId("id,enabledate,disenabledate", cerapplyId);
                    // A missing record or a missing enable date both show as an empty string.
                    Date enabledate = redordInfo == null ? null : redordInfo.getDate("enabledate");
                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                    String date = enabledate == null ? "" : sdf.format(enabledate);
                    Label effectdateLabel = this.getView().getControl("effectdate");
                    effectdateLabel.setText(date);
                }
            }
        } else {
            // 显示html 内容
            this.getView().setVisible(Boolean.TRUE, "htmlap");
            this.getView().setVisible(Boolean.FALSE,"defaultshowflextitle");
            this.getView().setVisible(Boolean.FALSE,"defaultshowlabel");
            // Placeholders are found in the tag-free text but replaced inside the original HTML,
            // so the markup around them is kept.
            String pcText = removeHtmlTag(msgContent);
            String repacePText = replaceRichText(msgContent, pcText);
            Html htmlAp = this.getControl("htmlap");
            htmlAp.setConent(repacePText);
            if (HRStringUtils.isNotEmpty(imageUrl)) {
                Image image = this.getControl("imageshow");
                image.setUrl(imageUrl);
            } else {
                // With no image URL, the whole picture panel is hidden rather than left showing an
                // empty image.
                this.getView().setVisible(Boolean.FALSE, "picpanelap");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 标记数据未修改
        this.getModel().setDataChanged(false);
    }


    private void putFieldMap() {
        // The keys include the brackets so they match exactly the substrings that replaceRichText
        // collects.
        fieldMap.put("[cerstand]", "cerstand.name");
        fieldMap.put("[cerlevel]", "cerlevel.name");
        fieldMap.put("[enabledate]", "enabledate");
        fieldMap.put("[disenabledate]", "disenabledate");
        fieldMap.put("[applyperson]", "person.name");
        // 主管
        fieldMap.put("[supervisor]", "supervisor.name");
    }


    // 去除HTML标签
    private String removeHtmlTag(String rich) {
        // The pattern matches a '<', any run of characters other than '<', then '>'. For example,
        // "<p>Hi [cerstand]</p>" becomes "Hi [cerstand]".
        return rich.replaceAll("<[.[^<]]*>", "");
    }

    /**
     * 替换富文本中标签
     */
    private String replaceRichText(String pcContent, String pcText) {
        // 获取文本中所有字段标签
        List<String> fieldList = new ArrayList();
        // startFlag counts '[' and endFlag counts ']'. start is updated only by a '[' that opens
        // an outermost group, and a group is captured when the two counts become equal. For
        // "a[b[c]]", start is 1, the inner '[' leaves it alone, and the second ']' captures
        // "[b[c]]".
        int start = 0;
        int startFlag = 0;
        int endFlag = 0;
        for (int i = 0; i < pcText.length(); i++) {
            if (pcText.charAt(i) == '[') {
                startFlag++;
                if (startFlag == endFlag + 1) {
                    start = i;
                }
            } else if (pcText.charAt(i) == ']') {
                endFlag++;
                if (endFlag == startFlag) {
                    fieldList.add(pcText.substring(start, i+1));
                }
            }
        }
        // Without placeholders, the HTML comes back as configured.
        if (fieldList.size() == 0) {
            return pcContent;
        }
        Map<String, String> richTextMap = new HashMap<>();
        // Keyed by field key, with the tag as the value. Repeated tags collapse into one entry,
        // and unknown tags all share the null key, where the last one seen wins.
        fieldList.forEach((field) -> {
            String s = richTextMap.put(fieldMap.get(field), field);
        });

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Uses the formPkId custom parameter, the same one loadCustomControlMetas uses to open
        // the bill, and falls back to the id of the loaded bill when it is absent.
        Object pkParam = customParams.get("formPkId");
        String formPkId = pkParam == null ? null : pkParam.toString();
        // A non-empty formPkId has to be numeric, or parseLong throws NumberFormatException.
        long appealDealId = HRStringUtils.isNotEmpty(formPkId) ? Long.parseLong(formPkId)
                : this.getModel().getDataEntity().getLong("id");
        DynamicObject appealDealInfo = appealDealApplicationService.queryAppealById("id,cerapply," +
                "cerapply.id,cerstand,cerstand.name,cerlevel,cerlevel.name,person,person.name", appealDealId);
        String replaceStr = pcContent;
        // Both date placeholders look up the credential record through this apply id.
        Long cerapplyId = appealDealInfo.getLong("cerapply.id");
        for (Map.Entry<String, String> entry : richTextMap.entrySet()) {
            if ("enabledate".equals(entry.getKey()) || "disenabledate".equals(entry.getKey())) {
                // The record is queried once per date entry. When it is missing, the tag is left
                // in the text unchanged.
                DynamicObject redordInfo = (DynamicObject)RECORD_SERVICE.querypRecordByApplyId("id,enabledate,disenabledate", cerapplyId);
                if (redordInfo == null) {
                    logger.info("replaceRichText method redordInfo is null, cerapplyId value is {}", cerapplyId);
                    continue;
                }
                Date date = redordInfo.getDate(entry.getKey());
                if (!HRObjectUtils.isEmpty(date)) {
                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                    String formatDate = sdf.format(date);
                    // String.replace swaps every occurrence of the literal tag, so a placeholder
                    // used twice is filled in both places with the yyyy-MM-dd date.
                    replaceStr = replaceStr.replace(entry.getValue(), formatDate);
                } else {
                    replaceStr = replaceStr.replace(entry.getValue(), "");
                }
            } else if ("supervisor.name".equals(entry.getKey())) {
                // 主管替换单独写
                long personId = appealDealInfo.getLong("person.id");
                Map<String, Object> supervisorMap = HRPI_SERVICE.getSupervisor(personId);
                if (!supervisorMap.isEmpty()) {
                    // With a supervisor found, the tag takes "superior.name"; with an empty map,
                    // it becomes a single space instead of being removed.
                    String superiorName = (String) supervisorMap.get("superior.name");
                    replaceStr = replaceStr.replace(entry.getValue(), superiorName);
                } else {
                    replaceStr = replaceStr.replace(entry.getValue(), " ");
                }
            } else {
                // Skips an empty key, such as the null key that unknown tags produce, so those
                // tags stay in the text.
                if (!HRObjectUtils.isEmpty(entry.getKey())) {
                    // The remaining keys, such as "cerstand.name" or "person.name", are read
                    // directly from the appeal, and an empty value removes the tag.
                    replaceStr = replaceStr.replace(entry.getValue(), HRObjectUtils.isEmpty(appealDealInfo.getString(entry.getKey()))
                            ? "" : appealDealInfo.getString(entry.getKey()));
                }
            }
        }
        return replaceStr;
    }

}
