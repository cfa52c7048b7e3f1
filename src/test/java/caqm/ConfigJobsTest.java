/*
 * Tests drive message-template and rich-text configuration forms through the FormHost harness,
 * then check model values, what each control was last pushed, notifications and records written to
 * Store. Every test opens a view first, acts on it with setValue, click, upload or customEvent,
 * and asserts afterwards. Store is a shared singleton that is reseeded before each test. The field
 * host is per instance, and JUnit 5 creates a new test instance for every test method by default.
 */
package caqm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormHost;
import host.HostBillView;
import host.HostView;
import host.Store;
import kd.bos.bill.BillOperationStatus;
import kd.bos.form.control.Control;
import kd.bos.utils.KDEncodeUtil;

/** Jobs CONFIG-1..9: message templates and rich-text configuration. */
class ConfigJobsTest {

    /**
     * One harness per test instance. Views it opened and host.current() therefore never carry over
     * between tests.
     */
    private final FormHost host = new FormHost();

    @BeforeEach
    void seed() {
        // Clearing before loading stops records saved by an earlier test, such as a previewed new
        // template, from changing counts or values here. Records 9101, 9001 and 9002 come from
        // this seed.
        Store.get().clear();
        Store.get().loadResource("config.json");
    }

    /**
     * Reads one entry from the map of values a control was last pushed. It yields null when that
     * entry was never pushed, and config8 relies on that.
     */
    private static Object shown(HostView view, String key, String what) {
        return ((Control) view.getControl(key)).getShown().get(what);
    }

    @Test
    @DisplayName("CONFIG-1 the editor shows content_tag; a custom event and save write it; an upload sets value")
    void config1() {
        HostView view = host.open("caqm_cerconfig", 9101L);
        // On open the editor is filled from the stored content_tag.
        assertEquals("<p>Welcome</p>", shown(view, "richtext", "text"));
        host.typeRichText(view, "richtext", "<p>Edited</p>");
        assertEquals("<p>Edited</p>", view.getModel().getValue("content_tag"));
        // Two paths are uploaded, but only the first ends up in value.
        host.upload(view, "richtext", "/files/a.png", "/files/b.png");
        assertEquals("/files/a.png", view.getModel().getValue("value"));
        // The custom event carries an empty payload, yet save still stores the typed text, so an
        // empty event does not clear content_tag.
        host.customEvent(view, "richtext", "richtext", "");
        view.invokeOperation("save");
        assertEquals("<p>Edited</p>", Store.get().load("caqm_cerconfig", 9101L).getString("content_tag"),
            "save copies the editor text, as typed");
    }

    @Test
    @DisplayName("CONFIG-1 saving with an empty editor keeps the old content")
    void config1EmptyEditor() {
        HostView view = host.open("caqm_cerconfig", 9101L);
        host.setValue(view, "content_tag", "<p>Kept</p>", -1);
        // The editor is emptied after content_tag was set. Save must leave the model value alone
        // rather than overwrite it with "".
        host.typeRichText(view, "richtext", "");
        view.invokeOperation("save");
        assertEquals("<p>Kept</p>", Store.get().load("caqm_cerconfig", 9101L).getString("content_tag"));
    }

    @Test
    @DisplayName("CONFIG-2 placeholders are appended to the content, editor and preview follow")
    void config2() {
        HostView view = host.open("caqm_cermessconfig", 9001L);
        host.setValue(view, "movecontent_tag", "Dear ", -1);
        // Each label click appends its bracketed placeholder to the current content, in click
        // order. The htmlap preview is refreshed with the same text.
        host.click(view, "cerstandlabel");
        host.click(view, "cerlevelabel");
        assertEquals("Dear [cerstand][cerlevel]", view.getModel().getValue("movecontent_tag"));
        assertEquals("Dear [cerstand][cerlevel]", shown(view, "htmlap", "conent"));
        // The editor payload arrives kdEncoding-encoded. The PC preview shows it decoded,
        // non-ASCII text intact, with the next placeholder appended.
        host.customEvent(view, "richtexteditorpcap", "richtexteditorpcap", KDEncodeUtil.kdEncoding("<p>Hello 你好</p>"));
        host.click(view, "supervisorpclabel");
        assertEquals("<p>Hello 你好</p>[supervisor]", shown(view, "htmlpcap", "conent"));
        // A null content counts as empty, so the result is just the placeholder.
        host.setValue(view, "movecontent_tag", null, -1);
        host.click(view, "applypersonlabel");
        assertEquals("[applyperson]", view.getModel().getValue("movecontent_tag"));
    }

    @Test
    @DisplayName("CONFIG-3 background choices, hidden background and the custom picture upload")
    void config3() {
        HostView view = host.open("caqm_cermessconfig", 9001L);
        // Opening pushes the default picture and keeps the stored custom path without marking the
        // model dirty.
        assertEquals("/images/pc/emotion/hr_wtgrz_280_160.png", shown(view, "imageap1", "url"));
        assertEquals("/bg/move.png", view.getModel().getValue("selectcustompicmove"), "kept on open");
        assertFalse(view.getModel().getDataChanged());
        // Choice "2" shows its picture and also copies that picture's path into
        // selectcustompicmove.
        host.setValue(view, "bakimagemoverad", "2", -1);
        assertEquals("/images/pc/emotion/hr_wtgrz_280_160.png", shown(view, "backgroundmoveap", "url"));
        assertEquals("/images/pc/emotion/hr_wtgrz_280_160.png", view.getModel().getValue("selectcustompicmove"));
        // Choice "7" on the PC side hides the PC background image.
        host.setValue(view, "bakimagepcrad", "7", -1);
        assertFalse(view.isVisible("backgroundpcap"));
        // An upload switches the mobile choice to "4" and shows a download URL built from the host
        // base and the path. The PC choice, "7" before, drops to "5".
        host.upload(view, "cuspicturemove", "a.png");
        assertEquals("4", view.getModel().getValue("bakimagemoverad"));
        assertEquals("http://localhost:8080/ierp/attachment/download.do?path=a.png", shown(view, "backgroundmoveap", "url"));
        assertEquals("5", view.getModel().getValue("bakimagepcrad"), "the PC choice falls back: no custom PC picture");
        // Clearing the custom picture sends the mobile choice back to "1".
        host.setValue(view, "custompicmove", "", -1);
        assertEquals("1", view.getModel().getValue("bakimagemoverad"));
    }

    @Test
    @DisplayName("CONFIG-4 channels: the other tab is activated; both unticked gives the tip and re-ticks")
    void config4() {
        HostView view = host.open("caqm_cermessconfig", 9001L);
        // Unticking one channel makes the other channel's tab current.
        host.setValue(view, "movecheckbox", false, -1);
        assertEquals("pctabpage", shown(view, "tabap", "currentTab"));
        host.tabSelect(view, "tabap", "pctabpage");
        assertEquals("页面预览", shown(view, "pagepreview", "text"));
        assertTrue(view.isVisible("pcflexpanelap"));
        assertFalse(view.isVisible("phoneflexpanel"));
        // Unticking the last channel shows the tip and re-ticks the box. The tab and the clean
        // state stay as they were.
        host.setValue(view, "pccheckbox", false, -1);
        assertEquals("tip: 请勾选至少一个“通知渠道”。", view.getNotifications().get(0));
        assertEquals(true, view.getModel().getValue("pccheckbox"));
        assertEquals("pctabpage", shown(view, "tabap", "currentTab"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    @DisplayName("CONFIG-5 save: an unticked channel is emptied, notify follows the channels, empty names filled")
    void config5() {
        HostView view = host.open("caqm_cermessconfig", 9001L);
        host.setValue(view, "movecheckbox", false, -1);
        // A blank en_US name is filled on save with the text asserted below.
        view.getModel().getDataEntity().getLocaleString("name").setItem("en_US", "");
        view.invokeOperation("save");
        var saved = Store.get().load("caqm_cermessconfig", 9001L);
        // notify names only the ticked channel. The unticked mobile channel has its content
        // emptied and its background choice reset to "1".
        assertEquals("PC端", saved.getString("notify"));
        assertEquals("", saved.getString("movecontent_tag"));
        assertEquals("1", saved.getString("bakimagemoverad"));
        assertEquals("认证通过通知", view.getModel().getDataEntity().getLocaleString("name").getItem("en_US"));
        // Setting the entity directly skips change events, so nothing re-ticks. With no channel
        // ticked, save keeps the previous notify.
        view.getModel().getDataEntity().set("pccheckbox", false);
        view.invokeOperation("save");
        assertEquals("PC端", Store.get().load("caqm_cermessconfig", 9001L).getString("notify"), "neither ticked: kept");
    }

    @Test
    @DisplayName("CONFIG-6 PC preview page reads the parent editor; the mobile preview saves and opens the QR form")
    void config6() {
        HostView view = host.open("caqm_cermessconfig", 9001L);
        // A preview from the PC tab opens the view form. That form shows the choice-5 picture and
        // the parent editor's content.
        host.tabSelect(view, "tabap", "pctabpage");
        host.click(view, "pagepreview");
        HostView preview = host.current();
        assertEquals("caqm_cermessconfigview", preview.getFormId());
        assertEquals("/images/pc/emotion/hr_tgrz_280_160.png", shown(preview, "imageap", "url"), "the PC tab re-pushed choice 5");
        assertEquals("<p>Dear</p>", shown(preview, "htmlapview", "conent"));
        preview.close();
        host.tabSelect(view, "tabap", "movetabpage");
        // A preview from the mobile tab saves first, so the edited content and status "C" reach
        // Store. It then opens the QR form with entityid and id as parameters, and the bill shows
        // AUDIT.
        host.setValue(view, "movecontent_tag", "<p>New</p>", -1);
        host.click(view, "pagepreview");
        HostView qr = host.current();
        assertEquals("caqm_cermessconfigcode", qr.getFormId());
        assertEquals("移动端扫码预览", qr.getFormShowParameter().getCaption());
        assertEquals(Map.of("entityid", "caqm_messconfigcodeshow", "id", 9001L), qr.getFormShowParameter().getCustomParams());
        var saved = Store.get().load("caqm_cermessconfig", 9001L);
        assertEquals("C", saved.getString("status"), "the real status is written back");
        assertEquals("<p>New</p>", saved.getString("movecontent_tag"));
        assertEquals(BillOperationStatus.AUDIT, ((HostBillView) view).getBillStatus());
    }

    @Test
    @DisplayName("CONFIG-6 a new template under audit control with status A previews in EDIT status")
    void config6NewRecord() {
        // A null id opens a new record. Previewing saves it, which brings Store to three
        // templates, and the bill status becomes EDIT.
        HostView view = host.open("caqm_cermessconfig", null);
        host.click(view, "pagepreview");
        assertEquals("caqm_cermessconfigcode", host.current().getFormId());
        assertEquals(BillOperationStatus.EDIT, ((HostBillView) view).getBillStatus());
        assertEquals(3, Store.get().query("caqm_cermessconfig", null, null).size());
    }

    @Test
    @DisplayName("CONFIG-7 the QR code encodes the mobile page URL, with the type only when given")
    void config7() {
        // The QR URL joins the host base, user, form, account and id. type is appended only when
        // it is passed.
        HostView view = host.open("caqm_cermessconfigcode", null, Map.of("entityid", "caqm_messconfigcodeshow", "id", 9001L));
        assertEquals("http://localhost:8080/ierp/mobile.html?userId=Guest&form=caqm_messconfigcodeshow&accountId=caqm_local&id=9001",
            shown(view, "qrcodeap", "url"));
        view = host.open("caqm_cermessconfigcode", null, Map.of("entityid", "x", "id", 1L, "type", "1"));
        assertTrue(((String) shown(view, "qrcodeap", "url")).endsWith("&id=1&type=1"));
    }

    @Test
    @DisplayName("CONFIG-8 the mobile landing page shows the content as divs and the picture, or hides the panel")
    void config8() {
        // The id is given as a string. 9001 renders as divs plus a picture, 9002 has no picture so
        // its panel is hidden, and 1 has no record so nothing is pushed.
        HostView view = host.open("caqm_messconfigcodeshow", null, Map.of("id", "9001"));
        assertEquals("<div>Hi<br />", shown(view, "htmlap", "conent"));
        assertEquals("/bg/move.png", shown(view, "backgroundap", "url"));
        view = host.open("caqm_messconfigcodeshow", null, Map.of("id", "9002"));
        assertFalse(view.isVisible("picpanelap"));
        view = host.open("caqm_messconfigcodeshow", null, Map.of("id", "1"));
        assertNull(shown(view, "htmlap", "conent"));
    }

    @Test
    @DisplayName("CONFIG-9 the list fixes number, name and notify")
    void config9() {
        // Columns print in order, and the fixed ones are marked "(fixed)".
        host.openList("caqm_cermessconfig");
        assertEquals("[number(fixed), name(fixed), notify(fixed), status, enable]",
            ((host.HostListView) host.current()).getColumns().toString());
    }
}
