/*
 * Mobile form plugin that titles the page with a standard and level name and renders
 * capacity-group details as an HTML table, both taken from the custom parameters the opening view
 * passed. After binding, the label is set, the table is built and the fold button is hidden.
 * Clicking fold or unfold swaps which of the two labels is visible, records foldStatus in the page
 * cache and rebuilds the table from the same parameters.
 */
package kd.tdc.caqm.formplugin.app.qualification;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.formservice.QualiStandardHtmlTableService;
import kd.tdc.caqm.common.bo.CapacityGroupBo;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 标准能力项详细信息展示插件
 */
public class QualiStandardEditAppPugin extends AbstractMobFormPlugin {
    /**
     * Closing tags appended after the generated body; it ends the table, body and html elements.
     */
    private static final String htmlFoot = "</table></body></html>";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two keys are registered here, and click casts its event source to Label on
        // that basis.
        addClickListeners("fold","unfold");
    }



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        setCertificationName();
        setHtmlContent();
        //展开按钮在页面时默认隐藏
        this.getView().setVisible(false,"fold");
    }

    /**
     * 获取并设置资质认证名称
     */
    private void setCertificationName() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String standName = (String) customParams.get("standName");
        String levelName = (String) customParams.get("levelName");
        Label standLabel = this.getControl("standlabelap");
        // Plain string concatenation: standName "A" and levelName "B" give "A-B", and a missing
        // parameter appears as the text null.
        standLabel.setText(standName + "-" + levelName);
    }


    /**
     * 构建并设置Html富文本资质等级信息明细内容。
     */
    private void setHtmlContent() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String groupBoListStr = (String) customParams.get("groupBoList");
        // With no serialized list, the HTML control is left as it was.
        if (StringUtils.isEmpty(groupBoListStr)) {
            return;
        }
        List<CapacityGroupBo> groupBoList = (List<CapacityGroupBo>) SerializationUtils.deSerializeFromBase64(groupBoListStr);
        String htmlBody = QualiStandardHtmlTableService.appendHtmlBody(groupBoList);
        Html html = this.getControl("htmlap");
        // The content is the head from the service, then the body rows, then htmlFoot, joined in
        // that order.
        html.setConent(CommUtils.appendStr(QualiStandardHtmlTableService.getHtmlHeadStr(this.getView()), htmlBody, htmlFoot));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Label source = (Label) evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals("fold", key)) {
            this.getView().setVisible(false, "fold");
            this.getView().setVisible(true,"unfold");
            //折叠状态
            this.getView().getPageCache().put("foldStatus", null);
            setHtmlContent();
        }
        if (HRStringUtils.equals("unfold", key)) {
            this.getView().setVisible(true, "fold");
            this.getView().setVisible(false,"unfold");
            this.getView().getPageCache().put("foldStatus", "true");
            setHtmlContent();
        }
    }
}
