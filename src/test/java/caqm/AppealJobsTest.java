/*
 * Drives the certification appeal flow through a FormHost harness and checks the results. The flow
 * covers the employee's appeal bill, HR's handling bill, the communication dialog and
 * communication bill, the result notice page and list deletion. Each test opens forms through the
 * host and drives clicks, value changes, operations and confirm answers. It then asserts on the
 * forms shown, custom parameters, visibility, page-cache flags, notifications and the records left
 * in Store. Store is reloaded and the current user reset before each test. The helpers below read
 * control output and rewrite stored records behind an open view, which simulates a status change
 * made elsewhere.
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
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

/** Jobs APPEAL-1..19 and BATCH-9: employee appeals, HR handling, communications. */
class AppealJobsTest {

    /**
     * A new host comes with each test instance under JUnit's default per-method lifecycle. Within
     * one test, its current view, shown forms and operation log build up across steps, which the
     * log-suffix check in appeal8 depends on.
     */
    private final FormHost host = new FormHost();

    /**
     * Runs before every test, so a test that deletes records, changes statuses or switches the
     * user cannot affect the next one.
     */
    @BeforeEach
    void seed() {
        // Clearing comes before loading so that records saved by an earlier test, such as extra
        // communications, do not stack on top of the fixture.
        Store.get().clear();
        Store.get().loadResource("appeal.json");
        // This user is the employee whose appeals the lists and bills show. Tests that need a user
        // without a person or a communicator switch it themselves.
        RequestContext.get().setCurrUserId(130001L);
    }

    /**
     * Reads what a control was told to display under a key such as text, cellStyles or
     * hiddenItems. This is a plain map lookup, so a key the control never received yields null,
     * which several tests assert on purpose.
     */
    private static Object shown(HostView view, String key, String what) {
        return ((Control) view.getControl(key)).getShown().get(what);
    }

    /**
     * Returns the most recently shown form. With no shown form, size minus one is -1 and the get
     * throws, so callers use it only after an action that opens something.
     */
    private static FormShowParameter last(HostView view) {
        List<FormShowParameter> forms = view.getShownForms();
        return forms.get(forms.size() - 1);
    }

    /**
     * Joins every notification with newlines, so an exact comparison only holds when one notice is
     * present. Tests clear the list between steps, or use contains or startsWith where more text
     * may come first.
     */
    private static String notes(HostView view) {
        return String.join("\n", view.getNotifications());
    }

    /**
     * Loads, sets and saves a stored record directly and never goes through an open view. A view
     * opened before the call still holds the old value, which is how the changed-status refusals
     * are provoked.
     */
    private static void change(String entity, long id, String field, Object value) {
        DynamicObject obj = Store.get().load(entity, id);
        obj.set(field, value);
        Store.get().save(obj);
    }

    /**
     * Lists the workflow messages stored with the given tag. Tests use it to count what an accept
     * or refuse sent.
     */
    private static List<DynamicObject> messages(String tag) {
        return Store.get().query("wf_msg_message", new QFilter[] {new QFilter("tag", "=", tag)}, null);
    }

    @Test
    @DisplayName("APPEAL-1 view the linked application from the appeal bill and from the handling bill, its rank from the head card; none linked → tip")
    void appeal1() {
        // Bill 132002 is linked to employee application 131001. Clicking the toolbar item must
        // open that application read-only in a new main tab, with its key passed both as pkId and
        // as the string custom parameter formPkId.
        HostView appeal = host.open("caqm_cerappealbill", 132002L);
        host.itemClick(appeal, "advcontoolbarap1", "viewapplybill");
        BillShowParameter p = (BillShowParameter) last(appeal);
        assertEquals("caqm_empapplybill", p.getFormId());
        assertEquals("131001", String.valueOf(p.getPkId()));
        assertEquals("131001", p.getCustomParam("formPkId"));
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        // The handling bill shows other forms of its own, so the check keeps only bill forms and
        // reduce((a, b) -> b) picks the last one shown. That is the certification application
        // opened by the click.
        HostView deal = host.open("caqm_appealdealbill", 132003L);
        host.itemClick(deal, "advcontoolbarap1", "viewapplybill");
        assertEquals("caqm_cerapplybill", deal.getShownForms().stream().filter(f -> f instanceof BillShowParameter)
            .reduce((a, b) -> b).get().getFormId());
        // Clicking the level value on the head card opens a rank page keyed by the level name.
        host.click(host.card(deal, "cerapplyinfopaneledit"), "cerlevel_value");
        assertEquals("L2", last(deal).getCustomParam("rankname"), "the head card's level opens the application's rank");
        HostView none = host.open("caqm_appealdealbill", 132007L);
        // The shown-form count is taken before the click to prove the click opened nothing when no
        // application is linked and only produced the tip.
        int before = none.getShownForms().size();
        host.itemClick(none, "advcontoolbarap1", "viewapplybill");
        assertEquals("tip: 请先选择认证申请单。", notes(none));
        assertEquals(before, none.getShownForms().size());
    }

    @Test
    @DisplayName("APPEAL-2 the detail of a review row opens caqm_arrangedetail (appeal tag for current reviews)")
    void appeal2() {
        HostView deal = host.open("caqm_appealdealbill", 132002L);
        // The detail operations act on the selected row, so the row click must come first. Row 1
        // of the current reviews maps to arrange detail 131602.
        host.rowClick(deal, "currexamentry", 1);
        deal.invokeOperation("watchcurrexam");
        FormShowParameter p = last(deal);
        assertEquals("caqm_arrangedetail", p.getFormId());
        assertEquals(131602L, ((Number) p.getCustomParam("id")).longValue());
        assertEquals("exdetail_tag_appeal", p.getCustomParam("exdetail_tag"));
        assertEquals("复核详情", p.getCaption());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        host.rowClick(deal, "examentry", 0);
        deal.invokeOperation("watchexam");
        assertEquals("exdetail_tag_apply", last(deal).getCustomParam("exdetail_tag"));
        assertEquals(131301L, ((Number) last(deal).getCustomParam("id")).longValue());
    }

    @Test
    @DisplayName("APPEAL-3 the employee's list holds his own appeals only; a user without person sees none")
    void appeal3() {
        HostListView list = (HostListView) host.openList("caqm_cerappealbill");
        // The list order is part of the expectation. Ids 132001 to 132005 belong to the seeded
        // employee, and other appeals in the fixture, such as 132006 and 132007 in HR's list, must
        // not appear.
        assertEquals(List.of(132001L, 132002L, 132003L, 132004L, 132005L),
            list.getRows().stream().map(r -> r.getLong("id")).toList());
        assertTrue(list.getColumns().stream().anyMatch(c -> "person.name".equals(c.getListFieldKey()) && c.isFixed()));
        // After switching to a user with no person, refresh must apply the user filter again. This
        // shows the filter is evaluated per load and not fixed when the list opened.
        RequestContext.get().setCurrUserId(130007L);
        list.refresh();
        assertTrue(list.getRows().isEmpty());
    }

    @Test
    @DisplayName("APPEAL-4 new → choose a failed application in the modal → the appeal bill opens with it; OK without one → tip")
    void appeal4() {
        HostView list = host.openList("caqm_cerappealbill");
        list.invokeOperation("newchoose");
        HostView chooser = host.current();
        assertEquals("caqm_empcerapplyappeal", chooser.getFormShowParameter().getFormId());
        assertEquals("新增", chooser.getFormShowParameter().getCaption());
        assertEquals(ShowType.Modal, chooser.getFormShowParameter().getOpenStyle().getShowType());
        // Confirming with no application chosen shows the tip and leaves the modal open.
        chooser.invokeOperation("btnok");
        assertEquals("tip: 请按要求填写“认证申请单“", notes(chooser));
        assertFalse(chooser.isClosed());
        host.setValue(chooser, "cerapply", 131003L, -1);
        // Application 131003 has passed, so the field refuses it and the value stays null.
        assertNull(chooser.getModel().getValue("cerapply"), "a passed application is not offered");
        host.setValue(chooser, "cerapply", 131002L, -1);
        // A valid pick closes the chooser and opens the appeal bill in a new tab. The source form
        // id and the application id, kept as a Long here, are passed as custom parameters, and the
        // new bill loads the application from them.
        chooser.invokeOperation("btnok");
        assertTrue(chooser.isClosed());
        HostView bill = host.current();
        assertEquals("caqm_cerappealbill", bill.getFormShowParameter().getFormId());
        assertEquals(ShowType.MainNewTabPage, bill.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("caqm_empcerapplyappeal", bill.getFormShowParameter().getCustomParam("fromsource"));
        assertEquals(Long.valueOf(131002L), bill.getFormShowParameter().<Object>getCustomParam("cerapply"));
        assertEquals(131002L, bill.data().getLong("cerapply.id"));
    }

    @Test
    @DisplayName("APPEAL-5 a new bill takes person data from the talent file; a done bill shows reviews, result and times")
    void appeal5() {
        // Opens a new bill (null key) with the same parameters the chooser passes. Person,
        // employee, position, education, company age and standard then come from the talent file.
        HostView bill = host.open("caqm_cerappealbill", null, Map.of("fromsource", "caqm_empcerapplyappeal", "cerapply", 131002L));
        DynamicObject d = bill.data();
        assertEquals(130101L, d.getLong("person.id"));
        assertEquals(130201L, d.getLong("employee.id"));
        assertEquals("Developer", d.getString("positionhis.name"));
        assertEquals("Bachelor", d.getString("education.education.name"));
        // BigDecimal equals also compares scale, so compareTo is used to accept 3.5 in any scale.
        assertEquals(0, new java.math.BigDecimal("3.5").compareTo(d.getBigDecimal("companyage")));
        assertEquals(130801L, d.getLong("cerstand.id"));
        assertEquals("0", d.getString("appealstatus"), "a new bill is a draft");
        // A draft hides appeal time, handler, end time and the cancel button.
        assertFalse(bill.isVisible("appealtime") || bill.isVisible("handler") || bill.isVisible("processendtime"));
        assertFalse(bill.isVisible("cancel"));

        // Appeal 132002 is finished: it shows two original reviews, two current reviews, the pass
        // result panel with its opinion and result code 10, and the end time.
        HostView done = host.open("caqm_cerappealbill", 132002L);
        d = done.data();
        assertEquals(2, d.getDynamicObjectCollection("examentry").size());
        assertEquals(2, d.getDynamicObjectCollection("currexaminfoentry").size());
        assertTrue(done.isVisible("appelexampanel") && done.isVisible("appealresultpass"));
        assertFalse(done.isVisible("appealresultnopass"));
        assertEquals("appeal upheld", d.getString("curropinion1"));
        assertEquals("10", d.getString("appealresult"));
        assertTrue(done.isVisible("processendtime"));
        assertFalse(done.isVisible("appealtime"));
        assertEquals("2026-03-10 11:00:00", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d.getDate("processendtime")));
        // Only row 1 gets a colour on its review result cell.
        assertEquals(List.of("1:examineresult=#1ba854"), shown(done, "examentry", "cellStyles"));
        assertEquals(1, ((List<?>) shown(done, "attachmentpanel", "attachments")).size());
        // The picture panel is hidden because this person has a failed certification record.
        assertFalse(done.isVisible("pictureplnel"), "the person has a failed record");
    }

    @Test
    @DisplayName("APPEAL-5 a user without person or talent file: nothing is filled, no message")
    void appeal5NoPerson() {
        // User 130007 has no person or talent file. Filling then leaves person and employee empty
        // and raises no notice.
        RequestContext.get().setCurrUserId(130007L);
        HostView bill = host.open("caqm_cerappealbill", null, Map.of("fromsource", "caqm_empcerapplyappeal", "cerapply", 131002L));
        assertNull(bill.data().get("person"));
        assertNull(bill.data().get("employee"));
        assertTrue(bill.getNotifications().isEmpty());
    }

    @Test
    @DisplayName("APPEAL-5 a new bill opened without an application opens empty")
    void appeal5NoApply() {
        // Without the chooser's parameters there is no application, and therefore no standard
        // derived from one.
        HostView bill = host.open("caqm_cerappealbill", null);
        assertNull(bill.data().get("cerapply"));
        assertNull(bill.data().get("cerstand"));
    }

    @Test
    @DisplayName("APPEAL-6 change the application of a draft: the F7 opens, a pick reopens the bill on it; no pick → nothing")
    void appeal6() {
        HostView draft = host.open("caqm_cerappealbill", 132001L);
        assertTrue(draft.isVisible("changeapply"));
        // Only drafts show changeapply. The operation opens the F7 of the application field once.
        draft.invokeOperation("changeapply");
        assertEquals(1, shown(draft, "cerapply", "f7opened"));
        // An empty value changes nothing, so the same view stays current.
        host.setValue(draft, "cerapply", "", -1);
        assertEquals(draft, host.current());
        // Picking the application the bill already holds is refused by the field filter, and again
        // nothing reopens.
        host.setValue(draft, "cerapply", 131002L, -1);
        assertEquals(draft, host.current(), "the application the bill holds is not offered again");
        // A different application reopens the bill in the current form in edit status, passing the
        // new key as a string parameter and loading it into the data.
        host.setValue(draft, "cerapply", 131005L, -1);
        HostView again = host.current();
        assertEquals(ShowType.InCurrentForm, again.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(OperationStatus.EDIT, again.getFormShowParameter().getStatus());
        assertEquals("131005", again.getFormShowParameter().getCustomParam("cerapply"));
        assertEquals(131005L, again.data().getLong("cerapply.id"));
        assertFalse(host.open("caqm_cerappealbill", 132003L).isVisible("changeapply"));
        // The same draft, opened with the failure notice page as its parent, must hide
        // changeapply.
        BillShowParameter fromFail = new BillShowParameter();
        fromFail.setFormId("caqm_cerappealbill");
        fromFail.setPkId(132001L);
        HostView failPage = host.open("caqm_cerfailresult", 131001L, Map.of("formPkId", "131001"));
        assertFalse(host.open(fromFail, failPage).isVisible("changeapply"), "hidden when opened from the failure notice");
    }

    @Test
    @DisplayName("APPEAL-7 save and submit a draft, HR's bill holds it and HR's status reaches both forms; a new appeal is a listed draft; no application, no workflow or an appeal already made → refused")
    void appeal7() {
        HostView draft = host.open("caqm_cerappealbill", 132001L);
        draft.getModel().setValue("appealreason", "better reason");
        // After save the bill refreshes and binds again, consuming the fromcando flag and leaving
        // it empty. The stored reason is updated and the model is no longer dirty.
        assertTrue(draft.invokeOperation("save").isSuccess());
        assertEquals("", draft.getPageCache().get("fromcando"), "the bind after the refresh used the flag");
        assertEquals("better reason", Store.get().load("caqm_cerappealbill", 132001L).getString("appealreason"));
        assertFalse(draft.getModel().getDataChanged());
        assertTrue(draft.invokeOperation("submit").isSuccess());
        // HR's handling bill with the same key reads the reason just submitted, so both forms work
        // on one stored record.
        assertEquals("better reason", host.open("caqm_appealdealbill", 132001L).data().getString("appealreason"), "HR's bill is the same record");

        // Two HR views of one bill are opened. The later view saves status 1, and the earlier
        // view, still holding the old status, is refused when it arranges communication.
        HostView hrEarlier = host.open("caqm_appealdealbill", 132003L);
        HostView hr = host.open("caqm_appealdealbill", 132003L);
        host.setValue(hr, "dealstatus", "1", -1);
        assertTrue(hr.invokeOperation("save").isSuccess());
        hrEarlier.invokeOperation("commarrange");
        assertEquals("error: 当前单据状态已发生变更，请重新打开页面。", notes(hrEarlier));
        // The employee's view of the now accepted appeal refuses cancel with the not-withdrawable
        // tip.
        HostView accepted = host.open("caqm_cerappealbill", 132003L);
        accepted.invokeOperation("cancel");
        assertEquals("tip: 申诉申请已被受理，不可撤销。", notes(accepted));

        // The application is passed as the string 131003 here, while other tests pass it as a
        // Long. Both must load.
        HostView fresh = host.open("caqm_cerappealbill", null, Map.of("fromsource", "caqm_empcerapplyappeal", "cerapply", "131003"));
        assertTrue(fresh.invokeOperation("save").isSuccess());
        DynamicObject stored = Store.get().load("caqm_cerappealbill", fresh.data().getPkValue());
        // Appeal status and handling status are joined so that one assertion checks both start at
        // 0. The list check then shows the new bill as the employee's draft.
        assertEquals("0|0", stored.getString("appealstatus") + "|" + stored.getString("dealstatus"), "a new appeal starts as a draft");
        assertTrue(((HostListView) host.openList("caqm_cerappealbill")).getRows().stream().anyMatch(r -> r.getPkValue().equals(stored.getPkValue())));

        HostView twice = host.open("caqm_cerappealbill", 132005L);
        // Draft 132005 is for an application that already has an appeal. It takes over that
        // appeal's reason when opened.
        assertEquals("accepted one", twice.getModel().getValue("appealreason"), "a draft takes the reason of the first appeal");
        twice.getModel().setValue("appealreason", "mine");
        twice.invokeOperation("save");
        // The reason saved by the user must survive the bind that follows save, and not be
        // replaced by the inherited one.
        assertEquals("mine", twice.getModel().getValue("appealreason"), "the saved reason is kept on the bind after the refresh");
        // Submit is refused with the already-appealed tip. Notifications are then cleared so the
        // next check compares one notice exactly.
        assertFalse(twice.invokeOperation("submit").isSuccess());
        assertEquals("tip: 您已提起过该申请单的申诉流程，请勿重复发起。", notes(twice));
        twice.getNotifications().clear();
        // With the application removed, even save is refused with the fill-in tip.
        twice.getModel().setValue("cerapply", null);
        assertFalse(twice.invokeOperation("save").isSuccess());
        assertEquals("tip: 请按要求填写“认证申请单”。", notes(twice));

        // Deleting workflow definition 134101 leaves no workflow to match, so submit fails.
        // contains is used because other notices may come first.
        Store.get().delete("wf_procdef", List.of(134101L));
        HostView noFlow = host.open("caqm_cerappealbill", 132001L);
        assertFalse(noFlow.invokeOperation("submit").isSuccess());
        assertTrue(notes(noFlow).contains("未能匹配到已有的认证工作流，请联系您的HR。"));
    }

    @Test
    @DisplayName("APPEAL-8 withdraw an appeal in progress after a confirm; accepted or changed appeals are refused")
    void appeal8() {
        HostView bill = host.open("caqm_cerappealbill", 132003L);
        assertTrue(bill.isVisible("cancel"));
        // Cancel on an appeal still in progress asks first. Answering no must leave cancel_do out
        // of the operation log.
        bill.invokeOperation("cancel");
        assertEquals("将终止并撤回认证申诉，确认继续？", bill.getConfirm()[0]);
        host.answer(bill, false);
        assertFalse(host.getOperationLog().toString().contains("cancel_do"));
        bill.invokeOperation("cancel");
        // After yes, the log ends with cancel_do followed by two refreshes, and the flag is
        // consumed by the single bind after the answer.
        host.answer(bill, true);
        assertTrue(host.getOperationLog().toString().endsWith("cancel_do {}, caqm_cerappealbill refresh {}, caqm_cerappealbill refresh {}]"),
            "cancel_do ran and the page was refreshed");
        assertEquals("", bill.getPageCache().get("fromcando"), "the one bind after the answer used the flag");

        // Accepted appeal 132004 gets the tip at once and no confirm is raised.
        HostView accepted = host.open("caqm_cerappealbill", 132004L);
        accepted.invokeOperation("cancel");
        assertEquals("tip: 申诉申请已被受理，不可撤销。", notes(accepted));
        assertNull(accepted.getConfirm());
        // The stored status is rewritten around opening the view. Cancel then answers with the
        // changed-status tip instead of the accepted tip.
        change("caqm_cerappealbill", 132003L, "appealstatus", "2");
        HostView stale = host.open("caqm_cerappealbill", 132003L);
        change("caqm_cerappealbill", 132003L, "appealstatus", "2");
        stale.invokeOperation("cancel");
        assertEquals("tip: 当前单据状态已发生变更，请重新打开页面。", notes(stale));
    }

    @Test
    @DisplayName("APPEAL-9 / BATCH-9 batch delete: all valid → plain confirm; mixed → confirm page and the failed row is dropped")
    void appeal9() {
        HostListView list = (HostListView) host.openList("caqm_cerappealbill");
        // One draft selected: every row is valid, so a plain confirm shows a count of 1 and
        // confirming deletes it.
        host.select(list, 132001L);
        list.invokeOperation("listdelete_do");
        HostView confirm = host.current();
        assertEquals("tdcs_allrightconfirm", confirm.getFormShowParameter().getFormId());
        assertEquals("删除选中的1条记录后，将无法恢复。确认继续？", shown(confirm, "lbl_reason", "text"));
        assertEquals("操作确认", confirm.getFormShowParameter().getCaption());
        confirm.invokeOperation("donothing");
        assertTrue(confirm.isClosed());
        assertFalse(Store.get().exists("caqm_cerappealbill", 132001L));

        // A submitted appeal and a draft are selected together. The batch confirm counts one row
        // that fits and one that does not, and carries the reason for the rejected row in its
        // export data.
        host.select(list, 132002L, 132005L);
        list.invokeOperation("listdelete_do");
        confirm = host.current();
        assertEquals("tdcs_batchconfirm", confirm.getFormShowParameter().getFormId());
        assertEquals("1", shown(confirm, "lbl_fitnum", "text"));
        assertEquals("1", shown(confirm, "lbl_nofitnum", "text"));
        assertEquals("操作成功后，已选中的数据将被删除且不可撤回，确认继续？", shown(confirm, "lbl_final", "text"));
        assertEquals("删除确认", confirm.getFormShowParameter().getCustomParam("excelname"));
        assertTrue(String.valueOf((Object) confirm.getFormShowParameter().getCustomParam("exportdata")).contains("仅可删除待提交的认证申诉单。"));
        // Confirming deletes only the draft. The submitted appeal stays.
        confirm.invokeOperation("donothing");
        assertFalse(Store.get().exists("caqm_cerappealbill", 132005L));
        assertTrue(Store.get().exists("caqm_cerappealbill", 132002L), "the submitted appeal stays");
    }

    @Test
    @DisplayName("APPEAL-10 HR's list: submitted appeals only, by handling status")
    void appeal10() {
        HostListView list = (HostListView) host.openList("caqm_appealdealbill");
        List<Long> ids = list.getRows().stream().map(r -> r.getLong("id")).toList();
        // Drafts 132001 and 132005 are absent. The remaining appeals come in the order of their
        // handling status, so the list order is asserted.
        assertEquals(List.of(132003L, 132007L, 132002L, 132004L, 132006L), ids);
        // The person name column must be fixed in HR's list as well as in the employee's.
        assertTrue(list.getColumns().stream().anyMatch(c -> "person.name".equals(c.getListFieldKey()) && c.isFixed()));
    }

    @Test
    @DisplayName("APPEAL-11 open handling bills: waiting one with its communicator, done one with reviews and results")
    void appeal11() {
        HostView waiting = host.open("caqm_appealdealbill", 132003L);
        // A waiting bill shows the arrange, accept and refuse actions and the communication
        // result, and hides the review panels.
        assertTrue(waiting.isVisible("commarrange") && waiting.isVisible("canappeal") && waiting.isVisible("refuseappeal"));
        assertTrue(waiting.isVisible("appealtime") && waiting.isVisible("commresultpanel"));
        assertFalse(waiting.isVisible("examentry") || waiting.isVisible("cerexaminepanel"));
        DynamicObject row = waiting.data().getDynamicObjectCollection("entryentity").get(0);
        assertEquals("zhao", row.getString("commer"));
        assertEquals(133001L, row.getLong("commid"));
        // A null hiddenItems means no row of the communication entry is hidden while the appeal
        // waits.
        assertNull(shown(waiting, "entryentity", "hiddenItems"));
        // The values filled on open must not leave the model dirty.
        assertFalse(waiting.getModel().getDataChanged());

        HostView done = host.open("caqm_appealdealbill", 132002L);
        assertFalse(done.isVisible("commarrange") || done.isVisible("canappeal") || done.isVisible("refuseappeal"));
        assertTrue(done.isVisible("endtime"));
        // For a finished bill the end time is taken from the modify time.
        assertEquals(done.data().getDate("modifytime"), done.data().getDate("endtime"));
        assertEquals(3, done.data().getDynamicObjectCollection("entryentity").size());
        // Row 1 is a withdrawn communication and shows no suggestion, while row 0 keeps its
        // suggestion.
        assertEquals("", done.data().getDynamicObjectCollection("entryentity").get(1).getString("appealsugg"), "withdrawn");
        assertEquals("keep it", done.data().getDynamicObjectCollection("entryentity").get(0).getString("appealsugg"));
        // Five hidden items means all three rows once plus the two rows that are not waiting a
        // second time.
        assertEquals(5, ((List<?>) shown(done, "entryentity", "hiddenItems")).size(), "all rows, twice for the rows not waiting");
        DynamicObject curr = done.data().getDynamicObjectCollection("currexamentry").get(1);
        // A current review still to be done shows an empty result.
        assertEquals("", curr.getString("currexamresult"), "a review still to do shows no result");
        assertEquals("Judge Qian", done.data().getDynamicObjectCollection("currexamentry").get(0).getString("currexamname"));
        // The resolver is shown as the judge's name followed by the number.
        assertEquals("Judge Qian J006", done.data().getString("resoer"));
        assertTrue(done.isVisible("appelexampanel") && done.isVisible("showcurrresoinfo"));
        // The resolution info page is embedded in the showcurrresoinfo panel with result code 10.
        // The certificate base info page gets the bill's id as cerapply.
        assertTrue(done.getShownForms().stream().anyMatch(f -> "caqm_showresoinfo".equals(f.getFormId())
            && "showcurrresoinfo".equals(f.getOpenStyle().getTargetKey()) && "10".equals(f.getCustomParam("cerResultStr"))));
        assertTrue(done.getShownForms().stream().anyMatch(f -> "caqm_certificatebaseinfo".equals(f.getFormId())
            && Long.valueOf(132002L).equals(f.getCustomParam("cerapply"))));

        // Bill 132007 has no application, so nothing is embedded and no notice is raised.
        HostView none = host.open("caqm_appealdealbill", 132007L);
        assertTrue(none.getShownForms().isEmpty());
        assertTrue(none.getNotifications().isEmpty());
    }

    @Test
    @DisplayName("APPEAL-12 arrange communicators: the dialog gets superior, charger and those arranged; OK runs commarrange_do")
    void appeal12() {
        HostView deal = host.open("caqm_appealdealbill", 132003L);
        deal.invokeOperation("commarrange");
        HostView dialog = host.current();
        assertEquals("caqm_commdialog", dialog.getFormShowParameter().getFormId());
        // The dialog's custom parameters carry the appellant's name, plus lists of maps for
        // superior, org charger and the communicators already arranged. Each list entry has a name
        // or a personbak id.
        Map<String, Object> params = dialog.getFormShowParameter().getCustomParams();
        assertEquals("Chen", params.get("appealer"));
        assertEquals("Li", ((List<Map<String, Object>>) params.get("sup")).get(0).get("name"));
        assertEquals("Wang", ((List<Map<String, Object>>) params.get("orgCharger")).get(0).get("name"));
        assertEquals(130104L, ((List<Map<String, Object>>) params.get("commHandler")).get(0).get("personbak"));
        // One extra person is picked. On OK the dialog closes and returns the person ids as
        // strings in the order it builds them.
        host.setValue(dialog, "mulperson", new Object[] {130205L}, -1);
        dialog.invokeOperation("btnok");
        assertTrue(dialog.isClosed());
        assertEquals(List.of("130105", "130103", "130102"), ((Map<?, ?>) dialog.getReturnData()).get("personids"));
        // The handling bill is refreshed after the dialog returns and still holds its single
        // communication row.
        assertEquals(1, deal.data().getDynamicObjectCollection("entryentity").size(), "refreshed and recovered");

        // A stored communication for user 130003, the superior, takes the superior out of the next
        // dialog's parameters.
        Store.get().save(comm(132003L, 130003L));
        deal.invokeOperation("commarrange");
        assertEquals(List.of(), host.current().getFormShowParameter().getCustomParam("sup"), "the superior is arranged already");
    }

    /**
     * Builds an unsaved communication record for the given appeal, with a handler named after the
     * user id and communication status 0. Each save adds one arranged communicator.
     */
    private static DynamicObject comm(long appealId, long userId) {
        DynamicObject c = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("caqm_appealcommbill"));
        DynamicObject appeal = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("caqm_cerappealbill"));
        appeal.set("id", appealId);
        DynamicObject user = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_user"));
        user.set("id", userId);
        user.set("name", "u" + userId);
        c.set("cerappeal", appeal);
        c.set("handler", user);
        c.set("commstatus", "0");
        return c;
    }

    @Test
    @DisplayName("APPEAL-12 10 communicators arranged or a changed status → refused")
    void appeal12Refused() {
        // Nine saved records plus the one in the fixture make ten, the limit. Arranging is refused
        // with a count of 10 and no dialog opens.
        for (int i = 0; i < 9; i++) {
            Store.get().save(comm(132003L, 135000L + i));
        }
        HostView deal = host.open("caqm_appealdealbill", 132003L);
        deal.invokeOperation("commarrange");
        assertEquals("tip: 当前已安排 10 人，最多可安排10人进行沟通。", notes(deal));
        assertEquals(deal, host.current());
        // Once the stored handling status changes, the same view gets the changed-status error.
        change("caqm_cerappealbill", 132003L, "dealstatus", "1");
        deal.getNotifications().clear();
        deal.invokeOperation("commarrange");
        assertEquals("error: 当前单据状态已发生变更，请重新打开页面。", notes(deal));
    }

    @Test
    @DisplayName("APPEAL-13 the dialog: cards, tips, removing the superior; a duplicate, a non-waiting parent, more than 10 or nobody → refused")
    void appeal13() {
        HostView deal = host.open("caqm_appealdealbill", 132003L);
        deal.invokeOperation("commarrange");
        HostView dialog = host.current();
        // The dialog's cards show the superior's name and the charger's number. The tip names the
        // appellant and the limit of 10.
        assertEquals("Li", shown(dialog, "supname", "text"));
        assertEquals("E0003", shown(dialog, "chargernum", "text"));
        assertEquals("请选择与Chen沟通的人员（最多10人）。", shown(dialog, "tips", "text"));
        assertTrue(dialog.isVisible("addpersonlapflex"));
        // Removing the superior clears the field, hides the superior card and drops the superior
        // from the page cache.
        host.click(dialog, "deletesup");
        assertNull(dialog.getModel().getValue("supperson"));
        assertFalse(dialog.isVisible("supchargerinfoflex"));
        assertNull(dialog.getPageCache().get("supperson"));
        // Person 130204 already communicates on this appeal. OK is refused with a tip naming them,
        // and the dialog stays open.
        host.setValue(dialog, "mulperson", new Object[] {130204L}, -1);
        dialog.invokeOperation("btnok");
        assertEquals("tip: 已安排“zhao”做沟通，请添加其他沟通人员。", notes(dialog));
        assertFalse(dialog.isClosed());
        // With the stored status no longer waiting, OK in the still-open dialog is refused.
        // startsWith allows more text after the tip.
        change("caqm_appealdealbill", 132003L, "dealstatus", "1");
        dialog.getNotifications().clear();
        dialog.invokeOperation("btnok");
        assertTrue(notes(dialog).startsWith("tip: 仅可在申诉单据为“待受理”时进行沟通安排。"));

        // The status is set back to the value the handling view loaded with, so commarrange is
        // allowed again.
        change("caqm_appealdealbill", 132003L, "dealstatus", "0");
        for (int i = 0; i < 8; i++) {
            Store.get().save(comm(132003L, 135000L + i));
        }
        deal.invokeOperation("commarrange");
        HostView full = host.current();
        host.setValue(full, "mulperson", new Object[] {130204L}, -1);
        // The fixture's communication plus eight more makes nine recorded. With superior and
        // charger both back in the new dialog, the pick adds no row, and OK reports 9 arranged.
        assertEquals(0, full.getModel().getEntryRowCount("entryentity"), "9 recorded and 2 leaders leave no room");
        full.invokeOperation("btnok");
        assertEquals("tip: 当前已安排 9 人，最多可安排10人进行沟通。", notes(full));

        // Bill 132007 has no superior or charger, so the leader panel is hidden. OK with nobody
        // picked is refused and the dialog stays open.
        HostView lonely = host.open("caqm_appealdealbill", 132007L);
        lonely.invokeOperation("commarrange");
        HostView empty = host.current();
        assertFalse(empty.isVisible("leadershowpanel"));
        empty.invokeOperation("btnok");
        assertEquals("tip: 请添加至少一位沟通人员。", notes(empty));
        assertFalse(empty.isClosed());
    }

    @Test
    @DisplayName("APPEAL-14 accept an appeal: dialog, canappeal_do, message; closing without OK does nothing; no workflow → refused")
    void appeal14() {
        HostView deal = host.open("caqm_appealdealbill", 132003L);
        deal.invokeOperation("canappeal");
        HostView dialog = host.current();
        assertEquals("caqm_acceptdeal", dialog.getFormShowParameter().getFormId());
        assertEquals("接受申诉后，“Chen”的申诉流程将进入下一阶段，确认继续？", shown(dialog, "name", "text"));
        // Closing the accept dialog without OK must send no message.
        dialog.close();
        assertTrue(messages("caqm_candeal").isEmpty());
        deal.invokeOperation("canappeal");
        // OK runs the accept and sends one message to user 130001 about bill 132003.
        host.click(host.current(), "btnok");
        List<DynamicObject> sent = messages("caqm_candeal");
        assertEquals(1, sent.size());
        assertEquals("[130001]", sent.get(0).getString("receivers"));
        assertEquals(132003L, sent.get(0).getLong("bizdataid"));

        // A changed stored status gets the changed-status error. With the workflow definition also
        // deleted, the refusal names the missing workflow instead.
        change("caqm_cerappealbill", 132003L, "dealstatus", "1");
        deal.invokeOperation("canappeal");
        assertEquals("error: 当前单据状态已发生变更，请重新打开页面。", notes(deal));
        Store.get().delete("wf_procdef", List.of(134101L));
        deal.getNotifications().clear();
        deal.invokeOperation("canappeal");
        assertEquals("error: 未能匹配到已有的认证工作流，请先完成相关流程配置。", notes(deal));
    }

    @Test
    @DisplayName("APPEAL-15 refuse an appeal with an opinion: the workflow ends and a message is sent; changed status → refused")
    void appeal15() {
        HostView deal = host.open("caqm_appealdealbill", 132003L);
        deal.invokeOperation("refuseappeal");
        HostView dialog = host.current();
        assertEquals("caqm_rejectdeal", dialog.getFormShowParameter().getFormId());
        assertEquals("拒绝申诉后， 将终止“Chen”的申诉流程，且“Chen”不可再次申诉，确认继续？", shown(dialog, "tips", "text"));
        // The opinion is returned with isClose true. Process instance 134001 is then terminated
        // and one refuse message is sent.
        dialog.getModel().setValue("refuseopinion", "材料不足");
        host.click(dialog, "btnok");
        assertEquals(Map.of("isClose", true, "refuseopinion", "材料不足"), dialog.getReturnData());
        assertEquals("terminated", Store.get().load("wf_processinstance", 134001L).getString("state"));
        assertEquals(1, messages("caqm_cantdeal").size());

        // Status 2 in store makes the open view's refuse fail with the changed-status error.
        change("caqm_cerappealbill", 132003L, "dealstatus", "2");
        deal.invokeOperation("refuseappeal");
        assertEquals("error: 当前单据状态已发生变更，请重新打开页面。", notes(deal));
    }

    @Test
    @DisplayName("APPEAL-16 withdraw a communication after a confirm; Cancel keeps it; a submitted one is refused")
    void appeal16() {
        // A sent message for communication 133001 is stored first, so the withdrawal has a message
        // to mark as dealt.
        Store.get().save(messageOf(133001L));
        HostView deal = host.open("caqm_appealdealbill", 132003L);
        // Withdrawing acts on the selected communication row. The confirm names that row's
        // communicator.
        host.rowClick(deal, "entryentity", 0);
        deal.invokeOperation("cancelcomm");
        assertEquals("确定撤回“zhao”的申诉沟通流程吗？", deal.getConfirm()[0]);
        // Answering no keeps the communication record.
        host.answer(deal, false);
        assertTrue(Store.get().exists("caqm_appealcommbill", 133001L));
        deal.invokeOperation("cancelcomm");
        // Answering yes deletes the record, empties the entry, hides the result panel, marks the
        // message dealt and reports success.
        host.answer(deal, true);
        assertFalse(Store.get().exists("caqm_appealcommbill", 133001L));
        assertTrue(deal.data().getDynamicObjectCollection("entryentity").isEmpty());
        assertFalse(deal.isVisible("commresultpanel"));
        assertEquals("dealt", messages("caqm_appealcomm").get(0).getString("state"));
        assertEquals("success: 操作成功。", notes(deal));

        // On finished bill 132002 withdrawal is refused with the changed-status error before any
        // confirm is raised.
        HostView done = host.open("caqm_appealdealbill", 132002L);
        host.rowClick(done, "entryentity", 0);
        done.invokeOperation("cancelcomm");
        assertEquals("error: 当前单据状态已发生变更，请重新打开页面。", notes(done));
        assertNull(done.getConfirm());
    }

    @Test
    @DisplayName("APPEAL-16 a withdrawn communication stays away after the appeal is accepted")
    void appeal16ThenAccept() {
        HostView deal = host.open("caqm_appealdealbill", 132003L);
        host.rowClick(deal, "entryentity", 0);
        deal.invokeOperation("cancelcomm");
        // No message is seeded here. After the withdrawal, accepting refreshes the bill, and the
        // withdrawn communication must not come back.
        host.answer(deal, true);
        deal.invokeOperation("canappeal");
        host.click(host.current(), "btnok");
        assertTrue(deal.data().getDynamicObjectCollection("entryentity").isEmpty());
    }

    /**
     * Builds a sent message tagged for appeal communication that points at the communication bill
     * with the given id.
     */
    private static DynamicObject messageOf(long commId) {
        DynamicObject m = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("wf_msg_message"));
        m.set("tag", "caqm_appealcomm");
        m.set("entitynumber", "caqm_appealcommbill");
        m.set("bizdataid", commId);
        m.set("state", "sent");
        return m;
    }

    @Test
    @DisplayName("APPEAL-17 the result notice: labels without a message; placeholders replaced with one; no record → default")
    void appeal17() {
        HostView page = host.open("caqm_appealsuccresult", 132002L, Map.of("formPkId", "132002"));
        // With no message template the labels are filled and the HTML panel is hidden.
        assertFalse(page.isVisible("htmlap"));
        assertEquals("Java Engineer", shown(page, "devstand", "text"));
        assertEquals("L2", shown(page, "resultlevel", "text"));
        assertEquals("li", shown(page, "managername", "text"));
        assertEquals("2026-04-01", shown(page, "effectdate", "text"));

        // Every known placeholder in the template is replaced from the bill and record. The
        // unknown [x] is left as written, and the image URL is shown.
        change("caqm_appealdealbill", 132002L, "msgcontent_tag", "<p>恭喜[applyperson]，[cerstand] [cerlevel] 于 [enabledate] 生效 [x]</p>");
        change("caqm_appealdealbill", 132002L, "imageurl", "/img/ok.png");
        page = host.open("caqm_appealsuccresult", 132002L, Map.of("formPkId", "132002"));
        assertTrue(page.isVisible("htmlap"));
        assertEquals("<p>恭喜Chen，Java Engineer L2 于 2026-04-01 生效 [x]</p>", shown(page, "htmlap", "conent"));
        assertEquals("/img/ok.png", shown(page, "imageshow", "url"));
        // Filling the notice must not leave the model dirty.
        assertFalse(page.getModel().getDataChanged());

        // Key 139999 has no record, so the labels get no text and the HTML panel is shown.
        HostView none = host.open("caqm_appealsuccresult", 139999L);
        assertNull(shown(none, "devstand", "text"));
        assertTrue(none.isVisible("htmlap"));
    }

    @Test
    @DisplayName("APPEAL-17 opened without formPkId, or with no certification record yet")
    void appeal17NoParamNoRecord() {
        change("caqm_appealdealbill", 132002L, "msgcontent_tag", "<p>[applyperson] [enabledate]</p>");
        // Without the formPkId parameter, the placeholders are still filled from the key the page
        // was opened with.
        assertEquals("<p>Chen 2026-04-01</p>", shown(host.open("caqm_appealsuccresult", 132002L), "htmlap", "conent"));
        change("caqm_appealdealbill", 132002L, "msgcontent_tag", "<p><b>Congratulations</b></p>");
        // A template with no placeholders is shown with its markup unchanged.
        assertEquals("<p><b>Congratulations</b></p>", shown(host.open("caqm_appealsuccresult", 132002L), "htmlap", "conent"), "no placeholder: the markup stays");
        change("caqm_appealdealbill", 132002L, "msgcontent_tag", null);
        // With the template cleared and certification record 131101 deleted, the effective date
        // label is empty.
        Store.get().delete("caqm_cerrecord", List.of(131101L));
        assertEquals("", shown(host.open("caqm_appealsuccresult", 132002L), "effectdate", "text"));
    }

    @Test
    @DisplayName("APPEAL-18 a communicator lists his own communications, withdrawn ones too")
    void appeal18() {
        // User 130005 is the communicator. The list holds their three communications, withdrawn
        // ones included.
        RequestContext.get().setCurrUserId(130005L);
        HostListView list = (HostListView) host.openList("caqm_appealcommbill");
        assertEquals(List.of(133001L, 133002L, 133003L), list.getRows().stream().map(r -> r.getLong("id")).toList());
    }

    @Test
    @DisplayName("APPEAL-19 open a communication: reason, reviews, resolution, attachments; submit; a done one is read-only")
    void appeal19() {
        RequestContext.get().setCurrUserId(130005L);
        HostView comm = host.open("caqm_appealcommbill", 133002L);
        // Finished communication 133002 hides save and disables the result panel.
        assertTrue(comm.isVisible("bar_save") == false && !comm.isEnabled("commresultpanel"));
        DynamicObject d = comm.data();
        assertEquals("my code was fine", d.getString("appealreason"));
        assertEquals(2, d.getDynamicObjectCollection("examentry").size());
        // Resolution result 20 shows the no-pass resolution panel and hides the pass panel.
        assertEquals("20", d.getString("resoresult"));
        assertEquals("Judge Qian J006", d.getString("currresoer"));
        assertTrue(comm.isVisible("showresoinfo_nopass") && !comm.isVisible("showresoinfo_pass"));
        assertEquals(1, ((List<?>) shown(comm, "attachmentpanel", "attachments")).size());

        HostView open = host.open("caqm_appealcommbill", 133001L);
        // Open communication 133001 offers submit. Its application has no judges, so both review
        // panels are hidden.
        assertTrue(open.isVisible("bar_submit"));
        assertFalse(open.isVisible("examentry"), "no judges on this application");
        assertFalse(open.isVisible("cerexaminepanel"));
        open.getModel().setValue("commfeedback", "agree");
        // Submit stores the feedback, and the appeal reason is still in the data afterwards.
        assertTrue(open.invokeOperation("submit").isSuccess());
        assertEquals("agree", Store.get().load("caqm_appealcommbill", 133001L).getString("commfeedback"));
        assertEquals("please review again", open.data().getString("appealreason"));
    }
}
