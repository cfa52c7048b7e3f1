/*
 * Keeps a rich-text editor and the content_tag field of the form model in step, and stores the URL
 * of an uploaded file. Before data binding, the stored content is copied into the editor. When a
 * save runs, the editor's text is written back into the field first, so the saved record holds
 * what the user typed. A custom event with non-empty arguments also overwrites the field, and an
 * upload puts the first returned URL into the "value" field.
 */
package kd.tdc.caqm.formplugin.web.config;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ConfigApplicationService;

public class CerConfigPlugin extends HRBaseDataCommonEdit implements UploadListener {

    /**
     * 保存
     */
    private static final String OP_SAVE = "save";
    /**
     * 内容字段
     */
    private static final String FIELD_CONTENT_TAG = "content_tag";
    /**
     * 内容富文本控件Key
     */
    private static final String KEY_CONTENTEDITORAP = "richtext";

    /**
     * 旧内容
     */
    private static final String OLD_KEY = "oldKey";

    private static final HRAppCacheImpl APP_CACHE = (HRAppCacheImpl) HRAppCache.get("caqm");

    private final ConfigApplicationService CONFIG_SERVICE = ServiceFactory.getService(ConfigApplicationService.class);

    /**
     * Only the first URL of an upload is kept; a null or empty URL array leaves the "value" field
     * unchanged.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (Objects.isNull(urls) || urls.length < 1){
            return;
        }
        getModel().setValue("value",urls[0]);
    }


    /**
     * The parent runs first, so the editor shows whatever content_tag holds when the page is
     * bound; editor text reaches the model again only when beforeDoOperation copies it back.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 内容回填
        String content = String.valueOf(getModel().getValue(FIELD_CONTENT_TAG));
        RichTextEditor contentEdit = getView().getControl(KEY_CONTENTEDITORAP);
        contentEdit.setText(content);
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
        String eventArgs = evt.getEventArgs();
        // Empty arguments are ignored, so an event without a payload never clears the stored
        // content.
        if (HRStringUtils.isNotEmpty(eventArgs)) {
            getModel().setValue(FIELD_CONTENT_TAG, eventArgs);
        }
    }

    /**
     * 在操作执行前，将内容的值放入内容字段
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only the save operation copies the editor text. An empty editor leaves the earlier
        // content_tag value in place, so emptying the editor alone does not clear the stored
        // content.
        if (operateKey.equals(OP_SAVE)) {
            RichTextEditor contentEdit = getView().getControl(KEY_CONTENTEDITORAP);
            String content = contentEdit.getText();
            if (HRStringUtils.isNotEmpty(content)) {
                getModel().setValue(FIELD_CONTENT_TAG, content);
            }
        }
    }
}
