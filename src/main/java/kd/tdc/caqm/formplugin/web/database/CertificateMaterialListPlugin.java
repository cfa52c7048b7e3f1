/*
 * Turns a click on the attachment-name link in a material list into file downloads instead of the
 * list's default link action. The focused row's primary key is used to load that record's
 * attachment collection through the material service. Each attachment's stored url, when not
 * empty, is expanded to a full address and passed to the view's download.
 */
package kd.tdc.caqm.formplugin.web.database;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.MaterialApplicationService;

public class CertificateMaterialListPlugin extends HRDataBaseList {
    private static final Log logger = LogFactory.getLog(CertificateMaterialListPlugin.class);

    private static final String KEY_ATTACHMENTNAME = "materialattach_name";
    private final MaterialApplicationService MATERIAL_SERVICE = (MaterialApplicationService) ServiceFactory
            .getService(MaterialApplicationService.class);


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (StringUtils.equals(KEY_ATTACHMENTNAME, args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the list's own hyperlink handling for this column; clicks on other
            // columns are not touched.
            args.setCancel(true);
            // Only the materialattach property is requested for the focused row, which is all the
            // loop below reads.
            DynamicObject billInfo = MATERIAL_SERVICE.queryOne("materialattach", ((ListView) this.getView()).getFocusRowPkId());
            logger.info("FocusRowPkId:{}",((ListView) this.getView()).getFocusRowPkId());
            DynamicObjectCollection attachments = billInfo.getDynamicObjectCollection("materialattach");
            for (DynamicObject attachment : attachments) {
                String url = attachment.getDynamicObject("fbasedataid").getString("url");
                logger.info("CertificateMaterialListPlugin billListHyperLinkClick attachurl ===== " + url);
                // Attachments whose url is empty are skipped, and the others each cause their own
                // download call, so a record with two attachments triggers two downloads.
                if (!HRObjectUtils.isEmpty(url)) {
                    String urlText = UrlService.getAttachmentFullUrl(url);
                    logger.info("CertificateMaterialListPlugin billListHyperLinkClick attachurl ===== " + urlText);
                    // The form id and app id are appended as extra query parameters to the full
                    // attachment url.
                    this.getView().download(urlText + "&fId=caqm_cermaterial&appId=caqm");
                }
            }
        }
    }
}
