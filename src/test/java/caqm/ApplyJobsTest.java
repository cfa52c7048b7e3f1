/*
 * Drives the HR certification application bill through an in-memory form host and checks what each
 * scenario shows, enables, caches, stores or reports. Before every test the shared Store is
 * cleared and reseeded from apply.json, so each bill key such as 70001 or 70004 opens from the
 * same seeded state. A test opens a bill through FormHost, then sets values, clicks, answers
 * confirms or invokes operations. It reads the outcome back from the HostView: visibility,
 * enablement, page cache, notifications, opened forms and child views. Three static helpers
 * flatten the reads that repeat across tests.
 */
package caqm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormHost;
import host.HostView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

/** Jobs APPLY-1..11 and APPLY-20 on the HR certification application bill (caqm_cerapplybill). */
class ApplyJobsTest {

    /**
     * Form id passed to every host.open call and to Store.load when a test reads a bill back from
     * storage.
     */
    static final String BILL = "caqm_cerapplybill";
    /**
     * Exact notification expected when the licence check refuses. Tests compare it with equals or
     * contains, so the "error: " prefix and the punctuation must match what the host records.
     */
    static final String REFUSED = "error: 许可校验未通过：当前环境没有可用的许可。";

    /**
     * JUnit 5 creates a new test instance per method by default, so each test gets its own
     * FormHost and its own stack of open views.
     */
    final FormHost host = new FormHost();

    /**
     * Store.get() returns one shared store, so it must be emptied first. Otherwise a delete in
     * APPLY-21 or a value written by a save would survive into later tests.
     */
    @BeforeEach
    void seed() {
        Store.get().clear();
        // Only apply1 adds emp.json on top of this seed, mid-test.
        Store.get().loadResource("apply.json");
    }

    /**
     * Reads a value the control recorded under a name such as "text", "hiddenItems" or
     * "cellStyles". The cast assumes the key names a Control.
     */
    static Object shown(HostView view, String key, String what) {
        return ((Control) view.getControl(key)).getShown().get(what);
    }

    /**
     * Gives the most recently opened form, or null when none has opened. The APPLY-5 tests rely on
     * getShownForms keeping opening order.
     */
    static FormShowParameter lastShown(HostView view) {
        List<FormShowParameter> forms = view.getShownForms();
        return forms.isEmpty() ? null : forms.get(forms.size() - 1);
    }

    /**
     * Turns a base-data reference into its primary key, so tests can compare against a Long such
     * as 70301L. Plain values pass through unchanged, and null stays null because instanceof is
     * false for it.
     */
    static Object value(HostView view, String field) {
        Object v = view.getModel().getValue(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Test
    @DisplayName("APPLY-1 an in-progress bill shows its cards, self-assessment and qualification panels and the terminate button")
    void apply1() {
        // Bill 70001 is the in-progress bill in the seed data.
        HostView view = host.open(BILL, 70001L);
        assertFalse(view.isVisible("personinfocardedit"));
        assertTrue(view.isVisible("personinfocardview") && view.isVisible("standflex") && view.isVisible("terminate"));
        assertFalse(view.isEnabled("cerapplypanel"));
        assertFalse(view.isVisible("bar_save") || view.isVisible("examineinfopanel") || view.isVisible("reschginfoflex"));
        assertTrue(view.isVisible("qualexam"));
        // Any form opened from the view may match. The check needs the self-assessment form opened
        // with iscurrent set to Boolean.FALSE, not just missing the parameter.
        assertTrue(view.getShownForms().stream().anyMatch(f -> "caqm_empselfassview".equals(f.getFormId())
            && Boolean.FALSE.equals(f.getCustomParams().get("iscurrent"))), "the self-assessment is shown, not current");
        // orElseThrow fails the test outright when no child view carries the self-assessment form
        // id.
        HostView self = view.getChildren().stream().filter(c -> "caqm_empselfassview".equals(c.getFormId())).findFirst().orElseThrow();
        assertEquals("10", self.getModel().getValue("selfassres", 0), "the stored answer shows without an assessment form");
        assertTrue(view.getChildren().stream().map(c -> c.getFormShowParameter().getFormId()).toList()
            .containsAll(List.of("caqm_certificatebaseinfo", "caqm_applyhead")));
        assertTrue(view.isVisible("submiter") && !view.isVisible("procendtime"));
        assertEquals("Talent Org", view.getModel().getValue("orgview"));
        // The fourth argument picks where the bill is opened from. The audit panel depends on that
        // context together with the bill's node: app "caqm" on bill 70001 hides it.
        assertFalse(host.open(BILL, 70001L, null, "caqm", Map.of()).isVisible("auditpanel"), "opened in the app: not at the audit node");
        // Loaded without clearing, so the apply.json records stay. Bill 80005 can only be opened
        // after this line.
        Store.get().loadResource("emp.json");
        assertTrue(host.open(BILL, 80005L, null, "caqm", Map.of()).isVisible("auditpanel"), "opened in the app at the audit node");
        // The same bill opened from the workflow task list ("wftask") keeps the audit panel
        // hidden.
        assertFalse(host.open(BILL, 80005L, null, "wftask", Map.of()).isVisible("auditpanel"));
    }

    @Test
    @DisplayName("APPLY-1 a done bill with appeal and result change: exam rows, resolution, appeal fields, later panel")
    void apply1Done() {
        HostView view = host.open(BILL, 70002L);
        assertFalse(view.isVisible("terminate"));
        // Bill 70002 is done, with two exam rows. Row 1 has an empty result, which the next
        // asserts tie to its hidden detail button and its missing style.
        assertEquals(2, view.getModel().getEntryRowCount("examentry"));
        assertEquals("Judge Qian", view.getModel().getValue("examinename", 0));
        assertEquals("", view.getModel().getValue("examineresult", 1));
        // Entries have the form "row:[items]" and "row:field=style". Only row 1 hides
        // watchexamdetail, and only row 0 gets a result colour.
        assertEquals(List.of("1:[watchexamdetail]"), shown(view, "examentry", "hiddenItems"));
        assertEquals(List.of("0:examineresult=#1ba854"), shown(view, "examentry", "cellStyles"));
        assertEquals("meets criteria", view.getModel().getValue("opinion"));
        assertEquals("AP-001", view.getModel().getValue("appealbillno"));
        assertTrue(view.isVisible("appealpanelap"));
        assertFalse(view.isVisible("chgresulttips"));
        assertEquals("re-examined", shown(view, "chgreasonlabel", "text"));
        assertTrue(view.isVisible("procendtime") && view.isVisible("showresodetail"));
        // The date is formatted in the default time zone, so only the calendar day is compared,
        // not the time.
        assertEquals("2026-04-20", new java.text.SimpleDateFormat("yyyy-MM-dd").format(view.getModel().getValue("procendtime")));
    }

    @Test
    @DisplayName("APPLY-1 a draft without a person hides the person card, logs only; a terminated bill shows the terminator")
    void apply1NoPerson() {
        // Bill 70005 is a draft without a person. An empty notification list and no child views
        // mean the missing person is only logged and nothing is embedded.
        HostView view = host.open(BILL, 70005L);
        assertFalse(view.isVisible("personinfocardview"));
        assertTrue(view.getNotifications().isEmpty());
        assertTrue(view.getChildren().isEmpty());
        HostView ended = host.open(BILL, 70007L);
        // Bill 70007 is terminated, so the terminator and reason show in place of the submitter.
        assertTrue(ended.isVisible("terminater") && ended.isVisible("terreason"));
        assertFalse(ended.isVisible("submiter"));
    }

    @Test
    @DisplayName("APPLY-2 picking a talent file runs up to the licence refusal: message, record set back to null")
    void apply2() {
        // A null key opens a new, unsaved bill.
        HostView view = host.open(BILL, null);
        // The org is set first because the talent-file F7 filters by the bill's org, as
        // apply2Filter shows. A row index of -1 addresses a header field.
        host.setValue(view, "org", 70201L, -1);
        // Seeded by hand so the test can prove the refusal path removes the cached plan.
        view.getPageCache().put("changePlan", "1");
        host.setValue(view, "record", 70121L, -1);
        assertEquals(List.of(REFUSED), view.getNotifications());
        assertNull(view.getModel().getValue("record"));
        assertNull(view.getModel().getValue("person"));
        assertFalse(view.isVisible("flexpanelap2"));
        // The job relation keeps its value although the record is reset. Work done before the
        // licence check is not rolled back.
        assertEquals(70301L, value(view, "positionhis"), "the job relation was read before the refusal");
        assertNull(view.getPageCache().get("changePlan"));
        assertFalse(view.isEnabled("cerstand") || view.isEnabled("cerlevel"));
    }

    @Test
    @DisplayName("APPLY-2 the talent-file F7 lists only current files of the bill's org")
    void apply2Filter() {
        HostView view = host.open(BILL, null);
        // With org 70202, file 70121 is not offered. The host reports only the F7 rejection, and
        // the licence check is never reached.
        host.setValue(view, "org", 70202L, -1);
        host.setValue(view, "record", 70121L, -1);
        assertEquals(List.of("error: F7 record: 70121 is not among the choices"), view.getNotifications());
    }

    @Test
    @DisplayName("APPLY-3 save and submit run up to the licence refusal and are cancelled; nothing is stored")
    void apply3() {
        // Bill 70003 is a stored draft used for the save and submit paths.
        HostView view = host.open(BILL, 70003L);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getNotifications().contains(REFUSED));
        // Reads the view's own data: the refused save leaves the status at "0".
        assertEquals("0", view.data().getString("cerstatus"));
        // Cleared so the next contains check sees only what submit reports.
        view.getNotifications().clear();
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertTrue(view.getNotifications().contains(REFUSED));
        // Read from the Store, not the view, to show that the cancelled save persisted no field.
        assertNull(Store.get().load(BILL, 70003L).get("isplan"), "the cancelled save stored nothing");
    }

    @Test
    @DisplayName("APPLY-3 save without an employee, and a bill not started by HR (isempcer 2), are refused with tips")
    void apply3Errors() {
        HostView view = host.open(BILL, 70005L);
        assertFalse(view.invokeOperation("save").isSuccess());
        // Exact list equality shows the missing-employee tip stops the save before the licence
        // check runs.
        assertEquals(List.of("tip: 请按要求填写“员工”。"), view.getNotifications());
        HostView other = host.open(BILL, 70006L);
        assertFalse(other.invokeOperation("submit").isSuccess());
        // Bill 70006 has isempcer 2, so submit stops with the not-started-by-you tip alone.
        assertEquals(List.of("tip: 当前认证申请单非本人发起，请重新打开页面。"), other.getNotifications());
    }

    @Test
    @DisplayName("APPLY-4 terminating from the bill asks the reason in a dialog that returns it to the bill")
    void apply4() {
        HostView view = host.open(BILL, 70001L);
        // The operation succeeds by opening the reason dialog. host.current() then returns the top
        // view, which is the dialog.
        assertTrue(view.invokeOperation("terminate_bill").isSuccess());
        HostView dialog = host.current();
        assertEquals("caqm_certerminate", dialog.getFormShowParameter().getFormId());
        // The dialog text embeds the person's name from bill 70001.
        assertEquals("“张三” 的申请将被终止。", shown(dialog, "tertips", "text"));
        host.setValue(dialog, "terreason", "left company", -1);
        host.click(dialog, "btnok");
        // The dialog hands back isClose and the reason. Closing it must leave no message on the
        // bill and make the bill the current view again.
        assertEquals(Map.of("isClose", true, "terreason", "left company"), dialog.getReturnData());
        assertTrue(dialog.isClosed());
        assertTrue(view.getNotifications().isEmpty());
        assertEquals(view, host.current());
    }

    @Test
    @DisplayName("APPLY-4 closing the reason dialog with X returns nothing and runs nothing")
    void apply4Closed() {
        HostView view = host.open(BILL, 70001L);
        view.invokeOperation("terminate_bill");
        HostView dialog = host.current();
        // Closing with X instead of OK leaves the return data null, and the bill reacts to
        // nothing.
        dialog.close();
        assertNull(dialog.getReturnData());
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    @DisplayName("APPLY-5 exam detail, coordination bill, appeal bill and standard detail open from the bill")
    void apply5() {
        HostView view = host.open(BILL, 70002L);
        // The row is selected first because watchexamdetail works on the focused exam row. Row 0
        // maps to exam detail 70961.
        host.rowClick(view, "examentry", 0);
        view.invokeOperation("watchexamdetail");
        assertEquals(Map.of("exdetail_tag", "exdetail_tag_apply", "id", 70961L), lastShown(view).getCustomParams());
        // Coordination bill 70901 opens with a different tag from the exam detail, through the
        // same kind of custom parameters.
        view.invokeOperation("showresodetail");
        assertEquals(Map.of("exdetail_tag", "reso_detail_tag_apply", "id", 70901L), lastShown(view).getCustomParams());
        host.click(view, "viewcerstand");
        assertEquals("caqm_cerstddetail", lastShown(view).getFormId());
        host.click(view, "detailsresultlabel");
        FormShowParameter appeal = lastShown(view);
        assertEquals("caqm_appealdealbill", appeal.getFormId());
        assertEquals("申诉受理", appeal.getCaption());
        // The appeal opens as a bill, so the cast to BillShowParameter exposes its key, appeal
        // bill 70801.
        assertEquals(70801L, ((kd.bos.bill.BillShowParameter) appeal).getPkId());
    }

    @Test
    @DisplayName("APPLY-5 without a coordination bill or appeal bill nothing opens")
    void apply5Nothing() {
        HostView view = host.open(BILL, 70001L);
        // The form count before both actions proves that bill 70001, with no coordination or
        // appeal bill, opens nothing and reports nothing.
        int before = view.getShownForms().size();
        view.invokeOperation("showresodetail");
        host.click(view, "detailsresultlabel");
        assertEquals(before, view.getShownForms().size());
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    @DisplayName("APPLY-6 a new bill from the workflow task list shows the entries; otherwise they are hidden")
    void apply6() {
        HostView plain = host.open(BILL, null);
        assertFalse(plain.isVisible("entryentity") || plain.isVisible("cerplan") || plain.isVisible("terminate"));
        assertFalse(plain.isEnabled("cerstand") || plain.isEnabled("cerlevel"));
        // The same new bill opened from the workflow task list shows the entry grid and the
        // standard-info fields.
        HostView view = host.open(BILL, null, null, "wftask", Map.of());
        assertTrue(view.isVisible("entryentity") && view.isVisible("directapply") && view.isVisible("limitlowtenure"));
    }

    @Test
    @DisplayName("APPLY-6 an existing plan bill caches its plan, shows its 3 materials and rebuilds the standard info")
    void apply6Existing() {
        HostView view = host.open(BILL, 70004L);
        // Both cache keys hold the plan id as a String, read from the bill's stored plan on open.
        assertEquals("70401", view.getPageCache().get("changePlan"));
        assertEquals("70401", view.getPageCache().get("changePlanOld"));
        assertTrue(view.isVisible("entryentity"));
        assertTrue(view.isEnabled("cerstand"));
        assertEquals("1", view.getModel().getValue("limitexdate"));
        assertEquals("2026 plan", view.getModel().getValue("cerplanview"));
    }

    @Test
    @DisplayName("APPLY-6 a submitted non-plan bill keeps its standard and level locked")
    void apply6Submitted() {
        HostView view = host.open(BILL, 70001L);
        assertFalse(view.isEnabled("cerstand") || view.isEnabled("cerlevel"));
    }

    @Test
    @DisplayName("APPLY-6 broken standard data on open shows the error and binding goes on")
    void apply6Broken() {
        HostView view = host.open(BILL, 70008L);
        // The broken standard on bill 70008 reports one error. The key check shows the bill's data
        // still bound.
        assertEquals(List.of("error: 任职资格标准“Broken Std”数据异常，请重新选择。"), view.getNotifications());
        // String.valueOf keeps the check independent of whether the key is held as Long or String.
        assertEquals("70008", String.valueOf(view.data().getPkValue()));
    }

    @Test
    @DisplayName("APPLY-7 switching the type asks first; Yes clears plan, stand and level, Cancel restores the type")
    void apply7() {
        HostView view = host.open(BILL, 70003L);
        // Changing the type of a bill that already has one asks first. getConfirm()[0] is the
        // question text.
        host.setValue(view, "applytype", "1", -1);
        assertEquals("变更申请信息将清空已录入的认证材料等内容，确认继续？", view.getConfirm()[0]);
        host.answer(view, true);
        assertNull(view.getModel().getValue("cerstand"));
        assertNull(view.getModel().getValue("cerlevel"));
        assertEquals("1", view.getPageCache().get("applyType"));
        assertNull(view.getPageCache().get("changePlan"));
        assertTrue(view.isVisible("cerplan") && view.isEnabled("cerplan"));
        assertFalse(view.isEnabled("cerstand"));
        // A second switch answered No puts the type back to "1", and the plan field stays visible.
        host.setValue(view, "applytype", "2", -1);
        host.answer(view, false);
        assertEquals("1", view.getModel().getValue("applytype"));
        assertTrue(view.isVisible("cerplan"));
    }

    @Test
    @DisplayName("APPLY-7 the first choice of a type needs no confirm")
    void apply7First() {
        // A new bill has no earlier type, so the first choice applies at once with no confirm.
        HostView view = host.open(BILL, null);
        host.setValue(view, "applytype", "1", -1);
        assertNull(view.getConfirm());
        assertTrue(view.isVisible("cerplan") && view.isEnabled("cerplan"));
        assertFalse(view.isEnabled("cerstand"));
    }

    @Test
    @DisplayName("APPLY-8 the first plan fills 3 material rows; a later change asks and Yes resets stand, level and rows")
    void apply8() {
        HostView view = host.open(BILL, 70003L);
        host.setValue(view, "applytype", "1", -1);
        host.answer(view, true);
        // The first plan fills the material rows from the plan: 3 rows, row 0 with its template
        // path. It also records the plan as changePlanOld.
        host.setValue(view, "cerplan", 70401L, -1);
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("/tpl/diploma.docx", view.getModel().getValue("templateurl", 0));
        assertEquals("70401", view.getPageCache().get("changePlanOld"));
        HostView plan = host.open(BILL, 70004L);
        // Clearing plan 70401 on bill 70004 asks first. No restores the plan; the second clear
        // answered Yes resets stand, level and rows.
        host.setValue(plan, "cerplan", null, -1);
        host.answer(plan, false);
        assertEquals(70401L, value(plan, "cerplan"));
        host.setValue(plan, "cerplan", null, -1);
        host.answer(plan, true);
        assertNull(plan.getModel().getValue("cerstand"));
        assertEquals(0, plan.getModel().getEntryRowCount("entryentity"));
        assertFalse(plan.isEnabled("cerstand") || plan.isEnabled("cerlevel"));
    }

    @Test
    @DisplayName("APPLY-8 a plan picked before the person is set only recomputes the enablement")
    void apply8NoPerson() {
        // With no person set, picking a plan neither caches it, fills rows nor asks. It only
        // recomputes which fields are enabled.
        HostView view = host.open(BILL, null);
        host.setValue(view, "applytype", "1", -1);
        host.setValue(view, "cerplan", 70401L, -1);
        assertNull(view.getPageCache().get("changePlan"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertNull(view.getConfirm());
    }

    @Test
    @DisplayName("APPLY-9 a stand clears the level; a level builds the standard info; broken data shows the error")
    void apply9() {
        HostView view = host.open(BILL, 70003L);
        // Switching from stand 70501 to 70502 clears the level and re-enables it. The
        // standard-info fields stay hidden until a level is chosen.
        host.setValue(view, "cerstand", 70501L, -1);
        host.setValue(view, "cerstand", 70502L, -1);
        assertNull(view.getModel().getValue("cerlevel"));
        assertTrue(view.isEnabled("cerlevel"));
        assertFalse(view.isVisible("limitexdate"));
        // Level 70512 belongs to the broken stand, so building the standard info reports the data
        // error.
        host.setValue(view, "cerlevel", 70512L, -1);
        assertEquals(List.of("error: 任职资格标准“Broken Std”数据异常，请重新选择。"), view.getNotifications());
        // Back on stand 70501, level 70513 builds the info: limitlowtenure becomes "3", and the
        // detail fields show.
        host.setValue(view, "cerstand", 70501L, -1);
        host.setValue(view, "cerlevel", 70513L, -1);
        assertEquals("3", view.getModel().getValue("limitlowtenure"));
        assertTrue(view.isVisible("limitexdate") && view.isVisible("directapply"));
    }

    @Test
    @DisplayName("APPLY-10 F7 filters: started plans of the person's org chain, the plan's stands and level range")
    void apply10() {
        HostView view = host.open(BILL, 70003L);
        // Bill 70003's person cannot pick plans 70402 or 70403. Each rejected pick adds one F7
        // message, in call order.
        host.setValue(view, "cerplan", 70402L, -1);
        host.setValue(view, "cerplan", 70403L, -1);
        assertEquals(List.of("error: F7 cerplan: 70402 is not among the choices", "error: F7 cerplan: 70403 is not among the choices"),
            view.getNotifications());
        // Bill 70003 has no plan, so level 70516 is accepted under the stand's own range of 1..6.
        host.setValue(view, "cerlevel", 70516L, -1);
        assertEquals(70516L, value(view, "cerlevel"), "without a plan the stand's own range 1..6 applies");
        HostView plan = host.open(BILL, 70004L);
        // Plan 70401 on bill 70004 narrows levels to rankindex 2..5, so both 70516 and 70511 are
        // rejected.
        host.setValue(plan, "cerlevel", 70516L, -1);
        host.setValue(plan, "cerlevel", 70511L, -1);
        assertEquals(2, plan.getNotifications().size(), "the plan limits the levels to rankindex 2..5");
        // Stand 70502 is not among the plan's stands. Its message is the third, at index 2, after
        // the two level rejections.
        host.setValue(plan, "cerstand", 70502L, -1);
        assertEquals("error: F7 cerstand: 70502 is not among the choices", plan.getNotifications().get(2));
    }

    @Test
    @DisplayName("APPLY-10 the level F7 without a stand is cancelled")
    void apply10NoStand() {
        // Bill 70006 has no stand, so the level F7 is cancelled with no value and no message.
        HostView view = host.open(BILL, 70006L);
        host.setValue(view, "cerlevel", 70512L, -1);
        assertNull(view.getModel().getValue("cerlevel"));
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    @DisplayName("APPLY-11 a revised standard on open asks to clear it; OK clears stand, level and cerstdsorid")
    void apply11() {
        // Bill 70009's stored standard has been revised, so opening it asks at once. OK clears
        // stand, level and cerstdsorid and locks the level.
        HostView view = host.open(BILL, 70009L);
        assertEquals("检测到“任职资格（认证）标准”版本发生变更，变更内容将被清除，请在内容清除后重新选择。", view.getConfirm()[0]);
        host.answer(view, true);
        assertNull(view.getModel().getValue("cerstand"));
        assertNull(view.getModel().getValue("cerlevel"));
        assertNull(view.getModel().getValue("cerstdsorid"));
        assertFalse(view.isEnabled("cerlevel"));
    }

    @Test
    @DisplayName("APPLY-11 a current standard passes the check on save (the licence then refuses); no stand writes cerstdsorid 0")
    void apply11Current() {
        HostView view = host.open(BILL, 70003L);
        // Bill 70003's standard is current, so save raises no confirm before the licence refusal.
        view.invokeOperation("save");
        assertNull(view.getConfirm());
        HostView none = host.open(BILL, 70006L);
        // Bill 70006 has no stand, so save writes cerstdsorid 0 into the view data before it is
        // refused.
        none.invokeOperation("save");
        assertEquals(0L, none.data().getLong("cerstdsorid"));
    }

    @Test
    @DisplayName("APPLY-20 the flowchart of the open bill is shown")
    void apply20Bill() {
        HostView view = host.open(BILL, 70001L);
        view.invokeOperation("viewchart");
        // The flowchart record is looked up by the bill key as a String; exactly one must exist
        // for bill 70001.
        List<DynamicObject> charts = Store.get().query("wf_flowchart", new QFilter[] {new QFilter("businesskey", "=", "70001")}, null);
        assertEquals(1, charts.size());
    }

    @Test
    @DisplayName("APPLY-21 deleting a plan bill lowers its plan's application count; a bill without a plan changes none")
    void apply21Bill() {
        HostView view = host.open(BILL, 70004L);
        // Deleting plan bill 70004 must succeed and leave plan 70401's applynumber at 1.
        assertTrue(view.invokeOperation("delete").isSuccess());
        assertEquals(1, Store.get().load("caqm_cerplan", 70401L).getInt("applynumber"));
        // Bill 70005 has no plan, so deleting it leaves the count at 1.
        host.open(BILL, 70005L).invokeOperation("delete");
        assertEquals(1, Store.get().load("caqm_cerplan", 70401L).getInt("applynumber"));
    }
}
