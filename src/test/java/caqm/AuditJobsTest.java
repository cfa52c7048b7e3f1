/*
 * Tests the certification result notices, the appeal button on the failure notice and two workflow
 * callbacks that write back to an application, all against records seeded from bench.json. Each
 * test starts from a cleared store reloaded with that seed, so records saved by one test are not
 * seen by the next. The request language is reset to zh_CN after each test because audit4 switches
 * it to en_US. Notices are opened through the shared FormHost with the application id passed as
 * the formPkId custom parameter. Rendered values are read back from each control's shown map.
 */
package caqm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormHost;
import host.HostView;
import host.Store;
import host.Workflow;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.lang.Lang;

/** Jobs AUDIT-1..4: the result notice, the appeal entry and the two workflow plug-ins. */
class AuditJobsTest {

    /**
     * One host per test instance; JUnit 5 creates a new instance for every test method by default,
     * so views opened in one test are not visible in another.
     */
    private final FormHost host = new FormHost();

    @BeforeEach
    void seed() {
        // Clearing before loading makes the seed replace, rather than merge with, records saved
        // earlier; audit1, audit3 and audit4 all save or change applications.
        Store.get().clear();
        Store.get().loadResource("bench.json");
    }

    @AfterEach
    void language() {
        // RequestContext.get() holds the language outside any single view, so the en_US set in
        // audit4 would otherwise stay in effect for later tests.
        RequestContext.get().setLang(Lang.zh_CN);
    }

    /**
     * The notice has no primary key of its own; the application id travels as text in formPkId, so
     * 150223L becomes "150223".
     */
    private HostView notice(String formId, long applyId) {
        return host.open(formId, null, Map.of("formPkId", String.valueOf(applyId)));
    }

    /**
     * Reads one entry of what a control last rendered, such as "text" for a label or "conent" for
     * the rich-text panel; an entry the control never rendered reads as null.
     */
    private static Object shown(HostView view, String key, String what) {
        return ((Control) view.getControl(key)).getShown().get(what);
    }

    @Test
    @DisplayName("AUDIT-1 the success notice shows standard, level, manager and effective date; rich text fills its tokens")
    void audit1() {
        // On the success notice the rich-text panel stays hidden and four labels are filled from
        // the application's standard, level, manager and effective date.
        HostView view = notice("caqm_cersucceedresult", 150223L);
        assertFalse(view.isVisible("htmlap"));
        assertEquals(List.of("Java engineer", "Level 3", "王芳", "2024-03-01"), List.of(shown(view, "devstand", "text"),
            shown(view, "resultlevel", "text"), shown(view, "managername", "text"), shown(view, "effectdate", "text")));
        // Filling the labels is expected to leave the model unchanged, so the values are rendered
        // into the controls rather than written as data changes.
        assertFalse(view.getModel().getDataChanged());
        // The failure notice swaps the default label and picture for the rich-text panel.
        view = notice("caqm_cerfailresult", 150225L);
        assertTrue(view.isVisible("htmlap"));
        assertFalse(view.isVisible("defaultshowlabel") || view.isVisible("picpanelap"));
        // The expected markup shows each substituted value wrapped in a span element inside the
        // stored message.
        assertEquals("<p>Dear <span>Li Lei</span>, level <span>Level 3</span> from 2024-05-01, Wang Fang [unknown]</p>",
            shown(view, "htmlap", "conent"));
        // Saving a message with no tokens checks, on the next open of the same application, that
        // plain markup passes through untouched.
        DynamicObject apply = Store.get().load("caqm_cerapplybill", 150225L);
        apply.set("msgcontent_tag", "<p><b>Thank you</b></p>");
        Store.get().save(apply);
        assertEquals("<p><b>Thank you</b></p>", shown(notice("caqm_cerfailresult", 150225L), "htmlap", "conent"), "no token: the markup stays");
    }

    @Test
    @DisplayName("AUDIT-1 a formPkId of no application sets nothing")
    void audit1NoApplication() {
        // Id 159999 matches no seeded application: the labels stay unset (null), yet the failure
        // form still shows its rich-text panel.
        HostView view = notice("caqm_cerfailresult", 159999L);
        assertNull(shown(view, "devstand", "text"));
        assertTrue(view.isVisible("htmlap"));
    }

    @Test
    @DisplayName("AUDIT-2 a failed result opens a new appeal, an unsubmitted appeal opens for editing")
    void audit2() {
        // Application 150221 has no appeal, so the button opens a new appeal bill in a main-window
        // tab; fromsource and the application id reach it as custom parameters.
        HostView view = notice("caqm_cerfailresult", 150221L);
        host.itemClick(view, "appealtoolbar", "appealbtn");
        BillShowParameter p = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("caqm_cerappealbill", p.getFormId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals(OperationStatus.ADDNEW, p.getStatus());
        assertEquals(Map.of("fromsource", "fromsource", "cerapply", 150221L), p.getCustomParams());
        // Application 150222 already has the unsubmitted appeal 150601, which is opened by its
        // primary key in edit status instead of as a new bill.
        view = notice("caqm_cerfailresult", 150222L);
        host.itemClick(view, "appealtoolbar", "appealbtn");
        p = (BillShowParameter) view.getShownForms().get(0);
        assertEquals(OperationStatus.EDIT, p.getStatus());
        assertEquals(150601L, p.getPkId());
    }

    @Test
    @DisplayName("AUDIT-2 a passed result or an appeal in process is refused with a tip")
    void audit2Refused() {
        // Application 150223 is the passed one, so the click ends in the passed-result tip.
        HostView view = notice("caqm_cerfailresult", 150223L);
        host.itemClick(view, "appealtoolbar", "appealbtn");
        assertEquals(List.of("tip: 您的认证结果已更新为通过，无需申诉。"), view.getNotifications());
        // Application 150224 already has an appeal in process, giving the duplicate-appeal tip;
        // the empty shown-form list confirms no appeal bill was opened.
        view = notice("caqm_cerfailresult", 150224L);
        host.itemClick(view, "appealtoolbar", "appealbtn");
        assertEquals(List.of("tip: 您已提起过该申请单的申诉流程，请勿重复发起。"), view.getNotifications());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    @DisplayName("AUDIT-3 the audit reject resets the application to re-audit, also a second time")
    void audit3() {
        // Notifying the same reject task twice must end in the same state (activity status 5,
        // audit status 0), so the reset has to work on an application it already reset.
        Workflow.notify(150801L);
        Workflow.notify(150801L);
        DynamicObject apply = Store.get().load("caqm_cerapplybill", 150231L);
        assertEquals("5", apply.getString("actvstatus"));
        assertEquals("0", apply.getString("cerauditstatus"));
        // The seed for task 150803 holds a value that fails number parsing, and notify is expected
        // to let the NumberFormatException escape.
        assertThrows(NumberFormatException.class, () -> Workflow.notify(150803L));
    }

    @Test
    @DisplayName("AUDIT-4 the task's assignee, time and opinion in the current language are written as termination data")
    void audit4() {
        // The opinion is written in the request language, so under zh_CN the reason holds the
        // seeded Chinese opinion and the assignee 150003 is stored as terminater.
        Workflow.notify(150802L);
        DynamicObject apply = Store.get().load("caqm_cerapplybill", 150232L);
        assertEquals("不同意", apply.getString("terreason"));
        assertEquals(150003L, apply.getLong("terminater"));
        assertNotNull(apply.getDate("terminatetime"));
        // The review form and the head card embedded in it read the written termination data back
        // from the same application record.
        HostView review = host.open("caqm_qualexamine", 150232L);
        assertEquals("不同意", review.data().getString("terreason"), "the review form reads the same record");
        assertEquals("王芳", host.card(review, "billinfopanelview").getModel().getValue("terminater"), "the head card names the assignee");
        RequestContext.get().setLang(Lang.en_US);
        // Re-notifying after switching to en_US overwrites the reason with the English opinion.
        Workflow.notify(150802L);
        assertEquals("Disagree", Store.get().load("caqm_cerapplybill", 150232L).getString("terreason"));
        // After task 150804 the reason reads null, so that notification clears the earlier value
        // rather than keeping it.
        Workflow.notify(150804L);
        assertNull(Store.get().load("caqm_cerapplybill", 150232L).getString("terreason"));
    }
}
