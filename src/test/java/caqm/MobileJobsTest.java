/*
 * Exercises the mobile certification application bill and the employee self-assessment form
 * through the in-memory FormHost. Each test opens a form, drives values, clicks and operations
 * through the host, then checks model values, control visibility, shown text, notifications and
 * stored records. seed clears the shared Store, reloads mobile.json and sets the current user
 * before every test, so the forms must only be opened after it runs. The text and self helpers
 * read a control's shown text and open a self-assessment bill the way a row tap does.
 */
package caqm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormHost;
import host.HostView;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.container.Container;
import kd.bos.orm.query.QFilter;

/** Jobs APPLY-41..47: the employee's application and self-assessment on mobile. */
class MobileJobsTest {

    /**
     * Form ids passed to host.open and host.openList.
     */
    static final String APPLY = "caqm_cerapplybill_mob";
    static final String SELF = "caqm_empselfassess_mob";

    /**
     * JUnit builds a new test instance per method by default, so each test gets a fresh host.
     */
    final FormHost host = new FormHost();

    @BeforeEach
    void seed() {
        // Store.get() is shared by all tests, so records one test writes would leak without the
        // clear; apply46Unrated relies on auditresult still being empty after apply46 has set it
        // to consent.
        Store.get().clear();
        Store.get().loadResource("mobile.json");
        // The current user decides which talent file prefills the new application checked in
        // apply41.
        RequestContext.get().setCurrUserId(160001L);
    }

    /**
     * Casts the looked-up control to Control, so a key that names another kind of control fails
     * with a ClassCastException.
     */
    static Object text(HostView view, String key) {
        return ((Control) view.getControl(key)).getShown().get("text");
    }

    /** The self-assessment opened from its list, as the employee taps a row. */
    HostView self(long pk) {
        // The list is opened first and the bill is then shown from it by primary key, rather than
        // the bill being opened directly.
        return host.showBill(host.openList(SELF), pk);
    }

    @Test
    @DisplayName("APPLY-41 a new mobile application is prefilled from the employee's talent file; a CER_RESAUDIT bill shows the audit page")
    void apply41() {
        // A null primary key opens a new, unsaved application.
        HostView view = host.open(APPLY, null);
        assertEquals(160121L, ((DynamicObject) view.getModel().getValue("record")).getPkValue());
        assertEquals(160203L, view.getModel().getValue("positionhis"));
        assertEquals(160142L, view.getModel().getValue("education"), "the education record of the highest degree");
        assertEquals(List.of("王五", "开发工程师", "研发部"), List.of(text(view, "name"), text(view, "position"), text(view, "dept")));
        // On a new bill the plan, attachment and record sections stay hidden until a stand and
        // level are chosen.
        assertFalse(view.isVisible("cerplan") || view.isVisible("attachmentpanel") || view.isVisible("recordpage"));
        // Opening a new application also shows the caqm_mobexaminfo form, while the audit bill
        // below shows no form at all.
        assertEquals("caqm_mobexaminfo", view.getShownForms().get(0).getFormId());
        HostView audit = host.open(APPLY, 160801L);
        assertTrue(audit.isVisible("recordpage") && audit.getVisibleKeys().get("auditpage"));
        assertTrue(audit.getShownForms().isEmpty());
    }

    @Test
    @DisplayName("APPLY-42 picking stand, level and a plan with materials fills the material rows and drops the attachments")
    void apply42() {
        HostView view = host.open(APPLY, 160802L);
        // Row index -1 addresses a header field rather than an entry row.
        host.setValue(view, "cerplan", 160701L, -1);
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("学历证", view.getModel().getValue("cermaterial", 1));
        assertTrue(view.isVisible("cermaterialpanel") && !view.isVisible("attachmentpanel"));
        // Choosing a plan with materials deletes the bill's attachments; the filter compares pkid
        // against the primary key as a string.
        assertTrue(Store.get().query("bos_attachment", new QFilter[] {new QFilter("pkid", "=", "160802")}, null).isEmpty());
        // A plan without materials empties the material rows and brings back the attachment panel.
        host.setValue(view, "cerplan", 160702L, -1);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertTrue(view.isVisible("attachmentpanel") && !view.isVisible("cermaterialpanel"));
        host.setValue(view, "cerplan", 160701L, -1);
        // Clearing the level cascades: the plan is cleared, the rows are emptied and all three
        // panels are hidden.
        host.setValue(view, "cerlevel", null, -1);
        assertEquals(null, view.getModel().getValue("cerplan"), "a cleared level clears the plan and its rows");
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertFalse(view.isVisible("cerplan") || view.isVisible("attachmentpanel") || view.isVisible("cermaterialpanel"));
    }

    @Test
    @DisplayName("APPLY-43 an open task gets the editable ability panels, one row per item, the first group expanded")
    void apply43() {
        HostView view = self(160901L);
        // The open task gets the edit layout under the autoeditflex key, while the finished task
        // below gets autoviewflex.
        assertEquals("autoeditflex", view.getMetadata().get("autoeditflex").get("id"));
        // There is one row per ability item across all groups, six in total, which is why apply46
        // loops over rows 0 to 5.
        assertEquals(6, view.getModel().getEntryRowCount("selfassentry"));
        assertEquals("1605012", view.getModel().getValue("goallevel", 0));
        // Dynamic control keys are a fixed prefix plus a group or item id, e.g. groupflex plus
        // 160601.
        assertTrue(view.getControl("groupflex160601") instanceof Container && view.getControl("groupupvector160601") instanceof Vector
            && view.getControl("linkstandlabelap") instanceof Button);
        // Only the first group 160601 starts expanded, so its item 160501 shows while item 160504
        // of the second group stays hidden.
        assertTrue(view.isVisible("itemflex160501") && !view.isVisible("itemflex160504") && !view.isVisible("groupdownvector160601"));
        // The counter reads (rated/total); the second group has three items and none are rated.
        assertEquals("(0/3)", text(view, "groupdonelabel160602"));
        assertEquals("王五的认证申请", text(view, "namelabelap"));
        assertEquals("S1-L2", text(view, "standeditabelap"));
        HostView done = self(160902L);
        assertTrue(done.getMetadata().containsKey("autoviewflex"));
        // The finished task is read-only: it shows the stored rating, hides the toolbar and
        // colours the header.
        assertEquals("不合格", text(done, "itemratingresultlabel160502"));
        assertFalse(done.isVisible("mtoolbarap"));
        assertEquals("#E9F7EC", done.getMetadata().get("headflex").get("bc"));
    }

    @Test
    @DisplayName("APPLY-44 tapping a collapsed group expands it, tapping again collapses it")
    void apply44() {
        HostView view = self(160901L);
        // Tapping the group name toggles the group; the up and down vectors swap to show its
        // state.
        host.click(view, "groupnameflex160602");
        assertTrue(view.isVisible("itemflex160504") && view.isVisible("groupupvector160602") && !view.isVisible("groupdownvector160602"));
        host.click(view, "groupdownvector160602");
        assertFalse(view.isVisible("itemflex160504") || view.isVisible("groupupvector160602"));
        assertTrue(view.isVisible("itempleasechooselabel160504"));
    }

    @Test
    @DisplayName("APPLY-45 rating an item in the popup sets its row, files, label and counter; clean and close clears it")
    void apply45() {
        HostView view = self(160901L);
        // Tapping an item opens the rating popup, which becomes host.current().
        host.click(view, "itemflex160501");
        HostView popup = host.current();
        assertEquals("caqm_empselfassessapprt", popup.getFormShowParameter().getFormId());
        assertEquals(List.of(), popup.getFormShowParameter().getCustomParams().get("attachmentfield"));
        popup.invokeOperation("savedata");
        assertEquals(List.of("message: 请填写评级结果。"), popup.getNotifications());
        // Pass and not-pass are exclusive: setting pass resets notpass to false.
        host.setValue(popup, "notpass", true, -1);
        host.setValue(popup, "pass", true, -1);
        assertEquals(false, popup.getModel().getValue("notpass"));
        host.setValue(popup, "selfeditsummary", "done", -1);
        host.setValue(popup, "attachmentfield", new Object[] {160701L}, -1);
        popup.invokeOperation("savedata");
        // The return data carries the row index as a string and the keys of the labels to update,
        // so the parent can locate the row and controls without searching.
        assertEquals(Map.of("selfassindex", "0", "ratingResultKey", "itemratingresultlabel160501", "pleaseChooseKey", "itempleasechooselabel160501",
            "operationKey", "savedata", "ratingresult", "1", "selfsummary", "done", "attachmentfield", List.of(160701L)), popup.getReturnData());
        assertEquals("1", view.getModel().getValue("ratingresult", 0));
        // The chosen attachments are copied into the row's attachment collection and read back
        // through fbasedataid_id.
        assertEquals(160701L, view.getModel().getEntryEntity("selfassentry").get(0).getDynamicObjectCollection("attachmentfield").get(0).getLong("fbasedataid_id"));
        assertEquals("合格", text(view, "itemratingresultlabel160501"));
        assertFalse(view.isVisible("itempleasechooselabel160501"));
        assertEquals("(1/3)", text(view, "groupdonelabel160601"));
        host.click(view, "itemratingresultlabel160501");
        // cleanandclose clears the row's rating, shows the please-choose label again and drops the
        // counter back to (0/3).
        host.current().invokeOperation("cleanandclose");
        assertEquals(null, view.getModel().getValue("ratingresult", 0));
        assertTrue(view.isVisible("itempleasechooselabel160501") && !view.isVisible("itemratingresultlabel160501"));
        assertEquals("(0/3)", text(view, "groupdonelabel160601"));
    }

    @Test
    @DisplayName("APPLY-46 submitting with every item rated consents the workflow activity and closes")
    void apply46() {
        HostView view = self(160901L);
        for (int i = 0; i < 6; i++) {
            host.setValue(view, "ratingresult", "1", i);
        }
        // A full submit consents the workflow process instance 160991 and closes the view.
        assertTrue(view.invokeOperation("submit_donothing").isSuccess());
        assertTrue(view.isClosed());
        assertEquals("consent", Store.get().load("wf_processinstance", 160991L).getString("auditresult"));
    }

    @Test
    @DisplayName("APPLY-46 unrated items block the submit with their names, the first three comma-separated")
    void apply46Unrated() {
        HostView view = self(160901L);
        host.setValue(view, "ratingresult", "1", 0);
        // "0" still counts as rated, so rows 1 to 4 stay unrated: four names, of which the first
        // three are listed followed by an ellipsis.
        host.setValue(view, "ratingresult", "0", 5);
        assertFalse(view.invokeOperation("submit_donothing").isSuccess());
        assertEquals(List.of("tip: 请填写“Item2,Item3,Item4...”后的评级结果，然后再提交。"), view.getNotifications());
        host.setValue(view, "ratingresult", "1", 3);
        host.setValue(view, "ratingresult", "1", 4);
        // Notifications accumulate on the view, so they are cleared before the second submit; with
        // rows 1 and 2 left unrated, two names appear and there is no ellipsis.
        view.getNotifications().clear();
        view.invokeOperation("submit_donothing");
        assertEquals(List.of("tip: 请填写“Item2,Item3”后的评级结果，然后再提交。"), view.getNotifications());
        assertFalse(view.isClosed());
        assertEquals("", Store.get().load("wf_processinstance", 160991L).getString("auditresult"));
    }

    @Test
    @DisplayName("APPLY-47 the standard link opens the ability table of the standard and level with the task's groups")
    void apply47() {
        HostView view = self(160902L);
        // The standard link passes the stand and level names and the view's own groupBoList on to
        // the ability table.
        host.click(view, "linkstandlabelap");
        HostView table = host.current();
        assertEquals("caqm_qualistandard_mob", table.getFormShowParameter().getFormId());
        Map<String, Object> params = table.getFormShowParameter().getCustomParams();
        assertEquals(List.of("S1", "L2", view.getFormShowParameter().getCustomParams().get("groupBoList")),
            List.of(params.get("standName"), params.get("levelName"), params.get("groupBoList")));
    }
}
