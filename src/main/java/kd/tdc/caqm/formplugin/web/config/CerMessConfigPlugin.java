/*
 * Drives an edit form that configures message content for two notification channels, a mobile
 * (APP) side and a PC side. Each side has its own rich-text editor, HTML preview, channel checkbox
 * and background-image choice. registerListener wires up the tab, upload and label-click handlers,
 * and afterBindData pushes stored model values into the preview controls. propertyChanged, upload,
 * click and customEvent then keep model fields such as movecontent_tag, bakimagemoverad and
 * selectcustompicmove (and their pc counterparts) in step with those controls. Before save,
 * beforeDoOperation clears content for an unchecked channel and fills the notify text and blank
 * name translations; the preview label either saves and opens a QR preview (mobile tab) or opens a
 * view form (PC tab).
 */
package kd.tdc.caqm.formplugin.web.config;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.StringUtils;
import kd.bos.utils.KDEncodeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class CerMessConfigPlugin extends HRDataBaseEdit implements UploadListener, TabSelectListener {

    /**
     * Built-in background images shared by both channels; the same two paths back the sample
     * thumbnails set in afterBindData.
     */
    private static final String BG_IMAGE1 = "/images/pc/emotion/hr_tgrz_280_160.png";
    private static final String BG_IMAGE2 = "/images/pc/emotion/hr_wtgrz_280_160.png";
    /**
     * Maps the mobile background radio values to built-in images: "1" gives BG_IMAGE1 and "2"
     * gives BG_IMAGE2. Values "3" and "4" are handled in setMoveBakImage and are not keys here.
     */
    private static final Map<String, String> BG_IMAGE_MAP = new HashMap<>(6);

    /**
     * PC counterpart of BG_IMAGE_MAP, keyed by the PC radio values "5" and "6"; "7" and "8" are
     * handled in setPcImage.
     */
    private static final Map<String, String> BG_IMAGE_PCMAP = new HashMap<>(6);

    static {

        BG_IMAGE_MAP.put("1", BG_IMAGE1);
        BG_IMAGE_MAP.put("2", BG_IMAGE2);

        BG_IMAGE_PCMAP.put("5", BG_IMAGE1);
        BG_IMAGE_PCMAP.put("6", BG_IMAGE2);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Tab changes go to tabSelected, which swaps the preview panel and reloads the content of
        // the selected channel.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);

        // The same label gets both click and upload listeners; the upload goes to upload(), which
        // stores the first returned URL in custompicmove.
        addClickListeners("cuspicturemove");
        Label cusPictureMove = this.getView().getControl("cuspicturemove");
        cusPictureMove.addUploadListener(this);

        // Each placeholder label below appends its bracketed token to the mobile editor's content
        // through click().
        Label cerStandLabel = this.getView().getControl("cerstandlabel");
        cerStandLabel.addClickListener(this);

        Label cerLeveLabel = this.getView().getControl("cerlevelabel");
        cerLeveLabel.addClickListener(this);

        Label enableDateLabel = this.getView().getControl("enabledatelabel");
        enableDateLabel.addClickListener(this);

        Label disEnableDateLabel = this.getView().getControl("disenabledatelabel");
        disEnableDateLabel.addClickListener(this);

        Label applyPersonLabel = this.getView().getControl("applypersonlabel");
        applyPersonLabel.addClickListener(this);

        Label superVisorLabel = this.getView().getControl("supervisorlabel");
        superVisorLabel.addClickListener(this);

        // 注册pc的组件
        addClickListeners("cuspicturepc");
        // PC counterparts: the upload fills custompicpc, and the labels append tokens to the PC
        // editor.
        Label cusPicturePc = this.getView().getControl("cuspicturepc");
        cusPicturePc.addUploadListener(this);

        Label cerStandPcLabel = this.getView().getControl("cerstandpclabel");
        cerStandPcLabel.addClickListener(this);

        Label cerLevePcLabel = this.getView().getControl("cerlevepclabel");
        cerLevePcLabel.addClickListener(this);

        Label enableDatePcLabel = this.getView().getControl("enabledatepclabel");
        enableDatePcLabel.addClickListener(this);

        Label disEnableDatePcLabel = this.getView().getControl("disenabledatepclabel");
        disEnableDatePcLabel.addClickListener(this);

        Label applyPersonPcLabel = this.getView().getControl("applypersonpclabel");
        applyPersonPcLabel.addClickListener(this);

        Label superVisorPcLabel = this.getView().getControl("supervisorpclabel");
        superVisorPcLabel.addClickListener(this);

        // The preview label opens either the QR preview or the page view, depending on the current
        // tab (see showPageOrQRViewForm).
        Label pagePreview = this.getView().getControl("pagepreview");
        pagePreview.addClickListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Fixed sample thumbnails for the two built-in background options on each channel; they do
        // not depend on the record.
        Image bakImageAp = (Image)this.getControl("imageap");
        bakImageAp.setUrl(BG_IMAGE1);

        bakImageAp = (Image) this.getControl("imageap1");
        bakImageAp.setUrl(BG_IMAGE2);

        // pc端的背景图
        bakImageAp = (Image) this.getControl("imagepcap");
        bakImageAp.setUrl(BG_IMAGE1);

        bakImageAp = (Image) this.getControl("imagepcap1");
        bakImageAp.setUrl(BG_IMAGE2);

        DynamicObject dataEntity = getModel().getDataEntity();
        // 设置内容
        setMoveContent();
        setPcContent();

        // With isInit true, selectcustompicmove and selectcustompicpc are written only when still
        // null, so a stored resolved URL is kept on load.
        setMoveBakImage(true);
        setPcImage(true);

        // The preview area follows the mobile channel checkbox: checked shows the phone panel and
        // the scan-preview label, unchecked shows the PC panel and the page-preview label.
        if (dataEntity.getBoolean("movecheckbox")) {
            showHidePhonePreview(true);
        }else {
            showHidePhonePreview(false);
        }

        // Resets the dirty flag after the model writes that setMoveBakImage and setPcImage make
        // while loading, so a freshly opened record does not count as edited.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only button operations are inspected, and of these only save and saveandnew change
        // anything below.
        if (!FormOperate.class.isInstance(source)) {
            return;
        }
        FormOperate button = (FormOperate) source;
        String operateKey = button.getOperateKey();
        DynamicObject dataEntity = getModel().getDataEntity();

        // 保存前的处理
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "saveandnew")) {
            RichTextEditor richTextEditor = this.getView().getControl("richtexteditorap");
            RichTextEditor richTextPcEditor = this.getView().getControl("richtexteditorpcap");
            String moveText = richTextEditor.getText();
            String pcText = richTextPcEditor.getText();

            // The check uses the editor's current text, not the stored field. If the mobile
            // channel is unchecked but the editor holds text, the editor, the preview and every
            // mobile field are cleared, and the background radio falls back to "1" (the first
            // built-in image).
            if (!HRStringUtils.isEmpty(moveText) && !dataEntity.getBoolean("movecheckbox")) {
                richTextEditor.setText("");
                Html htmlAp = (Html) this.getControl("htmlap");
                htmlAp.setConent("");

                // 清空移动端的编辑器的值
                dataEntity.set("movecontent", "");
                dataEntity.set("movecontent_tag", "");
                dataEntity.set("bakimagemoverad", "1");
                dataEntity.set("custompicmove", "");
                dataEntity.set("selectcustompicmove", "");

            }

            // Same reset for the PC side; the PC radio falls back to "5", the first built-in PC
            // image.
            if (!HRStringUtils.isEmpty(pcText) && !dataEntity.getBoolean("pccheckbox")) {
                richTextPcEditor.setText("");
                Html htmlPcAp = (Html) this.getControl("htmlpcap");
                htmlPcAp.setConent("");

                // 清空PC端的编辑器的值
                dataEntity.set("pccontent", "");
                dataEntity.set("pccontent_tag", "");
                dataEntity.set("bakimagepcrad", "5");
                dataEntity.set("custompicpc", "");
                dataEntity.set("selectcustompicpc", "");

            }

            // 处理通知渠道
            Boolean moveCheckbox = dataEntity.getBoolean("movecheckbox");
            Boolean pcCheckbox = dataEntity.getBoolean("pccheckbox");

            // Both checked gives "PC端、APP端", only mobile gives "APP端" and only PC gives "PC端". If
            // neither is checked, notify keeps its previous value.
            if (moveCheckbox && pcCheckbox) {
                dataEntity.set("notify", ResManager.getLocaleString("PC端、APP端", "CerMessConfigPlugin_6", "tdc-caqm-formplugin"));
            } else if (moveCheckbox) {
                dataEntity.set("notify", ResManager.getLocaleString("APP端", "CerMessConfigPlugin_8", "tdc-caqm-formplugin"));
            } else if (pcCheckbox) {
                dataEntity.set("notify", ResManager.getLocaleString("PC端", "CerMessConfigPlugin_7", "tdc-caqm-formplugin"));
            }

            // 处理多语言名称，为空则设置为当前语言的值
            OrmLocaleValue name = (OrmLocaleValue) dataEntity.getLocaleString("name");
            String localeValue = name.getLocaleValue();
            Set<Map.Entry<String, String>> entries = name.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                if (HRStringUtils.isEmpty(entry.getValue())) {
                    name.setItem(entry.getKey(), localeValue);
                }
            }
        }
    }

    /**
     * 设置移动端指定的背景图片
     *
     */
    private void setMoveBakImage(boolean isInit) {

        // 根据初始值处理自定义按钮
        String customPicMove = (String) getModel().getValue("custompicmove");
        // With no uploaded custom picture, the custom-picture field is hidden and the upload area
        // is shown; once a picture exists, this is reversed.
        if (StringUtils.isEmpty(customPicMove)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "custompicmove" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "cuspicturemoveap" });
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { "custompicmove" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "cuspicturemoveap" });
        }

        // Spaces are stripped from the radio value before matching, so " 4" is treated as "4". The
        // stripped value is written back to the model below.
        String bakImageMoverad = (String) getModel().getValue("bakimagemoverad");
        String bakImageMoveradReplace = bakImageMoverad.replace(" ", "");
        Image backgroundap = (Image) this.getControl("backgroundmoveap");

        String selectCustomPicMove = "";
        // "4" shows the uploaded custom picture resolved to a full URL, and "3" hides the
        // background. Any other value is looked up in BG_IMAGE_MAP, so "2" shows BG_IMAGE2.
        if (HRStringUtils.equals("4", bakImageMoveradReplace)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "backgroundmoveap" });

            // 获取自定义图片地址
            selectCustomPicMove = HRImageUrlUtil.getImageFullUrl(customPicMove);
            backgroundap.setUrl(selectCustomPicMove);
        } else if (HRStringUtils.equals("3", bakImageMoveradReplace)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "backgroundmoveap" });

        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { "backgroundmoveap" });

            // 获取图片地址
            selectCustomPicMove = BG_IMAGE_MAP.get(bakImageMoveradReplace);
            backgroundap.setUrl(selectCustomPicMove);

        }
        getModel().setValue("bakimagemoverad",bakImageMoveradReplace);
        // 非初始化或尚未赋值时，修改值
        Object moveValue = getModel().getValue("selectcustompicmove");
        if (!isInit || (moveValue == null)) {
            // 给selectcustompicmove赋值
            getModel().setValue("selectcustompicmove", selectCustomPicMove);
        }
    }

    /**
     * Whenever no custom picture is stored, the matching radio falls back to its first built-in
     * option: "1" for mobile and "5" for PC. So after a custom picture is cleared, the choice of
     * "4" or "8" made just before is undone.
     */
    private void setInitButton(DynamicObject bill) {
        if (HRStringUtils.isEmpty(bill.getString("custompicmove"))) {
            getModel().setValue("bakimagemoverad", "1");
        }

        if (HRStringUtils.isEmpty(bill.getString("custompicpc"))) {
            getModel().setValue("bakimagepcrad", "5");
        }
    }

    /**
     * 设置PC端指定的背景图片
     *
     */
    private void setPcImage(boolean isInit) {

        // 根据初始值处理自定义按钮
        String customPicPc = (String) getModel().getValue("custompicpc");
        // Mirrors setMoveBakImage for the PC side: with no custom picture, the field is hidden and
        // the upload area is shown.
        if (StringUtils.isEmpty(customPicPc)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "custompicpc" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "cuspicturepcap" });
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { "custompicpc" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "cuspicturepcap" });
        }

        String bakImagePcrad = (String) getModel().getValue("bakimagepcrad");
        String bakImagePcradReplace = bakImagePcrad.replace(" ", "");
        String selectCustomPicPc = "";
        Image backgroundpcap = (Image) this.getControl("backgroundpcap");
        // PC radio values: "8" shows the uploaded custom picture, "7" hides the background, and
        // "5" or "6" are looked up in BG_IMAGE_PCMAP.
        if (HRStringUtils.equals("8", bakImagePcradReplace)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "backgroundpcap" });

            // 获取自定义图片地址
            selectCustomPicPc = HRImageUrlUtil.getImageFullUrl(customPicPc);
            backgroundpcap.setUrl(selectCustomPicPc);
        } else if (HRStringUtils.equals("7", bakImagePcradReplace)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "backgroundpcap" });
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { "backgroundpcap" });

            // 获取图片地址
            selectCustomPicPc = BG_IMAGE_PCMAP.get(bakImagePcradReplace);
            backgroundpcap.setUrl(selectCustomPicPc);

        }
        getModel().setValue("bakimagepcrad", bakImagePcradReplace);
        // As on the mobile side, the resolved PC URL replaces selectcustompicpc unless this is
        // init and a value already exists.
        Object pcValue = getModel().getValue("selectcustompicpc");
        if (!isInit || (pcValue == null)) {
            getModel().setValue("selectcustompicpc", selectCustomPicPc);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        DynamicObject dataEntity = getModel().getDataEntity();
        switch (name) {
            // A new custom mobile picture selects option "4" before the background is redrawn.
            // setInitButton then reverts to "1" if the picture field is empty.
            case "custompicmove":
                getModel().setValue("bakimagemoverad", "4");
                setMoveBakImage(false);
                setInitButton(dataEntity);
                break;
            case "bakimagemoverad":
                setMoveBakImage(false);
                break;
            // Toggling the mobile box first activates the PC tab; onlyChooseOneMoveBox may then
            // re-check the mobile box and switch back. Example: unchecking mobile while PC is
            // unchecked re-checks mobile and shows the mobile tab.
            case "movecheckbox":
                showMoveOrPcTab("pctabpage");
                onlyChooseOneMoveBox(dataEntity.getBoolean("movecheckbox"),"pccheckbox","movecheckbox","movetabpage");
                // Checkbox toggles are not treated as unsaved edits.
                getModel().setDataChanged(false);

                break;

            // Any change to the stored mobile HTML, from label clicks or editor events, is
            // mirrored into the HTML preview.
            case "movecontent_tag":
                String moveContent = (String) getModel().getValue("movecontent_tag");
                Html htmlAp = (Html)this.getControl("htmlap");
                htmlAp.setConent(moveContent);
                break;
            case "custompicpc":
                getModel().setValue("bakimagepcrad", "8");
                setPcImage(false);
                setInitButton(dataEntity);
                break;
            case "pccontent_tag":
                String pcContent = (String) getModel().getValue("pccontent_tag");
                Html htmlPCAp = (Html) this.getControl("htmlpcap");
                htmlPCAp.setConent(pcContent);
                break;
            case "bakimagepcrad":
                setPcImage(false);
                break;
            // PC mirror of the mobile checkbox case: the mobile tab is activated first, and the PC
            // box is re-checked if both channels would end up unchecked.
            case "pccheckbox":
                showMoveOrPcTab("movetabpage");
                onlyChooseOneMoveBox(dataEntity.getBoolean("pccheckbox"),"movecheckbox","pccheckbox","pctabpage");
                getModel().setDataChanged(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first URL of an upload is kept. Writing it to custompicmove or custompicpc
        // leads propertyChanged to select the custom background option.
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "cuspicturemove":
                Object[] moveUrls = evt.getUrls();
                this.getView().setVisible(Boolean.TRUE, new String[] { "custompicmove" });
                getModel().setValue("custompicmove", moveUrls[0]);
                break;
            case "cuspicturepc":
                Object[] pcUrls = evt.getUrls();
                this.getView().setVisible(Boolean.TRUE, new String[] { "custompicpc" });
                getModel().setValue("custompicpc", pcUrls[0]);
                break;

            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        Control control = (Control) source;
        RichTextEditor edit = this.getView().getControl("richtexteditorap");
        // Both channels' stored HTML is read up front, with null turned into "", whichever label
        // was clicked.
        String richText = (String) getModel().getValue("movecontent_tag");
        richText = HRStringUtils.isEmpty(richText) ? "" : richText;

        RichTextEditor pcEdit = this.getView().getControl("richtexteditorpcap");
        String richPcText = (String) getModel().getValue("pccontent_tag");
        richPcText = HRStringUtils.isEmpty(richPcText) ? "" : richPcText;

        // Each label appends its localized token to the end of the stored HTML, then copies the
        // editor text back into the tag field. Example: "<p>Hi</p>" plus "[cerstand]" gives
        // "<p>Hi</p>[cerstand]", placed after the closing tag rather than inside the paragraph.
        switch (control.getKey()) {
            case "cerstandlabel":
                edit.setText(spliceString(ResManager.loadKDString("[cerstand]", "CerMessConfigPlugin_0", "tdc-caqm-formplugin"), richText).toString());
                getModel().setValue("movecontent_tag", edit.getText());
                break;
            case "cerlevelabel":
                edit.setText(spliceString(ResManager.loadKDString("[cerlevel]", "CerMessConfigPlugin_1", "tdc-caqm-formplugin"), richText).toString());
                getModel().setValue("movecontent_tag", edit.getText());
                break;
            case "enabledatelabel":
                edit.setText(spliceString(ResManager.loadKDString("[enabledate]", "CerMessConfigPlugin_2", "tdc-caqm-formplugin"), richText).toString());
                getModel().setValue("movecontent_tag", edit.getText());
                break;
            case "disenabledatelabel":
                edit.setText(spliceString(ResManager.loadKDString("[disenabledate]", "CerMessConfigPlugin_3", "tdc-caqm-formplugin"), richText).toString());
                getModel().setValue("movecontent_tag", edit.getText());
                break;
            case "applypersonlabel":
                edit.setText(spliceString(ResManager.loadKDString("[applyperson]", "CerMessConfigPlugin_4", "tdc-caqm-formplugin"), richText).toString());
                getModel().setValue("movecontent_tag", edit.getText());
                break;
            case "supervisorlabel":
                edit.setText(spliceString(ResManager.loadKDString("[supervisor]", "CerMessConfigPlugin_5", "tdc-caqm-formplugin"), richText).toString());
                getModel().setValue("movecontent_tag", edit.getText());
                break;
            case "cerstandpclabel":
                pcEdit.setText(spliceString(ResManager.loadKDString("[cerstand]", "CerMessConfigPlugin_0", "tdc-caqm-formplugin"), richPcText).toString());
                getModel().setValue("pccontent_tag", pcEdit.getText());
                break;
            case "cerlevepclabel":
                pcEdit.setText(spliceString(ResManager.loadKDString("[cerlevel]", "CerMessConfigPlugin_1", "tdc-caqm-formplugin"), richPcText).toString());
                getModel().setValue("pccontent_tag", pcEdit.getText());
                break;
            case "enabledatepclabel":
                pcEdit.setText(spliceString(ResManager.loadKDString("[enabledate]", "CerMessConfigPlugin_2", "tdc-caqm-formplugin"), richPcText).toString());
                getModel().setValue("pccontent_tag", pcEdit.getText());
                break;
            case "disenabledatepclabel":
                pcEdit.setText(spliceString(ResManager.loadKDString("[disenabledate]", "CerMessConfigPlugin_3", "tdc-caqm-formplugin"), richPcText).toString());
                getModel().setValue("pccontent_tag", pcEdit.getText());
                break;
            case "applypersonpclabel":
                pcEdit.setText(spliceString(ResManager.loadKDString("[applyperson]", "CerMessConfigPlugin_4", "tdc-caqm-formplugin"), richPcText).toString());
                getModel().setValue("pccontent_tag", pcEdit.getText());
                break;
            case "supervisorpclabel":
                pcEdit.setText(spliceString(ResManager.loadKDString("[supervisor]", "CerMessConfigPlugin_5", "tdc-caqm-formplugin"), richPcText).toString());
                getModel().setValue("pccontent_tag", pcEdit.getText());
                break;
            // The preview target is chosen from the tab open at click time, not from the channel
            // checkboxes.
            case "pagepreview":
                Tab tab = this.getControl("tabap");
                String currentTab = tab.getCurrentTab();
                showPageOrQRViewForm(currentTab);
                break;
            default:
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        String key = e.getKey();
        // The editor reports its content encoded; the decoded text is stored in the tag field, and
        // the tag cases of propertyChanged then refresh the preview.
        if ("richtexteditorap".equals(key)) {
            /* evtargs的值 就是最终的富文本 */
            getModel().setValue("movecontent_tag", KDEncodeUtil.kdDecoding(eventArgs));
        }
        if ("richtexteditorpcap".equals(key)) {
            /* evtargs的值 就是最终的富文本 */
            getModel().setValue("pccontent_tag", KDEncodeUtil.kdDecoding(eventArgs));
        }
    }


    @Override
    public void tabSelected(TabSelectEvent event) {
        // Switching tabs swaps the preview panel and label, refreshes the tab, and re-applies the
        // background with isInit false, so the select URL field is rewritten. It then reloads
        // editor and preview from the stored HTML.
        String tabKey = event.getTabKey();
        switch (tabKey) {
            case "movetabpage":
                showHidePhonePreview(true);
                this.getView().updateView("movetabpage");
                setMoveBakImage(false);
                setMoveContent();

                break;
            case "pctabpage":
                showHidePhonePreview(false);
                this.getView().updateView("pctabpage");
                setPcImage(false);
                setPcContent();
                break;

            default:
                break;
        }
    }

    /**
     * Makes the given tab page the active one in tabap.
     */
    private void showMoveOrPcTab(String pcOrMove) {
        Tab tab = this.getControl("tabap");
        tab.activeTab(pcOrMove);
    }

    /**
     * moveCheckbox is the new value of the box just changed (movebox), and pcbox is the other
     * channel's box. When both are false, the user is warned, movebox is set back to true, and
     * moveTabPage is activated. Example: unchecking PC while mobile is unchecked re-checks
     * pccheckbox and shows pctabpage.
     */
    private void onlyChooseOneMoveBox(boolean moveCheckbox,String pcbox,String movebox,String moveTabPage) {
        DynamicObject messInfo = getModel().getDataEntity();
        boolean pcCheckbox = messInfo.getBoolean(pcbox);
        if (!moveCheckbox && !pcCheckbox) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选至少一个“通知渠道”。", "CerMessConfigPlugin_9", "tdc-caqm-formplugin"));
            getModel().setValue(movebox, true);
            showMoveOrPcTab(moveTabPage);
        }
    }

    /**
     * Copies movecontent_tag into both the mobile editor and its HTML preview, so the two always
     * show the same stored value.
     */
    private void setMoveContent() {
        RichTextEditor editor = this.getView().getControl("richtexteditorap");
        String moveContent = (String) getModel().getValue("movecontent_tag");
        editor.setText(moveContent);
        Html htmlAp = (Html) this.getControl("htmlap");
        htmlAp.setConent(moveContent);
    }

    /**
     * PC counterpart of setMoveContent, driven by pccontent_tag.
     */
    private void setPcContent() {
        RichTextEditor editor = this.getView().getControl("richtexteditorpcap");
        String pcContent = (String) getModel().getValue("pccontent_tag");
        editor.setText(pcContent);
        Html htmlAp = (Html) this.getControl("htmlpcap");
        htmlAp.setConent(pcContent);
    }

    /**
     * The mobile tab saves and opens the QR preview, and the PC tab opens the page view; any other
     * tab key does nothing.
     */
    private void showPageOrQRViewForm(String currentTab) {
            if ("movetabpage".equals(currentTab)) {
                showConfigCodeForm();
            } else if ("pctabpage".equals(currentTab)) {
                showConfigViewForm();
            }
    }

    private void showConfigViewForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The map comes from the new parameter itself and is set back unchanged; no id or other
        // custom parameter is added before the view opens in a new main tab.
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        formShowParameter.setFormId("caqm_cermessconfigview");
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 展示配置后的二维码预览页面
     */
    private void showConfigCodeForm() {
        // 先保存
        getPageCache().put("showConfigCodeStatus",getModel().getValue("status").toString());
        // The current status is cached in the page cache and forced to "A" so that the save runs
        // against that status. The cached value is what gets restored afterwards.
        getModel().setValue("status", "A");
        OperationResult operationResult =
            this.getView().invokeOperation("save");
        // If the save fails, the QR preview is not opened and the cached status is put back on the
        // model.
        if (!operationResult.isSuccess()) {
            getModel().setValue("status", getPageCache().get("showConfigCodeStatus"));
            return;
        }

        // After a successful save, the cached status is put back on the entity and written
        // directly with updateOne. The stored record therefore keeps its original status instead
        // of "A".
        DynamicObject dataEntity = getModel().getDataEntity();
        dataEntity.set("status",getPageCache().get("showConfigCodeStatus"));

        String formId = getModel().getDataEntityType().getName();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formId);
        hrBaseServiceHelper.updateOne(dataEntity);
        // 恢复原状态
        getModel().setValue("status",getPageCache().get("showConfigCodeStatus"));
        // With audit configured for this entity, the bill view follows the restored status: "B"
        // gives SUBMIT, "C" gives AUDIT, and anything else gives EDIT. Without audit it is always
        // EDIT. Both the view and its show parameter are updated.
        if(HRBaseDataConfigUtil.getAudit(formId)){
            String value = (String)getModel().getValue("status");
            if(HRStringUtils.equals("B",value)){
                ((IBillView)this.getView()).setBillStatus(BillOperationStatus.SUBMIT);
                ((BillShowParameter)this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.SUBMIT);
            }else if(HRStringUtils.equals("C",value)) {
                ((IBillView)this.getView()).setBillStatus(BillOperationStatus.AUDIT);
                ((BillShowParameter)this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.AUDIT);

            }else {
                ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
                ((BillShowParameter)this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);

            }
        }else {
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
            ((BillShowParameter)this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
        }
        // 跳转到表单
        long id = (long)getModel().getValue("id");
        IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
        // Drops any ShowNotificationMsg client action already queued in this request before the
        // modal opens.
        service.removeAction("ShowNotificationMsg");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("移动端扫码预览","CerMessConfigPlugin_12","tdc-caqm-formplugin"));
        formShowParameter.setFormId("caqm_cermessconfigcode");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 以编辑态打开
        formShowParameter.setStatus(OperationStatus.EDIT);

        // The modal receives a fixed entity id and the saved record id as custom parameters.
        formShowParameter.setCustomParam("entityid", "caqm_messconfigcodeshow");
        formShowParameter.setCustomParam("id", id);
        this.getView().showForm(formShowParameter);

    }

    /**
     * true shows the phone panel with the "扫码预览" label and hides the PC panel; false shows the PC
     * panel with "页面预览".
     */
    private void showHidePhonePreview(boolean init) {
        Label pagePreview = this.getView().getControl("pagepreview");
        if (init) {
            pagePreview.setText(ResManager.loadKDString("扫码预览","CerMessConfigPlugin_10","tdc-caqm-formplugin"));
        }else {
            pagePreview.setText(ResManager.loadKDString("页面预览","CerMessConfigPlugin_11","tdc-caqm-formplugin"));
        }
        this.getView().setVisible(init, new String[]{ "phoneflexpanel"});
        this.getView().setVisible(!init, new String[]{ "pcflexpanelap"});
    }

    /**
     * Returns richText followed by field, so a token is always appended after the existing
     * content, never inserted at a cursor.
     */
    private StringBuilder spliceString(String field, String richText) {
        StringBuilder strBuff = new StringBuilder();
        strBuff.append(richText);
        strBuff.append(field);
        return strBuff;
    }

}
