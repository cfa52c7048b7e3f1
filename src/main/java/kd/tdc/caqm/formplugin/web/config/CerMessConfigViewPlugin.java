/*
 * Renders a preview from the parent form's current state. The parent's selectcustompicpc value
 * becomes the background image, or the picture panel is hidden when that value is empty. The text
 * of the parent's PC rich-text editor fills the HTML view, and an empty or null editor text is
 * shown as an empty string.
 */
package kd.tdc.caqm.formplugin.web.config;

import java.util.EventObject;

import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.RichTextEditor;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class CerMessConfigViewPlugin extends HRDataBaseEdit {


    /**
     * 界面数据加载
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String picture = getView().getParentView().getModel().getDataEntity().getString("selectcustompicpc");
        //表单控件
        RichTextEditor pcEdit = (RichTextEditor) getView().getParentView().getControl("richtexteditorpcap");
        //获取编辑器中输入的自定义内容
        String richtext = HRStringUtils.isEmpty((String) pcEdit.getText() )? "" :  pcEdit.getText();
        Image backgroundap = this.getControl("imageap");

        if (!HRStringUtils.isEmpty(picture)) {
            backgroundap.setUrl(picture);
        }else {
            getView().setVisible(Boolean.FALSE, "picpanelap");
        }
        Html htmlAp = this.getControl("htmlapview");
        htmlAp.setConent(richtext);
    }
}
