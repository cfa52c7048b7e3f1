/*
 * Drives the employee's application bill, its self-assessment task and the examination views
 * through an in-memory form host. Each test asserts on what the views show and on what the store
 * holds afterwards. Every test starts from seed, which empties the shared store, reloads emp.json
 * and sets the current user to 80001, so the tests can run in any order. Views are opened as lists
 * or forms and then acted on with host calls such as setValue, customEvent, upload and
 * invokeOperation. The static helpers read a control's shown state, a child view by container key,
 * the page cache's item map, list ids and row attachments.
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
import host.HostListView;
import host.HostView;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

/** Jobs APPLY-22..34 and BATCH-5: an employee's own applications and self-assessments. */
class EmpApplyJobsTest {

    /**
     * Form id used to open the list and most bills; the deletion tests check the store under
     * caqm_cerapplybill instead, so the opened form and the stored entity go by different names
     * here.
     */
    static final String BILL = "caqm_empapplybill";
    /**
     * Exact notification expected whenever new, save or submit is refused; the leading "error: "
     * marks the level, as "tip: " and "success: " do in other expected messages.
     */
    static final String REFUSED = "error: 您的人才档案异常，无法执行该操作，请联系系统管理员。";

    /**
     * JUnit builds a new instance for each test method by default, so each test gets a fresh host;
     * the store and request context are singletons and are reset in seed instead.
     */
    final FormHost host = new FormHost();

    @BeforeEach
    void seed() {
        // Clearing first keeps records saved or deleted by an earlier test, such as the drafts
        // removed in apply24, out of this one.
        Store.get().clear();
        Store.get().loadResource("emp.json");
        // The default user, whose list holds bills 80001 to 80005 and 80008; tests that need
        // another user change it after this.
        RequestContext.get().setCurrUserId(80001L);
    }

    /**
     * Reads one entry of the map the control last showed, such as "text", "data" or "cellStyles";
     * yields null when nothing was shown under that key, which apply33Examine relies on.
     */
    static Object shown(HostView view, String key, String what) {
        return ((Control) view.getControl(key)).getShown().get(what);
    }

    /**
     * Shown label text, cast to String; a control that showed non-string text would throw
     * ClassCastException here.
     */
    static String text(HostView view, String key) {
        return (String) shown(view, key, "text");
    }

    /**
     * Returns the first embedded view whose open style targets the given container key, or null;
     * the key can also be a group id, as in child(exam, "80302").
     */
    static HostView child(HostView view, String container) {
        return view.getChildren().stream()
            .filter(c -> container.equals(c.getFormShowParameter().getOpenStyle().getTargetKey())).findFirst().orElse(null);
    }

    /**
     * The item cache is JSON stored under "itemCache" and parses into a map keyed by item id as a
     * string, such as "80401", each value holding that item's fields such as selfsum and
     * valueText; the raw Map.class is why the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> itemCache(HostView view) {
        return SerializationUtils.fromJsonString(view.getPageCache().get("itemCache"), Map.class);
    }

    /**
     * Keeps list order, so comparing with List.of also checks the sort.
     */
    static List<Long> ids(HostListView list) {
        return list.getRows().stream().map(r -> r.getLong("id")).toList();
    }

    /**
     * Names of the attachments on one selfassentry row; in bill 80001, row 0 is item 80401, row 1
     * is 80402 and row 2 is 80403, as the upload tests show. A row out of range throws.
     */
    static List<Object> files(HostView view, int row) {
        return view.getModel().getEntryEntity("selfassentry").get(row).getDynamicObjectCollection("attachmentfield").stream()
            .map(r -> r.getDynamicObject("fbasedataid").get("name")).toList();
    }

    @Test
    @DisplayName("APPLY-22 an employee's list shows only own employee bills of the four statuses")
    void apply22() {
        // User 80001 sees six of his bills, in id order.
        assertEquals(List.of(80001L, 80002L, 80003L, 80004L, 80005L, 80008L), ids((HostListView) host.openList(BILL)));
        RequestContext.get().setCurrUserId(80002L);
        // Another user's list shares no bill with the first.
        assertEquals(List.of(80006L), ids((HostListView) host.openList(BILL)));
        RequestContext.get().setCurrUserId(80003L);
        // User 80003 has no person record, so the filter matches no rows rather than all of them.
        assertTrue(ids((HostListView) host.openList(BILL)).isEmpty(), "no person: person.id = -1");
    }

    @Test
    @DisplayName("APPLY-23 new runs the person and talent-file checks up to the licence, which refuses")
    void apply23() {
        HostListView list = (HostListView) host.openList(BILL);
        // 80001 has both a person and a talent file, so this refusal comes from the licence check,
        // the last step.
        assertFalse(list.invokeOperation("new").isSuccess());
        assertEquals(REFUSED, list.getNotifications().get(0));
        RequestContext.get().setCurrUserId(80004L);
        // Notifications pile up on the list view; clearing them lets get(0) read only the message
        // for the new user.
        list.getNotifications().clear();
        assertFalse(list.invokeOperation("new").isSuccess(), "no talent file");
        assertEquals(REFUSED, list.getNotifications().get(0));
        RequestContext.get().setCurrUserId(80003L);
        list.getNotifications().clear();
        assertFalse(list.invokeOperation("new").isSuccess(), "no person");
        assertEquals(REFUSED, list.getNotifications().get(0));
        // Each refusal stops before a form opens, so the list stays the only view.
        assertEquals(1, host.getViews().size(), "no form opens");
    }

    @Test
    @DisplayName("APPLY-20 the employee's flowchart with no row selected is refused")
    void apply20None() {
        HostListView list = (HostListView) host.openList(BILL);
        // With nothing selected, the flowchart operation fails and reports a count of 0 selected
        // rows.
        assertFalse(list.invokeOperation("viewchart").isSuccess());
        assertEquals(List.of("tip: 请选择一行数据，您当前选择了[0]行。"), list.getNotifications());
    }

    @Test
    @DisplayName("APPLY-24 BATCH-5 two drafts: confirm, delete and refresh")
    void apply24() {
        HostListView list = (HostListView) host.openList(BILL);
        // Both selected bills are drafts, so every one of them can be deleted.
        host.select(list, 80001L, 80002L);
        list.invokeOperation("listdelete_do");
        HostView page = host.current();
        // When all selected bills can go, the all-right confirm opens, with the count 2 in its
        // lbl_reason param.
        assertEquals("tdcs_allrightconfirm", page.getFormShowParameter().getFormId());
        assertEquals("将要删除选中的2条单据，请确认是否继续？", page.getFormShowParameter().getCustomParam("lbl_reason"));
        // Running donothing on the confirm page performs the delete; nothing is removed before it.
        page.invokeOperation("donothing");
        assertFalse(Store.get().exists("caqm_cerapplybill", 80001L) || Store.get().exists("caqm_cerapplybill", 80002L));
        // The list is refreshed in place and keeps its order, minus the deleted rows.
        assertEquals(List.of(80003L, 80004L, 80005L, 80008L), ids(list));
    }

    @Test
    @DisplayName("APPLY-24 BATCH-5 a draft and a bill in progress: counts and the delete sheet; only the draft goes")
    void apply24Partial() {
        HostListView list = (HostListView) host.openList(BILL);
        // 80008 is a draft and 80005 is in progress, so one bill fits and one does not.
        host.select(list, 80008L, 80005L);
        list.invokeOperation("listdelete_do");
        HostView page = host.current();
        // A mixed selection opens the batch confirm instead of the all-right one, with the fit and
        // non-fit counts in its labels.
        assertEquals("tdcs_batchconfirm", page.getFormShowParameter().getFormId());
        assertEquals("删除认证", page.getFormShowParameter().getCaption());
        assertEquals("删除确认", page.getFormShowParameter().getCustomParam("excelname"));
        assertEquals("1", text(page, "lbl_fitnum"));
        assertEquals("1", text(page, "lbl_nofitnum"));
        // headdata is read as an Object and turned into text, so a missing param becomes "null"
        // and fails the contains check instead of throwing.
        String head = String.valueOf((Object) page.getFormShowParameter().getCustomParam("headdata"));
        assertTrue(head.contains("是否成功删除") && !head.contains("是否成功启动"), "the delete exporter's head");
        page.invokeOperation("donothing");
        assertFalse(Store.get().exists("caqm_cerapplybill", 80008L));
        // The bill in progress stays in the store.
        assertTrue(Store.get().exists("caqm_cerapplybill", 80005L));
    }

    @Test
    @DisplayName("APPLY-25 a new form is prefilled from the user's first talent file; the default picture shows")
    void apply25() {
        // A null primary key opens a new bill, which runs the prefill.
        HostView view = host.open(BILL, null);
        DynamicObject bill = view.getModel().getDataEntity();
        assertEquals(80121L, bill.getLong("record.id"));
        assertEquals(80101L, bill.getLong("person.id"));
        assertEquals(80104L, bill.getLong("supervisor.id"));
        assertEquals(80212L, bill.getLong("adminorghis.id"));
        // education holds the id of the highest-degree education record, read as a plain long.
        assertEquals(80181L, bill.getLong("education"), "the education record of the highest degree");
        // The prefill counts as loading, not as an edit, so the model reports no change.
        assertFalse(view.getModel().getDataChanged());
        assertFalse(view.isVisible("auditpanel") || view.isVisible("headflexview") || view.isVisible("limitexdate"));
        assertTrue(view.isVisible("defaultpic") && view.isVisible("personinfocardedit"));
        // The person card is embedded in personinfocardedit as caqm_certificatebaseinfo.
        assertEquals("caqm_certificatebaseinfo", child(view, "personinfocardedit").getFormShowParameter().getFormId());
    }

    @Test
    @DisplayName("APPLY-25 a user without a talent file gets nothing prefilled and sees the picture")
    void apply25NoTalent() {
        // 80004 has a person but no talent file, the same case apply23 uses.
        RequestContext.get().setCurrUserId(80004L);
        HostView view = host.open(BILL, null);
        assertNull(view.getModel().getValue("person"));
        assertTrue(view.isVisible("pictureplnel"));
        assertFalse(view.isVisible("titlepanelflex") || view.isVisible("contentpanelflex"));
    }

    @Test
    @DisplayName("APPLY-26 a done plan bill: labels, exam rows, resolution pass panel, qualification panel, read-only")
    void apply26() {
        // 80003 is a finished plan bill, so the form is read-only and shows the exam and
        // resolution results.
        HostView view = host.open(BILL, 80003L);
        assertEquals("计划申请", text(view, "labelapplytype"));
        assertEquals("2026 emp plan", text(view, "labelcerplan"));
        assertEquals("L2", text(view, "labelcerlevel"));
        assertEquals("Li Lei U801", view.getModel().getValue("submitter"));
        // Dates are built through DynamicObject.toDate, so the stored value has to match to the
        // second.
        assertEquals(DynamicObject.toDate("2026-05-10 10:00:00"), view.getModel().getValue("enddate"));
        assertFalse(view.isVisible("bar_save") || view.isVisible("bar_submit") || view.isEnabled("selfassentry"));
        assertTrue(view.isVisible("qualexam") && view.isVisible("examineinfopanel") && view.isVisible("resopanel"));
        assertEquals(1, view.getModel().getEntryRowCount("examinfoentry"));
        // Cell styles are listed as "row:field=colour"; row 0's result label carries the pass
        // colour.
        assertEquals(List.of("0:examineresultlab=#1ba854"), shown(view, "examinfoentry", "cellStyles"));
        assertTrue(view.isVisible("examflexpass") && !view.isVisible("examflexfail"));
        assertEquals("well done", view.getModel().getValue("examopinionpass"));
        // The bill head and the self-assessment view are embedded children; the self view holds
        // the bill's four self rows.
        assertEquals("caqm_applyhead", child(view, "billinfopanel").getFormShowParameter().getFormId());
        HostView self = child(view, "selfassview");
        assertEquals(4, self.getModel().getEntryRowCount("entryentity"));
        assertEquals("summary 1", self.getModel().getValue("selfsummary", 0));
    }

    @Test
    @DisplayName("APPLY-26 a terminated non-plan bill hides the plan labels and shows the terminator and date")
    void apply26Terminated() {
        // 80004 is terminated and is not a plan bill.
        HostView view = host.open(BILL, 80004L);
        assertFalse(view.isVisible("labelcerplan") || view.isVisible("labeltitlecerplan"));
        // terminatelabel holds the terminator's name and number as one string.
        assertEquals("HR Wang U805", view.getModel().getValue("terminatelabel"));
        assertEquals(DynamicObject.toDate("2026-05-11 09:00:00"), view.getModel().getValue("enddate"));
        assertFalse(view.isVisible("examineinfopanel") || view.isVisible("qualexam"));
    }

    @Test
    @DisplayName("APPLY-27 a draft loads the menu by root group, the item cache and the first item's detail")
    @SuppressWarnings("unchecked")
    void apply27() {
        HostView view = host.open(BILL, 80001L);
        // The custom control's shown data is a map whose "data" entry is the list of root groups,
        // each with a topGroupName and capItems.
        List<Map<String, Object>> groups = (List<Map<String, Object>>) ((Map<String, Object>) shown(view, "customcontrolap", "data")).get("data");
        // Groups come in the order the menu shows them.
        assertEquals(List.of("Professional", "General"), groups.stream().map(g -> g.get("topGroupName")).toList());
        assertEquals(2, ((List<?>) groups.get(1).get("capItems")).size());
        // Item 80401 is the first item, so it is the one shown on open.
        Map<String, Object> java = itemCache(view).get("80401");
        assertEquals("Professional/Backend", java.get("longgroupname"));
        assertEquals("Good", java.get("valueText"));
        // attachIds holds attachment ids as strings.
        assertEquals(List.of("80701"), java.get("attachIds"));
        assertEquals("Java", text(view, "itemname"));
        assertEquals("Level 2", text(view, "applylevel"));
        assertEquals("summary 1", view.getModel().getValue("selfsum"));
        HostView preview = child(view, "selfassessflex");
        // Only assessFormId and value are compared, by copying them into a new map, so other
        // params on the preview do not affect the test.
        assertEquals(Map.of("assessFormId", "80601", "value", "1"), Map.of("assessFormId",
            ((Map<?, ?>) preview.getFormShowParameter().getCustomParam("params")).get("assessFormId"), "value",
            ((Map<?, ?>) preview.getFormShowParameter().getCustomParam("params")).get("value")));
        // The attachment panel shows the first item's stored file.
        assertEquals("java-cert.pdf", ((List<Map<String, Object>>) shown(view, "attachmentpanelap", "attachments")).get(0).get("name"));
        assertTrue(view.isVisible("selfassesspanel") && !view.isVisible("defaultpic"));
    }

    @Test
    @DisplayName("APPLY-27 a new level reloads the items; a score form from 0 marks the shown item finished")
    void apply27Level() {
        HostView view = host.open(BILL, 80001L);
        // Row index -1 sets a header field; the level change reloads the items for level 80513.
        host.setValue(view, "cerlevel", 80513L, -1);
        assertEquals(2, view.getModel().getEntryRowCount("selfassentry"));
        // The score range is read from the page cache after the reload.
        assertEquals("0-10", view.getPageCache().get("scoreRange"));
        // The menu is cached as JSON under "data"; because the score form counts from 0, the shown
        // item already has a value and is marked finished.
        assertTrue(view.getPageCache().get("data").contains("{\"itemNumber\":\"I1\",\"itemId\":\"80401\",\"itemName\":\"Java\",\"finished\":true}"));
        assertEquals("Level 3", text(view, "applylevel"));
    }

    @Test
    @DisplayName("APPLY-27 a level without self-assessed items empties the entry and hides the panel")
    void apply27NoItems() {
        HostView view = host.open(BILL, 80001L);
        // Level 80514 has no self-assessed items.
        host.setValue(view, "cerlevel", 80514L, -1);
        assertEquals(0, view.getModel().getEntryRowCount("selfassentry"));
        // The cached menu becomes an empty JSON array rather than being removed.
        assertEquals("[]", view.getPageCache().get("data"));
        assertFalse(view.isVisible("selfassedit") || view.isVisible("customcontrolap") || view.isVisible("selfassesspanel"));
    }

    @Test
    @DisplayName("APPLY-28 answering the embedded score form marks the item finished and re-pushes the parent's menu")
    void apply28Answer() {
        HostView view = host.open(BILL, 80001L);
        // changeMenu carries the item and its root group as JSON and makes item 80402 the shown
        // one.
        host.customEvent(view, "customcontrolap", "changeMenu", "{\"itemId\":\"80402\",\"topGroupId\":\"80301\"}");
        // reduce keeps the last caqm_assessformpreview child, the one added for 80402.
        HostView preview = view.getChildren().stream().filter(c -> "caqm_assessformpreview".equals(c.getFormId())).reduce((a, b) -> b).get();
        // Answering the embedded score form acts on the parent's menu.
        host.setValue(preview, "radiogroupfield", "2", -1);
        // The check matches the text form of the shown data, with the item fields in the order
        // itemId, itemName, finished.
        assertTrue(String.valueOf(shown(view, "customcontrolap", "data")).contains("itemId=80402, itemName=SQL, finished=true"));
    }

    @Test
    @DisplayName("APPLY-28 switching items redraws the detail; the summary goes to the item's cache")
    void apply28() {
        HostView view = host.open(BILL, 80001L);
        host.customEvent(view, "customcontrolap", "changeMenu", "{\"itemId\":\"80402\",\"topGroupId\":\"80301\"}");
        // The shown item id is kept in the page cache as currItemId.
        assertEquals("80402", view.getPageCache().get("currItemId"));
        assertEquals("SQL", text(view, "itemname"));
        assertEquals("Level 3", text(view, "applylevel"));
        // A summary typed after the switch goes only to 80402's cache entry; 80401 keeps its own.
        host.setValue(view, "selfsum", "Led 3 projects", -1);
        assertEquals("Led 3 projects", itemCache(view).get("80402").get("selfsum"));
        assertEquals("summary 1", itemCache(view).get("80401").get("selfsum"));
    }

    @Test
    @DisplayName("APPLY-28 an upload still running when switching stays with the previous item")
    void apply28Uploading() {
        HostView view = host.open(BILL, 80001L);
        // Marks upload rc-9 as still running on this page; the key includes the page id.
        view.getPageCache().put("UploadingAtt" + view.getPageId(), "[\"rc-9\"]");
        host.customEvent(view, "customcontrolap", "changeMenu", "{\"itemId\":\"80403\",\"topGroupId\":\"80302\"}");
        // On the switch, the running upload is bound under itemAttach to the item shown before it,
        // 80401.
        assertEquals("{\"rc-9\":\"80401\"}", view.getPageCache().get("itemAttach"));
        // The upload finishes after the switch and carries uid rc-9.
        host.upload(view, "attachmentpanelap", Map.of("uid", "rc-9", "name", "late.pdf", "url", "/files/late.pdf"));
        // Row 0 (80401) gets the late file next to its stored one, while row 2 (80403), the item
        // now shown, gets none.
        assertEquals(List.of("java-cert.pdf", "late.pdf"), files(view, 0));
        assertTrue(files(view, 2).isEmpty());
    }

    @Test
    @DisplayName("APPLY-29 two uploads go to the shown item; removing one leaves the other")
    void apply29() {
        HostView view = host.open(BILL, 80001L);
        host.customEvent(view, "customcontrolap", "changeMenu", "{\"itemId\":\"80402\",\"topGroupId\":\"80301\"}");
        // Two uploads given by path; the attachment names match the last path segment.
        host.upload(view, "attachmentpanelap", "/files/a.pdf", "/files/b.pdf");
        assertEquals(List.of("a.pdf", "b.pdf"), files(view, 1));
        // Removal goes by name and touches only the shown item's row.
        host.removeAttachment(view, "attachmentpanelap", "a.pdf");
        assertEquals(List.of("b.pdf"), files(view, 1));
        assertEquals(List.of("java-cert.pdf"), files(view, 0));
    }

    @Test
    @DisplayName("APPLY-29 an item without a self row gets nothing")
    void apply29NoRow() {
        HostView view = host.open(BILL, 80001L);
        // Item 80405 has no selfassentry row, so the upload finds nothing to attach to.
        view.getPageCache().put("currItemId", "80405");
        host.upload(view, "attachmentpanelap", "/files/a.pdf");
        // Rows 0 to 3 are the bill's four self rows; none of them may receive the file.
        for (int row = 0; row < 4; row++) {
            assertFalse(files(view, row).contains("a.pdf"));
        }
    }

    @Test
    @DisplayName("APPLY-30 save and submit stop at the licence refusal; the bill is unchanged")
    void apply30() {
        HostView view = host.open(BILL, 80001L);
        // Save is refused with the same text as new.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getNotifications().contains(REFUSED));
        assertFalse(view.invokeOperation("submit").isSuccess());
        // billstatus A is read straight from the store, so nothing was written.
        assertEquals("A", Store.get().load("caqm_cerapplybill", 80001L).getString("billstatus"));
        // The stored bill also lacks isplan, so neither save nor submit wrote to it.
        assertFalse(Store.get().load("caqm_cerapplybill", 80001L).containsProperty("isplan"));
        // Flips item 80402 to finished by replacing text in the cached menu JSON; the replacement
        // only matches while the JSON keeps this exact field order and spacing, otherwise nothing
        // changes and the next check fails.
        view.getPageCache().put("data", view.getPageCache().get("data").replace("\"itemId\":\"80402\",\"itemName\":\"SQL\",\"finished\":false",
            "\"itemId\":\"80402\",\"itemName\":\"SQL\",\"finished\":true"));
        // updateself pushes whatever menu the page cache holds to the control again.
        view.invokeOperation("updateself");
        assertTrue(String.valueOf(shown(view, "customcontrolap", "data")).contains("itemId=80402, itemName=SQL, finished=true"),
            "updateself re-pushes the cached menu");
    }

    @Test
    @DisplayName("APPLY-31 an open task loads the items from the standard and shows the edit detail")
    void apply31() {
        // The self-assessment task form is opened with key 80001, an open task.
        HostView view = host.open("caqm_empselfassess", 80001L);
        assertEquals(4, view.getModel().getEntryRowCount("selfassentry"));
        assertFalse(view.isVisible("labelterass") || view.isVisible("labelhasass") || view.isVisible("selfassview"));
        assertTrue(view.isVisible("submit") && view.isVisible("attachmentpanel") && !view.isVisible("entryentity"));
        // Standard and level come from the task and cannot be changed on it.
        assertFalse(view.isEnabled("cerstand") || view.isEnabled("cerlevel"));
        assertEquals("Java", text(view, "itemname"));
        assertEquals("SELF-001", text(view, "labelbillno"));
        assertEquals("Li Lei U801", view.getModel().getValue("submitter"));
        assertEquals("caqm_headbillinfo", child(view, "billinfopanelview").getFormShowParameter().getFormId());
        // Loading the items from the standard counts as loading, not as an edit.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    @DisplayName("APPLY-31 a done task is read-only with the self-assessment view")
    void apply31Done() {
        // 80003 is a done task, so the form is read-only.
        HostView view = host.open("caqm_empselfassess", 80003L);
        assertTrue(view.isVisible("labelhasass") && view.isVisible("entryentity") && view.isVisible("selfassview"));
        assertFalse(view.isVisible("submit") || view.isVisible("selfassedit") || view.isVisible("labelnoass"));
        assertFalse(view.isEnabled("selfassentry") || view.isEnabled("attachmentpanel") || view.isEnabled("cermaterialpanel"));
        assertEquals("caqm_empselfassview", child(view, "selfassview").getFormShowParameter().getFormId());
        assertEquals(DynamicObject.toDate("2026-05-10 10:00:00"), view.getModel().getValue("enddate"));
    }

    @Test
    @DisplayName("APPLY-31 isselfemp 1 keeps submit hidden")
    void apply31SelfEmp() {
        // Task 80005 has isselfemp 1, which keeps submit hidden even though the task is open.
        HostView view = host.open("caqm_empselfassess", 80005L);
        assertFalse(view.isVisible("submit"));
    }

    @Test
    @DisplayName("APPLY-32 all items finished: submit consents the workflow step and locks the entries")
    void apply32() {
        HostView view = host.open("caqm_empselfassess", 80002L);
        // Every item in task 80002 is finished, so submit_donothing succeeds.
        assertTrue(view.invokeOperation("submit_donothing").isSuccess());
        // The change shows in the store: workflow instance 80993 is consented.
        assertEquals("consent", Store.get().load("wf_processinstance", 80993L).getString("auditresult"));
        assertFalse(view.isEnabled("selfassentry") || view.isEnabled("entryentity"));
    }

    @Test
    @DisplayName("APPLY-32 an unfinished item cancels the submit with the tip; a score form from 0 finishes the shown item, and submits")
    void apply32Unfinished() {
        HostView view = host.open("caqm_empselfassess", 80001L);
        // Task 80001 has unfinished items, so the submit is cancelled with a tip.
        assertFalse(view.invokeOperation("submit_donothing").isSuccess());
        assertEquals("tip: 请完成所有能力素质项的评估。", view.getNotifications().get(0));
        // The workflow instance is untouched, with its audit result still empty.
        assertEquals("", Store.get().load("wf_processinstance", 80991L).getString("auditresult"));
        // Task 80005 uses a score form counting from 0, so its first shown item, 80401, is
        // finished on open.
        HostView score = host.open("caqm_empselfassess", 80005L);
        assertTrue(score.getPageCache().get("data").contains("\"itemId\":\"80401\",\"itemName\":\"Java\",\"finished\":true"));
        // Showing 80405 marks it finished the same way, after which every item counts as finished.
        host.customEvent(score, "customcontrolap", "changeMenu", "{\"itemId\":\"80405\",\"topGroupId\":\"80301\"}");
        assertTrue(score.invokeOperation("submit_donothing").isSuccess(), "items finished without a score submit as 0");
    }

    @Test
    @DisplayName("APPLY-33 examination views: one group's rows with self and examiner answers")
    void apply33() {
        // User 80005 is the examiner of examination 80961.
        RequestContext.get().setCurrUserId(80005L);
        HostView exam = host.open("caqm_cerexamine", 80961L);
        // changeexamine builds one card per root group, keyed by group id.
        exam.invokeOperation("changeexamine");
        HostView group = host.card(exam, "80301");
        assertEquals("caqm_examineview", group.getFormShowParameter().getFormId());
        assertEquals(2, group.getModel().getEntryRowCount("entryentity"));
        // capacitygrouptxt shows the long group name, as in the item cache.
        assertEquals("Professional/Backend", group.getModel().getValue("capacitygrouptxt", 0));
        assertEquals("Good", group.getModel().getValue("examassres", 0));
        assertEquals("OK", group.getModel().getValue("selfassres", 1));
        assertTrue(group.isVisible("selfassres"));
        // Group 80302 has no self answers, so its card hides the self-answer column.
        assertFalse(child(exam, "80302").isVisible("selfassres"), "no self answers in the group");
    }

    @Test
    @DisplayName("APPLY-33 the appeal examination view shows the self answer only to the examiner")
    void apply33Appeal() {
        HostView bill = host.open(BILL, 80003L);
        // The same parameters are opened once as examiner and once not; only the self-answer
        // column may differ.
        for (boolean examiner : new boolean[] {true, false}) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("caqm_appeaexamineview");
            // groupInfo and itemCache are passed as JSON text, in the same shapes as the bill's
            // own caches.
            p.setCustomParam("groupInfo", "{\"topGroupId\":\"80301\",\"capItems\":[{\"itemId\":\"80402\"}]}");
            p.setCustomParam("itemCache", "{\"80402\":{\"longgroupname\":\"Professional\",\"valueText\":\"OK\",\"examValueText\":\"Good\"}}");
            p.setCustomParam("isExaminPerson", examiner);
            // Opened as a child of bill 80003.
            HostView view = host.open(p, bill);
            assertEquals("Good", view.getModel().getValue("examassres", 0));
            assertEquals(examiner, view.isVisible("selfassres"));
            // The item cache has no level, so the definition column shows instead of
            // capaitementry.
            assertFalse(view.isVisible("capaitementry"), "no level: the definition column shows");
        }
    }

    @Test
    @DisplayName("APPLY-33 caqm_cerexamine source fills the custom control; without data nothing is built")
    @SuppressWarnings("unchecked")
    void apply33Examine() {
        HostView bill = host.open(BILL, 80003L);
        // Reuses the menu data that the bill passed to its own embedded self view.
        String data = (String) child(bill, "selfassview").getFormShowParameter().getCustomParam("data");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("caqm_empselfassview");
        p.setCustomParam("pagesource", "caqm_cerexamine");
        p.setCustomParam("data", data);
        HostView view = host.open(p, bill);
        Map<String, Object> control = (Map<String, Object>) shown(view, "customcontrolap", "data");
        // Two root groups are built from that data.
        assertEquals(2, ((List<?>) control.get("data")).size());
        assertFalse(view.isVisible("selfassres") || view.isVisible("selfsummary") || view.isVisible("attachmentfield"));
        // A second parameter set that carries no data.
        p = new FormShowParameter();
        p.setFormId("caqm_empselfassview");
        p.setCustomParam("pagesource", "caqm_cerexamine");
        view = host.open(p, bill);
        // Without data the control shows nothing, so the lookup yields null.
        assertNull(shown(view, "customcontrolap", "data"));
    }

    @Test
    @DisplayName("APPLY-34 an item link and viewItemDetail open its detail; downloadSelfAssFileTop opens the row's files")
    void apply34() {
        RequestContext.get().setCurrUserId(80005L);
        HostView exam = host.open("caqm_cerexamine", 80961L);
        exam.invokeOperation("changeexamine");
        HostView group = host.card(exam, "80301");
        // Row 1 of the group card is item 80402.
        host.hyperlink(group, "capacityitem", 1);
        // The link opens the item's detail with the item id as primary key.
        assertEquals(80402L, ((kd.bos.base.BaseShowParameter) group.getShownForms().get(0)).getPkId());
        HostView self = host.card(host.open(BILL, 80003L), "selfassview");
        // viewItemDetail takes a bare item id and opens the capacity item detail form.
        host.customEvent(self, "customcontrolap", "viewItemDetail", "80401");
        assertEquals("hbss_capacityitemdetail", self.getShownForms().get(0).getFormId());
        // downloadSelfAssFileTop opens the upload view on the row of item 80402, row 1.
        host.customEvent(self, "customcontrolap", "downloadSelfAssFileTop", "80402");
        assertEquals(1, shown(self, "attachmentfield", "uploadViewRow"));
        host.customEvent(self, "customcontrolap", "downloadSelfAssFileTop", "1234");
        // An unknown id leaves the previously opened row, 1, in place.
        assertEquals(1, shown(self, "attachmentfield", "uploadViewRow"), "an unknown item does nothing");
    }
}
