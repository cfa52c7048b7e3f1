/*
 * Builds the URL that a QR code control opens and sets it after the base class has bound data. The
 * URL points to the mobile page as a guest user, for the form named by the "entityid" show
 * parameter, with the current account id and the "id" parameter. The "type" parameter is added
 * only when it is non-empty, and the final URL is logged before it is set.
 */
package kd.tdc.caqm.formplugin.web.config;

import java.text.MessageFormat;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.QRCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @desc: 系统消息二维码
 */
public class CerMessConfigCodePlugin extends HRDataBaseEdit {

    private static final Log logger = LogFactory.getLog(CerMessConfigCodePlugin.class);
    /**
     * AP二维码
     */
    public static final String QRCODEAP = "qrcodeap";


    /**
     * 绑定数据
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //二维码界面
        String entityId = (String) getView().getFormShowParameter().getCustomParam("entityid");
        //获取系统通知ID
        Object id = getView().getFormShowParameter().getCustomParam("id");
        QRCode qrCode = getView().getControl(QRCODEAP);
        String urlHeader = RequestContext.get().getClientFullContextPath();
        // Example: entity "f", account "1", id "9" and no type give
        // <path>mobile.html?userId=Guest&form=f&accountId=1&id=9. Nothing is put between the
        // context path and the page name, and values are appended without URL encoding.
        StringBuilder url = new StringBuilder().append(urlHeader)
            .append("mobile.html?userId=Guest&form=").append(entityId)
            .append("&accountId=").append(RequestContext.get().getAccountId())
            .append("&id=").append(id);
        String type = (String)getView().getFormShowParameter().getCustomParam("type");
        if (StringUtils.isNotEmpty(type)){
            url.append("&type=").append(type);
        }
        logger.info(MessageFormat.format("CerMessConfigCodePlugin url is {0}",url.toString()));
        qrCode.setUrl(url.toString());
    }
}
