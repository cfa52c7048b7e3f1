/*
 * Tests the examination flow through the in-memory form host: arrangements on caqm_examschedule
 * and their batch form, the quick arrange dialog, resolutions, examinations and their mobile
 * forms. seed empties the shared store and reloads exam.json but does not set the current user, so
 * tests that depend on the user set it through list or RequestContext before opening anything.
 * Several tests change the store directly with load, set and save to reach states such as a
 * decided resolution or a reassigned handler, then reopen views to see the effect. Messages are
 * read through last, the most recent notification.
 */
package caqm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormHost;
import host.HostListView;
import host.HostView;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

/** Jobs EXAM-1..28: examination arrangement, examination and resolution (the ones in the build). */
class ExamJobsTest {

    /**
     * One host per test instance, so views never carry over between tests.
     */
    private final FormHost host = new FormHost();

    @BeforeEach
    void seed() {
        // Clearing before loading drops records and messages saved by an earlier test; exam5 reads
        // the first wf_msg_message, so the message table has to start empty.
        Store.get().clear();
        Store.get().loadResource("exam.json");
    }

    /**
     * The user is set before the list opens because the list filters its rows by the current user;
     * the other order would show the previous user's rows.
     */
    private HostListView list(long user, String billFormId) {
        RequestContext.get().setCurrUserId(user);
        return (HostListView) host.openList(billFormId);
    }

    /**
     * Primary keys come back as Object values, which still equal the boxed Long values in List.of.
     */
    private static List<Object> ids(HostListView view) {
        return view.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Most recent notification; throws if the view has none.
     */
    private static String last(HostView view) {
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }

    @Test
    @DisplayName("EXAM-9 the handler sees the arrangements in the five statuses that name him as handler, named with his number")
    void exam9() {
        HostListView view = list(110001L, "caqm_examschedule");
        // Handler 110001 sees three arrangements, in id order.
        assertEquals(List.of(110401L, 110402L, 110407L), ids(view));
        // Column 1 is fixed and column 2 is not.
        assertTrue(view.getColumns().get(1).isFixed());
        assertFalse(view.getColumns().get(2).isFixed());
        // The handler column shows name plus number in parentheses.
        assertEquals("Wang HR(U001)", view.shownValue(view.getRows().get(0), "arrangehandlers.name"));
    }

    @Test
    @DisplayName("EXAM-10 batch start: rows not to be started get the reason, the others go to the confirm; do and import open the batch form")
    void exam10() {
        HostListView view = list(110001L, "caqm_examschedule");
        host.select(view, 110401L, 110402L);
        // The check splits the selection into rows that can start and rows that get a reason.
        view.invokeOperation("batchexam_check");
        FormShowParameter confirm = view.getShownForms().get(0);
        // The cast to Object makes assertEquals compare the boxed count with the param.
        assertEquals((Object) 1, confirm.getCustomParam("fitnum"));
        // Each reason is prefixed with the row's id.
        assertEquals(List.of("110402: “考核”的流程状态不符合要求。"), confirm.getCustomParam("errors"));
        // batchexam_do passes every selected key to the batch form, including the one refused by
        // the check.
        view.invokeOperation("batchexam_do");
        assertEquals(List.of(110401L, 110402L), view.getShownForms().get(1).getCustomParam("primaryKey"));
        // importexcel opens the batch form again, flagged for import.
        view.invokeOperation("importexcel");
        assertEquals(Boolean.TRUE, view.getShownForms().get(2).getCustomParam("importexcel"));
    }

    @Test
    @DisplayName("EXAM-10 no selected row may start: only the reason shows, no confirm")
    void exam10NoneFits() {
        HostListView view = list(110001L, "caqm_examschedule");
        host.select(view, 110402L);
        view.invokeOperation("batchexam_check");
        // When no row can start, only the reason shows, as an error without the id prefix.
        assertEquals("error: “考核”的流程状态不符合要求。", last(view));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    @DisplayName("EXAM-16 quick arrangement: judges from the group picker, checks, the returned map and the reset parent rows")
    void exam16() {
        // A new batch form serves as the parent that the dialog reads from and writes to.
        HostView parent = host.open("caqm_batchexamschedule", null);
        parent.getModel().batchCreateNewEntryRow("examerentity", 1);
        // The row gets both an arrangement and a place, to show that the dialog keeps only the
        // arrangement.
        parent.getModel().setValue("arrangeinfo_entry", 110401L, 0);
        parent.getModel().setValue("reviewlocation_entry", "Room 1", 0);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("caqm_quickarrange");
        HostView view = host.open(p, parent);
        // Judges picked before a group only produce a tip.
        host.setValue(view, "examer", new Object[] {110211L}, -1);
        assertEquals("tip: 请先选择认证组。", last(view));
        host.setValue(view, "cergroup", 110201L, -1);
        // With judgeseval on, examiners and a processor are required, so ok fails until both are
        // given.
        host.setValue(view, "judgeseval", true, -1);
        view.invokeOperation("ok");
        assertEquals("error: 请按要求填写“考核评委、决议评委”。", last(view));
        host.setValue(view, "examer", new Object[] {110211L, 110213L}, -1);
        host.setValue(view, "resoer", 110212L, -1);
        // Succeeds now that the group, examiners and processor are set.
        view.invokeOperation("ok");
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) view.getReturnData();
        // Names are joined as name(number) with semicolons, in pick order.
        assertEquals("A(E001);C(E003)", data.get("all_examer_entry"));
        assertEquals("B(C002)", data.get("all_resoer_entry"));
        // examer_entry holds the picked ids as an Object array.
        assertEquals(List.of(110211L, 110213L), Arrays.asList((Object[]) data.get("examer_entry")));
        assertEquals(110201L, data.get("group_entry"));
        assertTrue(view.isClosed());
        // After the dialog the parent row's place is emptied while its arrangement stays.
        assertNull(parent.getModel().getValue("reviewlocation_entry", 0), "the parent rows keep only arrangeinfo_entry");
        assertEquals(110401L, parent.getModel().getEntryRowEntity("examerentity", 0).getLong("arrangeinfo_entry.id"));
    }

    @Test
    @DisplayName("EXAM-16 a start time in the past and too many judges are refused")
    void exam16Errors() {
        HostView view = host.open("caqm_quickarrange", null);
        host.setValue(view, "cergroup", 110201L, -1);
        // A start time before now is refused on ok.
        host.setValue(view, "reviewbegintime", DynamicObject.toDate("2020-01-01"), -1);
        view.invokeOperation("ok");
        assertTrue(view.getNotifications().contains("error: 请确保“评价开始时间”大于当前时间。"));
        // Lowers the allowed examiner count to 1 before two are picked.
        host.setValue(view, "examermaxnum", 1, -1);
        host.setValue(view, "examer", new Object[] {110211L, 110213L}, -1);
        assertEquals("tip: 考核评委最大数量不能超过1个。", last(view));
        // The refused pick leaves the examer collection empty.
        assertEquals(0, view.getModel().getDataEntity().getDynamicObjectCollection("examer").size());
    }

    @Test
    @DisplayName("EXAM-17 a picked arrangement is labelled with the person's name and number")
    void exam17() {
        // The arrangement picker opens as a list, and its selected rows are labelled with the
        // person's name and number.
        HostListView view = (HostListView) host.open("bos_listf7", null);
        host.select(view, 110401L, 110402L);
        assertEquals(List.of("Zhang San 0001", "Li Si 0002"), view.getSelectedRows().stream().map(r -> r.getName()).toList());
    }

    @Test
    @DisplayName("EXAM-21 the processor sees his resolutions; a processor outside the group keeps his own name")
    void exam21() {
        // Processor 110003 sees three resolutions, with his own name as handler.
        HostListView view = list(110003L, "caqm_cerresolution");
        assertEquals(List.of(110601L, 110602L, 110603L), ids(view));
        assertEquals("Zhao Proc", view.getRows().get(0).getString("handler.name"));
        // User 110002 handles no resolution.
        assertEquals(List.of(), ids(list(110002L, "caqm_cerresolution")));
        // Reassigns two resolutions to user 110004 straight in the store.
        for (long id : new long[] {110601L, 110603L}) {
            DynamicObject reso = Store.get().load("caqm_cerresolution", id);
            reso.set("handler", Store.get().load("bos_user", 110004L));
            Store.get().save(reso);
        }
        // 110004 is shown by his member name on one row and by his own name on the other,
        // depending on whether the application belongs to his group.
        assertEquals(List.of("B", "Chen Cttee"), list(110004L, "caqm_cerresolution").getRows().stream()
            .map(r -> r.getString("handler.name")).collect(Collectors.toList()), "a member's name only on his group's applications");
    }

    @Test
    @DisplayName("EXAM-26 a judge who is a committee member is shown by the member's name; a row no longer his is refused")
    void exam26() {
        // User 110004 judges examination 110501 as a committee member.
        HostListView view = list(110004L, "caqm_cerexamine");
        assertEquals(List.of(110501L), ids(view));
        // Name and number are the member's, not the user's.
        assertEquals("B", view.getRows().get(0).getString("handler.name"));
        assertEquals("C002", view.getRows().get(0).getString("handler.number"));
        host.hyperlink(view, "person_name", 0);
        assertTrue(view.getNotifications().isEmpty());
        // The user changes without the list being reopened, so the row shown no longer belongs to
        // the current user.
        RequestContext.get().setCurrUserId(110002L);
        host.hyperlink(view, "person_name", 0);
        // The link is refused with a request to reopen the page.
        assertEquals("error: 当前单据状态已发生变更，请重新打开页面。", last(view));
        // Gives 110004 a second examination, on application 110303, to get a row outside his
        // group.
        DynamicObject examine = Store.get().load("caqm_cerexamine", 110503L);
        examine.set("handler", Store.get().load("bos_user", 110004L));
        examine.set("cerapply", Store.get().load("caqm_cerapplybill", 110303L));
        Store.get().save(examine);
        assertEquals(List.of("B", "Chen Cttee"), list(110004L, "caqm_cerexamine").getRows().stream()
            .map(r -> r.getString("handler.name")).collect(Collectors.toList()), "a member's name only on his group's applications");
    }

    @Test
    @DisplayName("EXAM-28 the mobile resolution shows the panels of its status; the vectors swap on a click")
    void exam28() {
        // Resolution 110601 is undecided: the no-result panel shows and the sections start
        // collapsed.
        HostView view = host.open("caqm_cerresolution_mob", 110601L);
        assertFalse(view.isVisible("donereso"));
        assertFalse(view.isVisible("doneresopanel"));
        assertTrue(view.isVisible("noresopanel"));
        assertFalse(view.isVisible("empselfpanel"));
        assertFalse(view.isVisible("empselfupvector"));
        // Clicking a down vector swaps it for the up vector.
        host.click(view, "empselfdownvector");
        assertFalse(view.isVisible("empselfdownvector"));
        assertTrue(view.isVisible("empselfupvector"));
        host.click(view, "materialdownvector");
        // The self-assessment panel and the materials panel show once their section is expanded.
        assertTrue(view.isVisible("empselfpanel") && view.isVisible("attachmentpanelap"), "an expanded section shows its panel");
        host.click(view, "empselfupvector");
        assertFalse(view.isVisible("empselfpanel"));
        // Resolution 110603 was stopped without a result, so it shows the no-result panel.
        HostView stop = host.open("caqm_cerresolution_mob", 110603L);
        assertFalse(stop.isVisible("noreso"));
        assertTrue(stop.isVisible("noresopanel"), "stopped without a result");
        assertFalse(stop.isVisible("doneresopanel"));
        // Resolution 110602 is decided.
        HostView done = host.open("caqm_cerresolution_mob", 110602L);
        assertFalse(done.isVisible("noresopanel"));
        assertTrue(done.isVisible("doneresopanel"));
    }

    /**
     * One entry of the control's shown map, or null when nothing was shown under that key.
     */
    private static Object shown(HostView view, String key, String what) {
        return ((Control) view.getControl(key)).getShown().get(what);
    }

    @Test
    @DisplayName("EXAM-1 an arrangement to start shows the application's submitter and materials; a started one the judges' progress, platform-user judges too")
    void exam1() {
        HostView view = host.open("caqm_examschedule", 110401L);
        // An arrangement to start opens on tab reviewmsgtab.
        assertEquals("reviewmsgtab", shown(view, "arrangetabap", "currentTab"));
        // data() is the form's data entity; its submitter is user 110001.
        assertEquals(110001L, view.data().getLong("submiter.id"));
        assertEquals("Diploma", view.getModel().getValue("cermaterial", 0));
        HostView started = host.open("caqm_examschedule", 110402L);
        // Two judges with one done: 1 of 2 gives 50.0%.
        assertEquals("2", shown(started, "judgetotalcount", "text"));
        assertEquals("1", shown(started, "completedcount", "text"));
        assertEquals("50.0%", shown(started, "finishrate", "text"));
        assertFalse(started.isVisible("examinfo"));
        // hiddenItems lists the hidden actions per row: row 0 hides viewdetails and row 1 hides
        // changeexamer.
        assertEquals(List.of("0:[viewdetails]", "1:[changeexamer]"), shown(started, "examinentity", "hiddenItems"));
        assertFalse(started.isVisible("resultflex"), "no decided resolution");
        // Arrangement 110406's judges have no exameruk, yet the total still counts one.
        assertEquals("1", shown(host.open("caqm_examschedule", 110406L), "judgetotalcount", "text"), "judges without exameruk");
    }

    @Test
    @DisplayName("EXAM-1 an arrangement without an application hides the self-assessment and the materials")
    void exam1NoApply() {
        // Arrangement 110405 has no application and no judges.
        HostView view = host.open("caqm_examschedule", 110405L);
        assertFalse(view.isVisible("selfassesspanel"));
        assertFalse(view.isVisible("entryentity"));
        assertFalse(view.isVisible("examertitleflex"), "no judges arranged");
    }

    @Test
    @DisplayName("EXAM-2 judges from the group picker fill the rows and the text; deleexam drops one; a new group clears them")
    void exam2() {
        HostView view = host.open("caqm_examschedule", 110401L);
        // The add button opens the examiner picker, recorded as f7opened.
        host.click(view, "addexamer");
        assertEquals(1, shown(view, "examer", "f7opened"));
        host.setValue(view, "examer", new Object[] {110211L, 110212L}, -1);
        assertEquals("A;B", view.getModel().getValue("examertxt"));
        // isemp "1" marks the rows of judges picked as employees.
        assertEquals("1", view.getModel().getValue("isemp", 0));
        assertEquals("C002", view.getModel().getValue("examernum", 1));
        assertTrue(view.isVisible("addexamercardentry"));
        // deleexam removes the clicked row, here row 0 (A).
        host.rowClick(view, "examerentity", 0);
        view.invokeOperation("deleexam");
        assertEquals("B", view.getModel().getValue("examername", 0));
        // The examer collection is rebuilt from the remaining row, which leaves one entry.
        assertEquals(1, view.data().getDynamicObjectCollection("examer").size(), "examer re-synced from the remaining row");
        // Clearing the group clears the rows and the joined text.
        host.setValue(view, "cergroup", null, -1);
        assertEquals(0, view.getModel().getEntryRowCount("examerentity"));
        assertEquals("", view.getModel().getValue("examertxt"));
    }

    @Test
    @DisplayName("EXAM-2 more than 20 platform users are refused and nothing is written")
    void exam2TooMany() {
        // Builds 21 enabled users, one over the limit of 20; save returns the stored object, which
        // the picker then receives.
        Object[] users = new Object[21];
        for (int i = 0; i < users.length; i++) {
            DynamicObject user = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_user"));
            user.set("name", "U" + i);
            user.set("isforbidden", false);
            users[i] = Store.get().save(user);
        }
        HostView view = host.open("caqm_examschedule", 110403L);
        // The whole pick is refused, not trimmed to 20.
        host.setValue(view, "bos_examer", users, -1);
        assertEquals("tip: 最多可安排20位评委。", last(view));
        // The arrangement's two existing rows stay as they were.
        assertEquals(2, view.getModel().getEntryRowCount("examerentity"));
        // A valid pick of two platform users replaces the rows.
        host.setValue(view, "bos_examer", new Object[] {110002L, 110003L}, -1);
        assertEquals("Li Judge;Zhao Proc", view.getModel().getValue("examertxt"));
        // Rows for platform users keep the user in entityexamerbosuser.
        assertEquals(110003L, view.getModel().getEntryRowEntity("examerentity", 1).getLong("entityexamerbosuser"));
    }

    @Test
    @DisplayName("EXAM-3 one result processor: the picked member fills the row and hides the card; delereso clears it and shows the card")
    void exam3() {
        HostView view = host.open("caqm_examschedule", 110401L);
        // Picking a processor fills the single result row and the text.
        host.setValue(view, "resoer", 110213L, -1);
        assertEquals("C", view.getModel().getValue("resoertxt"));
        assertEquals("E003", view.getModel().getValue("resoernum", 0));
        // Member 110213 is stored as employee 110112 in empresoer.
        assertEquals(110112L, view.data().getLong("empresoer.id"));
        assertFalse(view.isVisible("addresoercardentry"));
        // delereso empties the row and shows the add card again.
        view.invokeOperation("delereso");
        assertEquals(0, view.getModel().getEntryRowCount("resoentry"));
        assertEquals("", view.getModel().getValue("resoertxt"));
        assertTrue(view.isVisible("addresoercardentry"));
    }

    @Test
    @DisplayName("EXAM-4 start asks to confirm with the person's name; a started arrangement cannot be saved")
    void exam4() {
        HostView view = host.open("caqm_examschedule", 110401L);
        host.setValue(view, "examer", new Object[] {110211L, 110212L}, -1);
        // A save before the start writes the examiner text to the store.
        view.invokeOperation("save");
        assertEquals("A;B", Store.get().load("caqm_examschedule", 110401L).getString("examertxt"));
        view.invokeOperation("startexam");
        // The confirm names the person of the arrangement.
        assertEquals("将要启动“Zhang San”的考核，确认继续？", view.getConfirm()[0]);
        host.answer(view, true);
        // 110402 has already started, so save is refused.
        HostView started = host.open("caqm_examschedule", 110402L);
        assertFalse(started.invokeOperation("save").isSuccess());
        assertEquals("error: 只可启动流程状态为“待启动”的单据。", last(started));
    }

    @Test
    @DisplayName("EXAM-5 a judge still to examine is replaced: new handler, old messages dealt with, a new message")
    void exam5() {
        HostView view = host.open("caqm_examschedule", 110402L);
        // Row 0 is judge B, who has not examined yet.
        host.rowClick(view, "examinentity", 0);
        view.invokeOperation("changeexamer");
        // Picking the replacement raises the confirm; the change happens only after the yes
        // answer.
        host.setValue(view, "personentry", 110211L, -1);
        assertEquals("将要对评委进行以下人员变更：B -> A，请确认是否继续？", view.getConfirm()[0]);
        host.answer(view, true);
        assertEquals("success: 变更成功", last(view));
        // The examination's handler becomes user 110002.
        assertEquals(110002L, Store.get().load("caqm_cerexamine", 110501L).getLong("handler.id"));
        assertEquals("A", view.getModel().getValue("judgename", 0));
        // A message goes to the new handler about examination 110501.
        DynamicObject msg = Store.get().query("wf_msg_message", null, null).get(0);
        assertEquals("[110002]", msg.getString("receivers"));
        assertEquals(110501L, msg.getLong("bizdataid"));
        HostView users = host.open("caqm_examschedule", 110406L);
        host.rowClick(users, "examinentity", 0);
        users.invokeOperation("changeexamer");
        // Judges who are platform users are replaced through bosperson.
        host.setValue(users, "bosperson", 110004L, -1);
        assertEquals("将要对评委进行以下人员变更：Li Judge -> Chen Cttee，请确认是否继续？", users.getConfirm()[0]);
        host.answer(users, true);
        assertEquals(110004L, Store.get().load("caqm_cerexamine", 110506L).getLong("handler.id"));
        // Reopening shows the new name even though 110406 has no exameruk.
        assertEquals("Chen Cttee", host.open("caqm_examschedule", 110406L).getModel().getValue("judgename", 0), "reopens without exameruk");
    }

    @Test
    @DisplayName("EXAM-5 after a change to a committee member, a change to an employee goes to the employee's user")
    void exam5CommitteeThenEmployee() {
        HostView view = host.open("caqm_examschedule", 110402L);
        host.rowClick(view, "examinentity", 0);
        // Three changes in a row on the same judge, each confirmed, without changeexamer being
        // called again.
        for (long member : new long[] {110211L, 110212L, 110214L}) {
            host.setValue(view, "personentry", member, -1);
            host.answer(view, true);
        }
        // The last change, to an employee, leaves user 110002 as handler.
        assertEquals(110002L, Store.get().load("caqm_cerexamine", 110501L).getLong("handler.id"));
    }

    @Test
    @DisplayName("EXAM-5 a judge who has examined cannot be replaced")
    void exam5Done() {
        HostView view = host.open("caqm_examschedule", 110402L);
        // Row 1 is judge 110003, who has already examined.
        host.rowClick(view, "examinentity", 1);
        host.setValue(view, "personentry", 110211L, -1);
        host.answer(view, true);
        assertEquals("error: 变更失败，“Zhao Proc”已完成认证考核。", last(view));
        // The refusal leaves the handler unchanged.
        assertEquals(110003L, Store.get().load("caqm_cerexamine", 110502L).getLong("handler.id"));
    }

    @Test
    @DisplayName("EXAM-6 the processor is replaced after a confirm; a decided resolution restores the old one")
    void exam6() {
        HostView view = host.open("caqm_examschedule", 110402L);
        // changeresoer lets the processor be picked and confirmed the same way as a judge.
        view.invokeOperation("changeresoer");
        host.setValue(view, "resoer", 110211L, -1);
        assertEquals("将要对评委进行以下人员变更：C -> A，请确认是否继续？", view.getConfirm()[0]);
        host.answer(view, true);
        assertEquals("success: 变更成功", last(view));
        DynamicObject reso = Store.get().load("caqm_cerresolution", 110601L);
        // Marks the resolution decided directly in the store, so the second change has to fail.
        reso.set("resostatus", "1");
        Store.get().save(reso);
        view.invokeOperation("changeresoer");
        host.setValue(view, "resoer", 110214L, -1);
        host.answer(view, true);
        assertTrue(view.getNotifications().contains("error: 变更失败，“A”已完成结果决议或单据已终止。"));
        // After the failure the form shows processor 110213 again, as read back from the stored
        // arrangement.
        assertEquals(110213L, view.data().getLong("resoer.id"), "refreshed from the stored arrangement");
    }

    @Test
    @DisplayName("EXAM-7 an examine's detail and the resolution's detail open in caqm_arrangedetail")
    void exam7() {
        HostView view = host.open("caqm_examschedule", 110402L);
        // Row 1 is examination 110502.
        host.rowClick(view, "examinentity", 1);
        view.invokeOperation("viewdetails");
        // The last shown form is the one just opened.
        FormShowParameter detail = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("caqm_arrangedetail", detail.getFormId());
        assertEquals((Object) 110502L, detail.getCustomParam("id"));
        // An examination's detail carries the tag exdetail_tag_apply.
        assertEquals("exdetail_tag_apply", detail.getCustomParam("exdetail_tag"));
        // The resolution's detail opens with id 110601.
        view.invokeOperation("showresodetail");
        assertEquals((Object) 110601L, view.getShownForms().get(view.getShownForms().size() - 1).getCustomParam("id"));
    }

    @Test
    @DisplayName("EXAM-8 OK returns the persons of the rows and closes")
    void exam8() {
        HostView view = host.open("caqm_examschedule", 110401L);
        // btnok returns isClose and the persons of the rows, then closes the form.
        host.click(view, "btnok");
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) view.getReturnData();
        assertEquals(Boolean.TRUE, data.get("isClose"));
        // Arrangement 110401 has one row, so there is one person id.
        assertEquals(1, ((List<?>) data.get("personids")).size());
        assertTrue(view.isClosed());
    }

    /**
     * Opens the batch form for the given arrangements as user 110001 and returns it as the current
     * view.
     */
    private HostView batch(Long... ids) {
        HostListView list = list(110001L, "caqm_examschedule");
        // The Long array is cast to Object[] so that select receives the ids as separate varargs
        // elements.
        host.select(list, (Object[]) ids);
        list.invokeOperation("batchexam_do");
        return host.current();
    }

    @Test
    @DisplayName("EXAM-11 the batch grid takes the arrangements to start with their judges; others are dropped")
    void exam11() {
        // 110402 has already started, so only 110401 and 110403 become rows.
        HostView view = batch(110401L, 110403L, 110402L);
        assertEquals("新增考核安排", view.getTitle());
        assertEquals(2, view.getModel().getEntryRowCount("examerentity"));
        // Row 1 is filled from arrangement 110403's stored judges and processor.
        assertEquals("Li Judge(U002);Chen Cttee(U004)", view.getModel().getValue("all_examer_entry", 1));
        assertEquals("Zhao Proc(U003)", view.getModel().getValue("all_resoer_entry", 1));
        // The rows are also kept in the page cache.
        assertTrue(view.getPageCache().get("batchArrangeEntryBoCache") != null);
        host.setValue(view, "examer_entry", new Object[] {110211L, 110212L}, 0);
        host.setValue(view, "bos_examer_entry", new Object[] {110002L}, 1);
        // Editing row 1 leaves row 0's names as they are.
        assertEquals("A(E001);B(C002)", view.getModel().getValue("all_examer_entry", 0), "an edit of row 1 leaves row 0's names");
        assertEquals("Li Judge(U002)", view.getModel().getValue("all_examer_entry", 1));
        // addarrangeinfo opens the arrangement picker.
        host.itemClick(view, "advcontoolbarap1", "addarrangeinfo");
        host.setValue(view, "mulbasearrange", new Object[] {110407L}, -1);
        // The added arrangement is appended after the edited rows.
        assertEquals(3, view.getModel().getEntryRowCount("examerentity"), "an add keeps the edited rows");
        assertEquals("Li Judge(U002)", view.getModel().getValue("all_examer_entry", 1));
    }

    @Test
    @DisplayName("EXAM-13 row judges: group members need the row's group; picks fill the text; a new group clears the row")
    void exam13() {
        HostView view = batch(110401L, 110403L);
        // Row 1 has no group yet.
        host.rowClick(view, "examerentity", 1);
        host.setValue(view, "examer_entry", new Object[] {110211L}, 1);
        assertEquals("tip: 请先选择认证组。", last(view));
        host.rowClick(view, "examerentity", 0);
        // examermaxnum is set straight on the model; a pick above it gives a tip.
        view.getModel().setValue("examermaxnum", 2);
        host.setValue(view, "examer_entry", new Object[] {110211L, 110212L, 110213L}, 0);
        assertEquals("tip: 考核评委最大数量不能超过2个。", last(view));
        view.getModel().setValue("examermaxnum", 5);
        // Once the limit is raised to 5, the three picks are accepted.
        host.setValue(view, "examer_entry", new Object[] {110211L, 110212L, 110213L}, 0);
        assertEquals("A(E001);B(C002);C(E003)", view.getModel().getValue("all_examer_entry", 0));
        // Clearing the row's group clears its judges text.
        host.setValue(view, "group_entry", null, 0);
        assertEquals("", view.getModel().getValue("all_examer_entry", 0));
    }

    @Test
    @DisplayName("EXAM-14 quick arrangement: the dialog's group, judges and place go to every row")
    void exam14() {
        HostView view = batch(110401L, 110403L);
        // quickarrange opens the dialog as the current view.
        host.itemClick(view, "advcontoolbarap3", "quickarrange");
        HostView quick = host.current();
        host.setValue(quick, "cergroup", 110201L, -1);
        host.setValue(quick, "examer", new Object[] {110211L, 110213L}, -1);
        host.setValue(quick, "resoer", 110212L, -1);
        host.setValue(quick, "reviewlocation", "Room 9", -1);
        // ok writes the dialog's values into both rows.
        quick.invokeOperation("ok");
        assertEquals("A(E001);C(E003)", view.getModel().getValue("all_examer_entry", 1));
        assertEquals("B(C002)", view.getModel().getValue("all_resoer_entry", 0));
        assertEquals("Room 9", view.getModel().getValue("reviewlocation_entry", 1));
    }

    @Test
    @DisplayName("EXAM-15 submit asks to confirm (one person, or the first and the count) and closes with success on the list")
    void exam15() {
        HostView view = batch(110401L, 110403L);
        // With two rows, the confirm names the first person and the count.
        view.invokeOperation("batchsubmit_check");
        assertEquals("将要启动“Zhang San”等2人的考核，确认继续？", view.getConfirm()[0]);
        HostView one = batch(110401L);
        one.invokeOperation("batchsubmit_check");
        assertEquals("将要启动“Zhang San”的考核，确认继续？", one.getConfirm()[0]);
        // Yes submits, closes the batch form and shows success on the list below it.
        host.answer(one, true);
        assertTrue(one.isClosed());
        assertEquals("success: 提交成功", last(host.current()));
        // An empty batch form gives no confirm at all.
        HostView empty = host.open("caqm_batchexamschedule", null);
        empty.invokeOperation("batchsubmit_check");
        assertNull(empty.getConfirm(), "an empty grid asks nothing");
    }

    @Test
    @DisplayName("EXAM-18 a resolution to decide shows the judges' results, the pass rates and the editable result")
    void exam18() {
        // Resolution 110601 opens on the resolution tab and is editable.
        HostView view = host.open("caqm_cerresolution", 110601L);
        assertEquals("resolutiontab", shown(view, "resolutiontabap", "currentTab"));
        assertEquals(2, view.getModel().getEntryRowCount("examentry"));
        assertEquals("B", view.getModel().getValue("examinename", 0));
        // One of two judges passed, which gives 50%, against the 80% shown in labelpassradio.
        assertEquals("1", shown(view, "labpasser", "text"));
        assertEquals("50%", shown(view, "labpassrate", "text"));
        assertEquals("80%", shown(view, "labelpassradio", "text"));
        assertTrue(view.isVisible("resultflexedit"));
        assertFalse(view.isVisible("resultflex"));
        // Decided resolution 110602 is read-only and shows the result panel.
        HostView done = host.open("caqm_cerresolution", 110602L);
        assertFalse(done.isVisible("bar_submit"));
        assertFalse(done.isEnabled("resoresult"));
        assertTrue(done.isVisible("resultflex"));
        assertEquals("good", done.getModel().getValue("opinionview"));
    }

    @Test
    @DisplayName("EXAM-19 pass and fail colour the buttons; submit approves the workflow step")
    void exam19() {
        HostView view = host.open("caqm_cerresolution", 110601L);
        // pass sets resoresult "10" and colours its own button.
        host.click(view, "pass");
        assertEquals("10", view.getModel().getValue("resoresult"));
        assertEquals("#1ba854", view.getMetadata().get("pass").get("fc"));
        // nopass sets "20", colours its own button and resets pass to the plain colour.
        host.click(view, "nopass");
        assertEquals("20", view.getModel().getValue("resoresult"));
        assertEquals("#FB2323", view.getMetadata().get("nopass").get("fc"));
        assertEquals("#333333", view.getMetadata().get("pass").get("fc"));
        // resosave stores the result without submitting.
        view.invokeOperation("resosave");
        assertEquals("20", Store.get().load("caqm_cerresolution", 110601L).getString("resoresult"));
        host.click(view, "pass");
        // Submit after pass consents and completes workflow instance 110901 and stores "10".
        view.invokeOperation("submit");
        assertEquals("consent", Store.get().load("wf_processinstance", 110901L).getString("auditresult"));
        assertEquals("completed", Store.get().load("wf_processinstance", 110901L).getString("state"));
        assertEquals("10", Store.get().load("caqm_cerresolution", 110601L).getString("resoresult"));
    }

    @Test
    @DisplayName("EXAM-20 the plan opens for viewing and an examine's detail opens in caqm_arrangedetail; resosave keeps the materials")
    void exam20() {
        HostView view = host.open("caqm_cerresolution", 110601L);
        // plandetail opens the plan for viewing.
        host.click(view, "plandetail");
        assertEquals("caqm_cerplan", view.getShownForms().get(view.getShownForms().size() - 1).getFormId());
        host.rowClick(view, "examentry", 1);
        // watchexamdetail opens the selected row's examination, 110502.
        view.invokeOperation("watchexamdetail");
        FormShowParameter detail = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("caqm_arrangedetail", detail.getFormId());
        assertEquals((Object) 110502L, detail.getCustomParam("id"));
        HostView done = host.open("caqm_cerresolution", 110602L);
        // resosave on a decided resolution refreshes the form, and the material grid is filled
        // again after it.
        done.invokeOperation("resosave");
        assertEquals("Diploma", done.getModel().getValue("cermaterial", 0), "the material grid is bound again after the refresh");
    }

    @Test
    @DisplayName("EXAM-22 a judge's draft is editable with the self-assessment; a done one is read-only")
    void exam22() {
        // Examination 110501 is a draft and editable.
        HostView view = host.open("caqm_cerexamine", 110501L);
        assertEquals("L1", shown(view, "labelcerlevel", "text"));
        assertTrue(view.isVisible("selfassesspanel"));
        assertEquals("B", view.getModel().getValue("ratingresult", 0));
        // The first exam row is item 111001.
        assertEquals(111001L, view.getModel().getEntryRowEntity("examentry", 0).getLong("examabilityitem.id"));
        assertEquals("Chen Cttee U004", view.getModel().getValue("examer"));
        assertTrue(view.isVisible("exameditflex"));
        assertTrue(view.isVisible("passres"));
        // Examination 110502 is done and read-only.
        HostView done = host.open("caqm_cerexamine", 110502L);
        assertFalse(done.isVisible("bar_submit"));
        assertFalse(done.isEnabled("examineopinion"));
        assertTrue(done.isVisible("examviewflex"));
        assertEquals("fine", done.getModel().getValue("examopinionpass"));
        assertFalse(done.isVisible("submitter"));
    }

    @Test
    @DisplayName("EXAM-23 pass sets the result and swaps the buttons; a changed value is converted by the assessment form")
    void exam23() {
        HostView view = host.open("caqm_cerexamine", 110501L);
        // passres sets "10" and swaps the pass button for fail.
        view.invokeOperation("passres");
        assertEquals("10", view.getModel().getValue("examineresult"));
        assertFalse(view.isVisible("passres"));
        assertTrue(view.isVisible("failres"));
        // changeCurrentValue sends an item's answer, and the assessment form turns B into option
        // "2".
        host.customEvent(view, "customcontrolap", "changeCurrentValue", "{\"itemId\":\"111001\",\"value\":\"B\"}");
        assertEquals("2", view.getModel().getEntryRowEntity("examentry", 0).getString("option"));
        view.invokeOperation("failres");
        // examsave stores the fail result, "20".
        assertTrue(view.invokeOperation("examsave").isSuccess());
        assertEquals("20", Store.get().load("caqm_cerexamine", 110501L).getString("examineresult"));
        // The refresh after the save reloads the single self-assessment row.
        assertEquals(1, view.getModel().getEntryRowCount("selfassentry"), "the refresh reloads the self-assessment rows");
    }

    @Test
    @DisplayName("EXAM-24 the last judge's submit starts the resolution and tells the processor; a pending judge stops it")
    void exam24() {
        HostView view = host.open("caqm_cerexamine", 110501L);
        // The other judge is still pending, so this submit leaves the arrangement at status 1.
        view.invokeOperation("submit");
        assertEquals("1", Store.get().load("caqm_examschedule", 110402L).getString("examinestatus"), "a judge is still pending");
        // Setting this form's examinestatus to "1" lets the next submit start the resolution.
        view.getModel().setValue("examinestatus", "1");
        view.invokeOperation("submit");
        // The arrangement moves to status 2 and the resolution opens for processor 110003.
        assertEquals("2", Store.get().load("caqm_examschedule", 110402L).getString("examinestatus"));
        DynamicObject reso = Store.get().load("caqm_cerresolution", 110601L);
        assertEquals("0", reso.getString("resostatus"));
        assertEquals(110003L, reso.getLong("handler.id"));
        // The processor gets a message tagged caqm_arrtoreso.
        assertEquals("caqm_arrtoreso", Store.get().query("wf_msg_message", null, null).get(0).getString("tag"));
        // Examination 110506 has no self-assessment record and still submits.
        assertTrue(host.open("caqm_cerexamine", 110506L).invokeOperation("submit").isSuccess(), "no self-assessment record");
    }

    @Test
    @DisplayName("EXAM-25 an item's definition opens; a self-assessment file opens its row's upload view")
    void exam25() {
        HostView view = host.open("caqm_cerexamine", 110501L);
        // viewItemDetail opens the item's definition.
        host.customEvent(view, "customcontrolap", "viewItemDetail", "111001");
        assertEquals("hbss_capacityitemdetail", view.getShownForms().get(view.getShownForms().size() - 1).getFormId());
        // Item 999 has no row, so no upload view opens.
        host.customEvent(view, "customcontrolap", "downloadSelfAssFile", "999");
        assertNull(shown(view, "attachmentfield", "uploadViewRow"), "no row of that item: nothing opens");
        // Item 111001's row opens its upload view.
        host.customEvent(view, "customcontrolap", "downloadSelfAssFile", "111001");
        assertTrue(shown(view, "attachmentfield", "uploadViewRow") != null);
    }

    @Test
    @DisplayName("EXAM-12 the Excel import (a CSV file here) sets the rows, judges and processors by position")
    void exam12() {
        HostView view = host.open("caqm_batchexamschedule", null);
        // The upload only stages the file; the uploadbtn item then runs the import.
        host.upload(view, "realuploadbtn", "src/test/resources/exam-import.csv");
        host.itemClick(view, "advcontoolbarap3", "uploadbtn");
        assertEquals(2, view.getModel().getEntryRowCount("examerentity"));
        // The staging entry is emptied after the import.
        assertEquals(0, view.getModel().getEntryRowCount("uploadentity"));
        assertEquals("Room 7", view.getModel().getValue("reviewlocation_entry", 0));
        // Columns map to fields by position: row 0 gets the place, the judges and the processor.
        assertEquals("A(E001);C(E003)", view.getModel().getValue("all_examer_entry", 0));
        assertEquals("B(C002)", view.getModel().getValue("all_resoer_entry", 0));
        assertEquals(110212L, view.getModel().getEntryRowEntity("examerentity", 0).getLong("resoer_entry.id"));
        assertEquals(2, view.getModel().getEntryRowEntity("examerentity", 0).getDynamicObjectCollection("examer_entry").size());
        assertEquals("Li Judge(U002)", view.getModel().getValue("all_examer_entry", 1));
        assertEquals("Zhao Proc(U003)", view.getModel().getValue("all_resoer_entry", 1));
    }

    @Test
    @DisplayName("EXAM-27 opened from the mobile list, the examination builds an edit panel and item rows to examine, a view panel when done")
    void exam27() {
        // showBill opens the examination from user 110004's mobile list.
        HostView view = host.showBill(list(110004L, "caqm_cerexamine_mob"), 110501L);
        // The key travels as the formPkId param.
        assertEquals(110501L, view.getFormShowParameter().<Object>getCustomParam("formPkId"));
        // An open examination builds the edit panel.
        assertTrue(view.getMetadata().containsKey("autoeditflex"));
        assertEquals(111001L, view.getModel().getEntryRowEntity("examentry", 0).getLong("examabilityitem.id"));
        assertEquals("Li Si的认证考核", shown(view, "namelabelap", "text"));
        assertEquals("Java Dev-L1", shown(view, "standviewtabelap", "text"));
        // A done examination, given formPkId as a string, builds the view panel.
        HostView done = host.open("caqm_cerexamine_mob", null, Map.of("formPkId", "110502"));
        assertTrue(done.getMetadata().containsKey("autoviewflex"));
        // The view layout has no per-item choice label.
        assertFalse(done.getMetadata().get("autoviewflex").toString().contains("itempleasechooselabel111001"), "a view layout");
        HostView blank = host.open("caqm_cerexamine_mob", null);
        // Without formPkId nothing is built.
        assertTrue(blank.getMetadata().isEmpty(), "no formPkId: no panel");
    }
}
