/*
 * Fills the mobile page that a scanned QR code opens. Using the "id" show parameter, it reads two
 * fields of one caqm_cermessconfig record: movecontent_tag is shown in an HTML control and
 * selectcustompicmove in a background image. When no record matches, the page is left as created.
 * When no picture is set, the picture panel is hidden instead of showing an empty image.
 */
package kd.tdc.caqm.formplugin.web.config;

import java.text.MessageFormat;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @desc: 二维码跳转界面
 */
public class CerMessConfigCodeShowPlugin extends HRDataBaseEdit {

    private static final Log logger = LogFactory.getLog(CerMessConfigCodeShowPlugin.class);
    /**
     * html控件的AP
     */
    private static final String HTMLAP = "htmlap";
    /**
     * 背景图控件的AP
     */
    private static final String BACKGROUNDAP = "backgroundap";


    /**
     * 创建界面：按传入的id加载移动端内容和背景图
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        logger.info("CerMessConfigCodeShowPlugin afterCreateNewData start");
        IFormView view = getView();
        //id传过来
        Long id = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
        logger.info(MessageFormat.format("====CerMessConfigCodeShowPlugin id==={0}", id));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("caqm_cermessconfig");
        // Only the two fields this page shows are queried, which keeps the lookup to one small
        // original record.
        DynamicObject cerMessConfigObj = serviceHelper.queryOriginalOne("selectcustompicmove,movecontent_tag", id);
        logger.info(MessageFormat.format("====welcomeLetterObj result==={0}", cerMessConfigObj));
        // A missing record leaves both controls at their defaults and the picture panel visible.
        if (cerMessConfigObj == null) {
            return;
        }
        String moveContent = cerMessConfigObj.getString("movecontent_tag");
        Html htmlAp = view.getControl(HTMLAP);
        // Paragraph tags are rewritten for the HTML control: an opening "<p" tag becomes "<div" and "</p>"
        // becomes "<br />", so "<p>a</p>" becomes "<div>a<br />". Null content is passed through
        // as is.
        htmlAp.setConent(moveContent == null ? moveContent : moveContent.replace("</p>", "<br />").replaceAll("<p(?=[\\s>/])", "<div"));

        String selectCustomPicture = cerMessConfigObj.getString("selectcustompicmove");
        // A null or empty picture value hides the whole "picpanelap" panel; otherwise the stored
        // value is used directly as the image URL.
        if (!HRStringUtils.isEmpty(selectCustomPicture)) {
            Image backGroundAp = view.getControl(BACKGROUNDAP);
            backGroundAp.setUrl(selectCustomPicture);
        }else {
            getView().setVisible(Boolean.FALSE, "picpanelap");
        }
    }
}
