/*
 * JUnit 5 tests that drive the appeal-review arrangement list and form, the batch arrangement
 * form, appeal review bills and appeal resolution bills through an in-process form host. They
 * check entry rows, control properties, confirm texts, notifications, opened forms and stored
 * records. Each test first clears the store, loads appealrev.json and sets the current user to
 * 140001, so its records come from the same starting set. Helpers read the last notification, a
 * control's shown properties, an entry cell and row ids. Tests that switch user or change stored
 * records do so before they open or refresh the view they check.
 */
package caqm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

/** Jobs APPEAL-20..35 (appeal review arrangement, appeal review, appeal resolution) and BATCH-10. */
class AppealArrangeJobsTest {

    /**
     * One host per test instance; it opens forms and lists, and current() returns the view it
     * opened last.
     */
    private final FormHost host = new FormHost();

    @BeforeEach
    void seed() {
        // Every test reaches the store through Store.get(), so it is cleared before the fixture
        // file is loaded, and each test starts from the same records.
        Store.get().clear();
        Store.get().loadResource("appealrev.json");
        // 140001 is the arranger whose arrangements APPEAL-20 lists; a test that needs a judge or
        // a resolver switches user before it opens the form.
        user(140001L);
    }

    /**
     * The request context's current user decides which rows the lists show, so a change here takes
     * effect on the next open or refresh.
     */
    private static void user(long id) {
        RequestContext.get().setCurrUserId(id);
    }

    /**
     * Returns null when nothing was shown. A notification is "kind: text", for example "error: …",
     * so the assertions compare the whole string, kind included.
     */
    private static String last(HostView view) {
        List<String> n = view.getNotifications();
        return n.isEmpty() ? null : n.get(n.size() - 1);
    }

    /**
     * Reads a property the control was last given, under names such as "text", "hiddenItems" or
     * "cellStyles".
     */
    private static Object shown(HostView view, String key, String what) {
        return ((Control) view.getControl(key)).getShown().get(what);
    }

    /**
     * The ids are kept in list order, so an assertion on them checks both which rows are shown and
     * their order.
     */
    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Reads the view's model, not the store, so the value includes edits that have not been saved.
     */
    private static Object row(HostView view, String entry, int row, String field) {
        return view.getModel().getEntryEntity(entry).get(row).get(field);
    }

    /** Makes the group member a committee member (CM) named NAME, and the application's arrangement use its group. */
    private static void committee(long memberId, String name, long arrangeId) {
        // The member is saved before the arrangement is changed, so both records are stored before
        // the test refreshes a list.
        DynamicObject member = Store.get().load("tdcs_cergroupmember", memberId);
        member.set("membertype", "CM");
        member.set("membername", name);
        Store.get().save(member);
        DynamicObject arrange = Store.get().load("caqm_examschedule", arrangeId);
        arrange.set("cergroup", Store.get().load("tdcs_certificationgroup", 140201L));
        Store.get().save(arrange);
    }

    /**
     * Returns count consecutive ids starting at from. pks(140021L, 21) gives the 21 ids 140021 to
     * 140041, one more than the 20-judge limit.
     */
    private static Object[] pks(long from, int count) {
        Object[] pks = new Object[count];
        for (int i = 0; i < count; i++) {
            pks[i] = from + i;
        }
        return pks;
    }

    /**
     * Opens the batch form with the primaryKey parameter that batchexam_do passes (APPEAL-21),
     * without going through the list.
     */
    private HostView batchForm(Long... ids) {
        return host.open("caqm_batchappealarrange", null, Map.of("primaryKey", List.of(ids)));
    }

    @Test
    @DisplayName("APPEAL-20 the arranger sees the arrangements he handles in the five statuses, handlers as name(number)")
    void appeal20() {
        HostListView list = (HostListView) host.openList("caqm_appealarrange");
        // The arranger's ten arrangements in id order; 140607 is left out because it belongs to
        // user 140006, as the switch below shows.
        assertEquals(List.of(140601L, 140602L, 140603L, 140604L, 140605L, 140606L, 140608L, 140609L, 140610L, 140611L),
            ids(list.getRows()));
        assertEquals("Zhao(U01)", list.shownValue(list.getRows().get(0), "arrangehandlers.name"));
        // Switching user and refreshing the same list runs its filter again, so the list now shows
        // only 140006's row.
        user(140006L);
        list.refresh();
        assertEquals(List.of(140607L), ids(list.getRows()));
    }

    @Test
    @DisplayName("APPEAL-21 batch review: rows not in START_NO are listed, the fitting count goes to the confirm page; batchexam_do opens the batch form")
    void appeal21() {
        HostListView list = (HostListView) host.openList("caqm_appealarrange");
        // Selection order is kept: 140603 is picked last and comes last in the primaryKey list
        // below.
        host.select(list, 140601L, 140602L, 140604L, 140605L, 140603L);
        list.invokeOperation("batchexam_check");
        FormShowParameter confirm = list.getShownForms().get(0);
        // Five rows are picked and two of them (140604, 140605) are not in START_NO, so 5 − 2 = 3
        // fit. Each error message starts with the refused id.
        assertEquals((Object) 3, confirm.getCustomParam("fitnum"));
        assertEquals(List.of("140604: “复核”的流程状态不符合要求。", "140605: “复核”的流程状态不符合要求。"), confirm.getCustomParam("errors"));
        list.invokeOperation("batchexam_do");
        HostView batch = host.current();
        assertEquals("caqm_batchappealarrange", batch.getFormShowParameter().getFormId());
        // All five selected ids are passed, the refused ones too; the batch form keeps only the
        // START_NO rows (see APPEAL-22).
        assertEquals(List.of(140601L, 140602L, 140604L, 140605L, 140603L), batch.getFormShowParameter().getCustomParam("primaryKey"));
    }

    @Test
    @DisplayName("APPEAL-21 when no selected row is START_NO the reason shows and nothing opens")
    void appeal21AllStarted() {
        HostListView list = (HostListView) host.openList("caqm_appealarrange");
        host.select(list, 140604L, 140605L);
        list.invokeOperation("batchexam_check");
        // When both picks are refused, the reason is shown once as an error with no id prefix, and
        // no confirm page opens.
        assertEquals("error: “复核”的流程状态不符合要求。", last(list));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    @DisplayName("APPEAL-22 rows for the START_NO ids with group or user judges; a pick adds beside the rows held and keeps the group and judges")
    void appeal22() {
        HostView batch = batchForm(140601L, 140602L, 140604L);
        assertEquals("新增复核安排", batch.getTitle());
        // Three ids are given and 140604 is not in START_NO, so two rows.
        assertEquals(2, batch.getModel().getEntryEntity("appealentity").size());
        assertEquals(140201L, ((DynamicObject) row(batch, "appealentity", 0, "group_entry")).getPkValue());
        assertEquals(2, ((DynamicObjectCollection) row(batch, "appealentity", 0, "examer_entry")).size());
        assertEquals("Zhou(J01);Qian(J02)", row(batch, "appealentity", 0, "all_examer_entry"));
        // Row 1 has no group, so it shows user judges as name(number) joined by ';'.
        assertEquals("Qian(U02)", row(batch, "appealentity", 1, "all_examer_entry"));
        assertEquals("Sun(U03)", row(batch, "appealentity", 1, "all_resoer_entry"));
        host.itemClick(batch, "advcontoolbarap1", "addarrangeinfo");
        // Row −1 sets a header field. Picking 140608 appends a third row and leaves rows 0 and 1
        // unchanged.
        host.setValue(batch, "mulbasearrange", new Object[] {140608L}, -1);
        assertEquals(3, batch.getModel().getEntryEntity("appealentity").size());
        assertEquals("Qian(U02)", row(batch, "appealentity", 1, "all_examer_entry"));
        // The new row takes the group of its arrangement, 140201.
        assertEquals(140201L, ((DynamicObject) row(batch, "appealentity", 2, "group_entry")).getPkValue(), "the row takes the arrangement's appeal group");
        assertEquals("Wu(J04)", row(batch, "appealentity", 2, "all_examer_entry"));
        // Replacing the group judges of row 2 rebuilds its joined text from the new picks only.
        host.setValue(batch, "examer_entry", new Object[] {140211L, 140213L}, 2);
        assertEquals("Zhou(J01);Sun(J03)", row(batch, "appealentity", 2, "all_examer_entry"));
        // Clearing the group also clears the group judges that depend on it.
        host.setValue(batch, "group_entry", null, 2);
        assertEquals(0, ((DynamicObjectCollection) row(batch, "appealentity", 2, "examer_entry")).size());
    }

    @Test
    @DisplayName("APPEAL-22 group judges need a group; more than 20 judges are refused and nothing is written")
    void appeal22Mistakes() {
        HostView batch = batchForm(140601L, 140602L);
        // Row 1 has no group, so picking group judges gives the tip and changes nothing.
        host.setValue(batch, "examer_entry", new Object[] {140211L}, 1);
        assertEquals("tip: 请先选择认证组。", last(batch));
        // 21 user judges are one more than the 20 allowed.
        host.setValue(batch, "bos_examer_entry", pks(140021L, 21), 1);
        assertEquals("tip: 复核评委最大数量不得超过20个。", last(batch));
        // After both refusals, row 1 still holds its earlier user judge, so a refused pick writes
        // nothing.
        assertEquals("Qian(U02)", row(batch, "appealentity", 1, "all_examer_entry"));
    }

    @Test
    @DisplayName("APPEAL-23 quick arrange writes the returned values into every row; closing without data changes nothing")
    void appeal23() {
        // Three START_NO rows, so the quick values below must reach all three.
        HostView batch = batchForm(140601L, 140602L, 140603L);
        host.itemClick(batch, "advcontoolbarap1", "quickarrange");
        HostView quick = host.current();
        assertEquals("appeal", quick.getFormShowParameter().getCustomParam("source"));
        // Closing without confirming leaves the rows as loaded; Room A is the location already
        // stored for row 2.
        quick.close();
        assertEquals("Room A", row(batch, "appealentity", 2, "reviewlocation_entry"));
        host.itemClick(batch, "advcontoolbarap1", "quickarrange");
        quick = host.current();
        host.setValue(quick, "reviewform", 140951L, -1);
        host.setValue(quick, "reviewbegintime", DynamicObject.toDate("2030-06-01 09:00:00"), -1);
        host.setValue(quick, "reviewlocation", "Room B", -1);
        host.setValue(quick, "cergroup", 140201L, -1);
        host.setValue(quick, "examer", new Object[] {140211L, 140212L}, -1);
        host.setValue(quick, "resoer", 140213L, -1);
        // ok sends the values back to the batch form, which copies them into each row, as the loop
        // checks.
        quick.invokeOperation("ok");
        for (int i = 0; i < 3; i++) {
            assertEquals("Room B", row(batch, "appealentity", i, "reviewlocation_entry"));
            assertEquals("Zhou(J01);Qian(J02)", row(batch, "appealentity", i, "all_examer_entry"));
            assertEquals("Sun(J03)", row(batch, "appealentity", i, "all_resoer_entry"));
        }
    }

    @Test
    @DisplayName("APPEAL-24 submit asks about the first person and the count, Yes closes the form and the list shows 提交成功")
    void appeal24() {
        HostListView list = (HostListView) host.openList("caqm_appealarrange");
        host.select(list, 140601L, 140602L, 140603L);
        list.invokeOperation("batchexam_do");
        HostView batch = host.current();
        batch.invokeOperation("batchsubmit_check");
        // The confirm names the first selected person and the row count (3); the one-row form
        // below drops the count.
        assertEquals("将要启动“Li Lei”等3人的复核，确认继续？", batch.getConfirm()[0]);
        // Yes closes the batch form and leaves the success notice on the list that opened it.
        host.answer(batch, true);
        assertTrue(batch.isClosed());
        assertEquals("success: 提交成功", last(list));
        HostView one = batchForm(140602L);
        one.invokeOperation("batchsubmit_check");
        assertEquals("将要启动“Han Mei”的复核，确认继续？", one.getConfirm()[0]);
    }

    @Test
    @DisplayName("APPEAL-24 an empty entry asks nothing")
    void appeal24Empty() {
        // 140604 is not in START_NO, so the entry is empty and the check returns without asking.
        HostView batch = batchForm(140604L);
        batch.invokeOperation("batchsubmit_check");
        assertNull(batch.getConfirm());
    }

    @Test
    @DisplayName("APPEAL-25 a started arrangement shows the review progress, operations and labels; a new one takes the original judges")
    void appeal25() {
        HostView view = host.open("caqm_appealarrange", 140604L);
        assertEquals(3, view.getModel().getEntryEntity("examinentity").size());
        // Two of the three judges are done: 2 / 3 = 0.667, shown to one decimal place as 66.7%.
        assertEquals("3", shown(view, "judgetotalcount", "text"));
        assertEquals("2", shown(view, "completedcount", "text"));
        assertEquals("66.7%", shown(view, "finishrate", "text"));
        // Each entry is "row:[item keys]" for the operation column: row 0 hides viewdetails, rows
        // 1 and 2 hide changeexamer.
        assertEquals(List.of("0:[viewdetails]", "1:[changeexamer]", "2:[changeexamer]"), shown(view, "examinentity", "hiddenItems"));
        assertEquals("Zhou", row(view, "examinentity", 0, "judgename"));
        assertEquals(3, row(view, "examinentity", 2, "handlingtime"));
        // A started arrangement opens on the arrangement tab and hides the result block.
        assertEquals("arrangetab", shown(view, "tabap", "currentTab"));
        assertFalse(view.isVisible("resultflex"));
        assertEquals("reason 4", view.getModel().getValue("appealreason"));
        // With no pk and a formPkId parameter, a new arrangement is built for application 140603
        // and takes that application's judges in order.
        HostView added = host.open("caqm_appealarrange", null, Map.of("formPkId", "140603"));
        assertEquals(List.of("Zhou", "Qian"), added.getModel().getEntryEntity("examerentity").stream()
            .map(r -> r.getString("examername")).collect(Collectors.toList()));
        HostView start = host.open("caqm_appealarrange", 140601L);
        assertEquals("Sun", row(start, "resoentry", 0, "resoername"));
        // 140601 already has a resolver, so the card for adding one is hidden.
        assertFalse(start.isVisible("addresoercardentry"));
    }

    @Test
    @DisplayName("APPEAL-25 an arrangement without application skips the header and shows no message")
    void appeal25NoApply() {
        // 140611 has no application, so the form skips the header, shows no notification and
        // leaves the reason empty.
        HostView view = host.open("caqm_appealarrange", 140611L);
        assertTrue(view.getNotifications().isEmpty());
        assertNull(view.getModel().getValue("appealreason"));
    }

    @Test
    @DisplayName("APPEAL-26 group judges and resolver from the member picker; user judges without group; toggling judgeseval clears")
    void appeal26() {
        HostView view = host.open("caqm_appealarrange", 140608L);
        host.click(view, "addexamer");
        // Picking three group members adds one entry row each and joins their names with ';'.
        host.setValue(view, "examerf7", new Object[] {140211L, 140212L, 140213L}, -1);
        assertEquals("Zhou;Qian;Sun", view.getModel().getValue("examertxt"));
        assertEquals(3, view.getModel().getEntryEntity("examerentity").size());
        host.click(view, "addresoer");
        host.setValue(view, "resoerf7", 140214L, -1);
        assertEquals("Wu", view.getModel().getValue("resortxt"));
        // The resolver row takes the member's number as well as the name shown in resortxt.
        assertEquals("J04", row(view, "resoentry", 0, "resoernum"));
        assertFalse(view.isVisible("addresoercardentry"));
        host.rowClick(view, "examerentity", 1);
        view.invokeOperation("deleexam");
        // Deleting the selected row 1 removes its name from the joined text, and the order is
        // kept.
        assertEquals("Zhou;Sun", view.getModel().getValue("examertxt"));
        view.invokeOperation("delereso");
        assertTrue(view.getModel().getEntryEntity("resoentry").isEmpty());
        // Deleting the resolver shows the add card again, the reverse of the check above.
        assertTrue(view.isVisible("addresoercardentry"));
        // Turning judgeseval off clears the judge rows and hides their panel.
        host.setValue(view, "judgeseval", false, -1);
        assertTrue(view.getModel().getEntryEntity("examerentity").isEmpty());
        assertFalse(view.isVisible("examerentryflex"));
        HostView users = host.open("caqm_appealarrange", 140602L);
        host.setValue(users, "bos_examerf7", new Object[] {140002L, 140004L}, -1);
        assertEquals("Qian;Wu", users.getModel().getValue("examertxt"));
        // Rows picked from the user picker carry isemp "0".
        assertEquals("0", row(users, "examerentity", 1, "isemp"));
    }

    @Test
    @DisplayName("APPEAL-26 the group picker needs a group; more than 20 user judges are refused")
    void appeal26Mistakes() {
        HostView view = host.open("caqm_appealarrange", 140602L);
        host.setValue(view, "examerf7", new Object[] {140211L}, -1);
        assertEquals("tip: 请先选择认证组。", last(view));
        // 21 user judges are refused outright, so the one row the arrangement already held stays.
        host.setValue(view, "bos_examerf7", pks(140021L, 21), -1);
        assertEquals("tip: 最多可安排20位评委。", last(view));
        assertEquals(1, view.getModel().getEntryEntity("examerentity").size());
        // Saves 21 copies of member 140211 under ids 140230 to 140250, so that a group pick can go
        // over the limit.
        Object[] members = new Object[21];
        for (int i = 0; i < 21; i++) {
            DynamicObject member = Store.get().load("tdcs_cergroupmember", 140211L);
            member.set("id", 140230L + i);
            member.set("membername", "M" + i);
            Store.get().save(member);
            members[i] = 140230L + i;
        }
        HostView group = host.open("caqm_appealarrange", 140608L);
        host.setValue(group, "examerf7", members, -1);
        assertEquals("tip: 最多可安排20位评委。", last(group));
        // Unlike the user picker, the group picker warns but keeps 20 rows, and the joined text
        // names the same 20.
        assertEquals(20, group.getModel().getEntryEntity("examerentity").size());
        assertEquals(20, ((String) group.getModel().getValue("examertxt")).split(";").length, "the text names the rows kept");
    }

    @Test
    @DisplayName("APPEAL-27 start asks to confirm, with the difference note when the settings differ from the original; Yes runs startarrdo")
    void appeal27() {
        HostView view = host.open("caqm_appealarrange", 140603L);
        view.invokeOperation("startarr");
        assertEquals("将要启动“Lin Tao”的复核，确认继续？", view.getConfirm()[0]);
        // This detail shows only when the settings differ from the application's arrangement;
        // 140601 below matches, so its detail is null.
        assertEquals("注意：您的“需评委评价”或“决议内容”选择与认证申请时的考核安排流程存在差异。", view.getConfirmDetail());
        host.answer(view, true);
        // Yes runs startarrdo and clears the pending confirm.
        assertNull(view.getConfirm());
        HostView same = host.open("caqm_appealarrange", 140601L);
        same.invokeOperation("startarr");
        assertEquals("将要启动“Li Lei”的复核，确认继续？", same.getConfirm()[0]);
        assertNull(same.getConfirmDetail());
    }

    @Test
    @DisplayName("APPEAL-28 replacing a waiting judge updates the arrangement, hands the review over and re-sends the message")
    void appeal28() {
        HostView view = host.open("caqm_appealarrange", 140604L);
        host.rowClick(view, "examinentity", 0);
        view.invokeOperation("changeexamer");
        host.setValue(view, "examerchangef7", 140213L, -1);
        // The confirm shows old judge -> new judge for the selected row 0.
        assertEquals("将要对评委进行以下人员变更：Zhou -> Sun，请确认是否继续？", view.getConfirm()[0]);
        host.answer(view, true);
        assertEquals("success: 变更成功", last(view));
        DynamicObject arrange = Store.get().load("caqm_appealarrange", 140604L);
        // In the stored text only the first judge is replaced, the order is kept and the names are
        // joined by ','.
        assertEquals("Sun,Qian,Wu", arrange.getString("examertxt"));
        assertEquals("J03", arrange.getDynamicObjectCollection("examerentity").get(0).getString("examernum"));
        // The review bill now goes to user 140003, the new judge's user.
        assertEquals(140003L, Store.get().load("caqm_appealexambill", 140701L).getLong("handler.id"));
        // The old judge's message is marked dealt, and the newest message goes to the new judge
        // alone.
        assertEquals("dealt", Store.get().load("wf_msg_message", 140971L).getString("state"));
        List<DynamicObject> msgs = Store.get().query("wf_msg_message", null, null);
        assertEquals("[140003]", msgs.get(msgs.size() - 1).getString("receivers"));
    }

    @Test
    @DisplayName("APPEAL-28 a judge who has reviewed cannot be replaced; Cancel clears the picker")
    void appeal28Mistakes() {
        HostView view = host.open("caqm_appealarrange", 140604L);
        host.rowClick(view, "examinentity", 0);
        // The picker asks even without the changeexamer operation. No clears it and leaves the
        // bill's handler as 140005.
        host.setValue(view, "examerchangef7", 140213L, -1);
        host.answer(view, false);
        assertNull(view.getModel().getValue("examerchangef7"));
        assertEquals(140005L, Store.get().load("caqm_appealexambill", 140701L).getLong("handler.id"));
        host.rowClick(view, "examinentity", 1);
        host.setValue(view, "examerchangef7", 140213L, -1);
        // The judge of row 1 has already reviewed, so Yes is refused with an error naming that
        // judge.
        host.answer(view, true);
        assertEquals("error: 变更失败，“Qian”已完成复核评价。", last(view));
    }

    @Test
    @DisplayName("APPEAL-29 replacing the resolver runs changeresoersure; the resolution detail opens")
    void appeal29() {
        HostView view = host.open("caqm_appealarrange", 140605L);
        view.invokeOperation("changeresoer");
        // The resolver is changed through the user picker, with the same old -> new confirm as for
        // judges.
        host.setValue(view, "bos_resoerf7", 140004L, -1);
        assertEquals("将要对评委进行以下人员变更：Sun -> Wu，请确认是否继续？", view.getConfirm()[0]);
        host.answer(view, true);
        assertEquals("success: 变更成功", last(view));
        HostView done = host.open("caqm_appealarrange", 140606L);
        done.invokeOperation("showresodetail");
        // showresodetail opens the resolution 140803 of arrangement 140606, tagged for appeals.
        assertEquals((Object) 140803L, host.current().getFormShowParameter().getCustomParam("id"));
        assertEquals("reso_detail_tag_appeal", host.current().getFormShowParameter().getCustomParam("exdetail_tag"));
    }

    @Test
    @DisplayName("APPEAL-29 a decided resolution or a missing one refuses the change and restores the old resolver")
    void appeal29Mistakes() {
        HostView done = host.open("caqm_appealarrange", 140606L);
        done.invokeOperation("changeresoer");
        host.setValue(done, "bos_resoerf7", 140004L, -1);
        host.answer(done, true);
        assertEquals("error: 变更失败，“Sun”已完成结果决议或单据已终止。", last(done));
        // On refusal the picker goes back to the old resolver, 140003.
        assertEquals(140003L, done.getModel().getDataEntity().getLong("bos_resoerf7.id"));
        HostView none = host.open("caqm_appealarrange", 140610L);
        host.setValue(none, "bos_resoerf7", 140004L, -1);
        host.answer(none, true);
        // 140610 has no resolution to hand over, so the change fails with the reopen message and
        // the resolver is restored.
        assertEquals("error: 当前单据状态已发生变更，请重新打开页面。", last(none));
        assertEquals(140003L, none.getModel().getDataEntity().getLong("bos_resoerf7.id"));
    }

    @Test
    @DisplayName("APPEAL-30 a judge sees own appeal reviews with the handler's name and number")
    void appeal30() {
        // Each judge sees only the review bills handled by his own user.
        user(140005L);
        HostListView list = (HostListView) host.openList("caqm_appealexambill");
        assertEquals(List.of(140701L), ids(list.getRows()));
        assertEquals("Zhou", list.shownValue(list.getRows().get(0), "handler.name"));
        user(140002L);
        list.refresh();
        assertEquals(List.of(140702L), ids(list.getRows()));
        // Makes 140211 a CM of group 140201 and moves bill 140702 to user 140005 on application
        // 140305, so the user sees two bills.
        committee(140211L, "Zhou CM", 140504L);
        DynamicObject exam = Store.get().load("caqm_appealexambill", 140702L);
        exam.set("handler", Store.get().load("bos_user", 140005L));
        exam.set("cerapply", Store.get().load("caqm_cerapplybill", 140305L));
        Store.get().save(exam);
        user(140005L);
        list.refresh();
        // The CM name appears only on the bill whose application uses the group; the other bill
        // keeps the user's name.
        assertEquals(List.of("Zhou CM", "Zhou"), list.getRows().stream().map(r -> list.shownValue(r, "handler.name")).collect(Collectors.toList()),
            "a member's name only on his group's applications");
    }

    @Test
    @DisplayName("APPEAL-31 a new review lists the examiner-assessed items, one embedded view per group, edit panel; a done one shows the result")
    void appeal31() {
        user(140005L);
        HostView view = host.open("caqm_appealexambill", 140701L);
        assertEquals(2, view.getModel().getEntryEntity("appealexamentry").size());
        // The historical rating column starts hidden.
        assertEquals(false, shown(view, "appealexamentry", "hisratingresult.vi"));
        assertEquals("CA-140304", shown(view, "labelapply", "text"));
        assertEquals("L2", shown(view, "labellevel", "text"));
        assertEquals("reason 4", view.getModel().getValue("appealreason"));
        assertEquals("edit", ((Map<?, ?>) shown(view, "customcontrolap", "data")).get("pageStatus"));
        // One embedded caqm_appeaexamineview opens per capability group: two groups, two children.
        assertEquals(2, view.getChildren().stream().filter(c -> "caqm_appeaexamineview".equals(c.getFormShowParameter().getFormId())).count());
        assertFalse(view.isVisible("examviewflex"));
        assertTrue(view.isVisible("passres") && !view.isVisible("passres1"));
        user(140002L);
        HostView done = host.open("caqm_appealexambill", 140702L);
        assertTrue(done.isVisible("examflexpass"));
        // A finished review shows the stored pass block and opinion instead of the editing panel.
        assertEquals("good", done.getModel().getValue("examopinionpass"));
        assertTrue(done.isVisible("passres1") && done.isVisible("failres"));
    }

    @Test
    @DisplayName("APPEAL-31 a level without a requirement row has no assess form: the review opens with no item views")
    void appeal31NoAssessForm() {
        user(140005L);
        DynamicObject standard = Store.get().load("caqm_qualistandard", 140901L);
        // Clearing the requirement rows leaves the level without an assess form, yet the review
        // still opens and shows the level.
        standard.getDynamicObjectCollection("qualirequireentity").clear();
        Store.get().save(standard);
        HostView view = host.open("caqm_appealexambill", 140701L);
        assertEquals("L2", shown(view, "labellevel", "text"));
        assertEquals(0, view.getChildren().stream().filter(c -> "caqm_appeaexamineview".equals(c.getFormShowParameter().getFormId())).count());
    }

    @Test
    @DisplayName("APPEAL-32 item values within the range are kept, others cleared; pass/fail set the result; save and submit store it")
    void appeal32() {
        user(140005L);
        HostView view = host.open("caqm_appealexambill", 140701L);
        // Each event sets one item's value from JSON. 85 is within range and kept; 120 is out of
        // range, so row 1 is cleared.
        host.customEvent(view, "customcontrolap", "changeCurrentValue", "{\"itemId\":\"140921\",\"value\":\"85\"}");
        host.customEvent(view, "customcontrolap", "changeCurrentValue", "{\"itemId\":\"140922\",\"value\":\"120\"}");
        assertEquals("85", row(view, "appealexamentry", 0, "option"));
        assertNull(row(view, "appealexamentry", 1, "option"));
        view.invokeOperation("passres");
        // Pass sets result 10 and swaps passres for passres1; fail then sets 20, and the save
        // stores it over the submitted 10.
        assertEquals("10", view.getModel().getValue("appealexamresult"));
        assertTrue(view.isVisible("passres1") && !view.isVisible("passres"));
        view.invokeOperation("submit");
        assertEquals("10", Store.get().load("caqm_appealexambill", 140701L).getString("appealexamresult"));
        view.invokeOperation("failres");
        view.invokeOperation("save");
        assertEquals("20", Store.get().load("caqm_appealexambill", 140701L).getString("appealexamresult"));
        view.invokeOperation("changeappealinfo");
        // changeappealinfo sets visiblecontrol to false and hides the custom control;
        // changeexamine shows it again.
        assertEquals(false, view.getModel().getValue("visiblecontrol"));
        assertFalse(view.isVisible("customcontrolap"));
        view.invokeOperation("changeexamine");
        assertTrue(view.isVisible("customcontrolap"));
        // Downloading the file of item 140922 opens the attachment field's upload view on row 1,
        // the row of that item.
        host.customEvent(view, "customcontrolap", "downloadSelfAssFile", "140922");
        assertEquals((Object) 1, shown(view, "attachmentfield", "uploadViewRow"));
    }

    @Test
    @DisplayName("APPEAL-33 the resolver sees own appeal resolutions")
    void appeal33() {
        user(140003L);
        HostListView list = (HostListView) host.openList("caqm_appealresobill");
        assertEquals(List.of(140801L, 140802L, 140803L), ids(list.getRows()));
        assertEquals("U03", list.shownValue(list.getRows().get(2), "handler.number"));
        // As in APPEAL-30, the committee name appears only on the resolution of the group's
        // application.
        committee(140213L, "Sun CM", 140504L);
        list.refresh();
        assertEquals(List.of("Sun CM", "Sun", "Sun"), list.getRows().stream().map(r -> list.shownValue(r, "handler.name")).collect(Collectors.toList()),
            "a member's name only on his group's applications");
    }

    @Test
    @DisplayName("APPEAL-34 the resolution lists the done appeal reviews and the original ones with their counts, colours and result")
    void appeal34() {
        user(140003L);
        HostView view = host.open("caqm_appealresobill", 140801L);
        assertEquals(List.of(140702L, 140703L), view.getModel().getEntryEntity("currexamentry").stream()
            .map(r -> r.getLong("currexamineid")).collect(Collectors.toList()));
        // Two done reviews with one pass: 1 / 2 = 50%. The original reviews also count 2, with a
        // pass rate of 50%.
        assertEquals("50%", shown(view, "labcurrpassrate", "text"));
        assertEquals("1", shown(view, "labcurrpasser", "text"));
        assertEquals("2", shown(view, "labhisexmnum", "text"));
        assertEquals("50%", shown(view, "labhispassrate", "text"));
        // Result cells are coloured per row: green for the pass in row 0, red for the fail in row
        // 1.
        assertEquals(List.of("0:currexamresult=#1ba854", "1:currexamresult=#FB2323"), shown(view, "currexamentry", "cellStyles"));
        assertEquals("Sun U03", view.getModel().getValue("hisresoer"));
        assertEquals("20", view.getModel().getValue("hiscerresult"));
        // An undecided resolution shows both pass and fail and hides the current resolution info.
        assertTrue(view.isVisible("passres") && view.isVisible("failres"));
        assertFalse(view.isVisible("showcurrresoinfo"));
        HostView noExam = host.open("caqm_appealresobill", 140802L);
        // 140802 has no reviews, so both review blocks are hidden.
        assertFalse(noExam.isVisible("hisexamentry"));
        assertFalse(noExam.isVisible("currexaminfoflex"));
    }

    @Test
    @DisplayName("APPEAL-35 pass and submit consents the workflow; fail and save store 20; the tabs switch the blocks")
    void appeal35() {
        user(140003L);
        HostView view = host.open("caqm_appealresobill", 140801L);
        view.invokeOperation("passres");
        host.setValue(view, "opinion", "agreed", -1);
        view.invokeOperation("submit");
        // Submitting after pass consents workflow instance 140991 and stores result 10.
        assertEquals("consent", Store.get().load("wf_processinstance", 140991L).getString("auditresult"));
        assertEquals("10", Store.get().load("caqm_appealresobill", 140801L).getString("appealresoresult"));
        // After the submit, the entries are rebuilt from the page cache with both rows.
        assertEquals(2, view.getModel().getEntryEntity("currexamentry").size(), "the entries are rebuilt from the cache");
        view.invokeOperation("changeappealinfo");
        assertTrue(view.isVisible("selfviewflex"));
        assertFalse(view.isVisible("currexaminfoflex"));
        view.invokeOperation("changeexamine");
        assertFalse(view.isVisible("selfviewflex"));
        view.invokeOperation("failres");
        view.invokeOperation("save");
        assertEquals("20", Store.get().load("caqm_appealresobill", 140801L).getString("appealresoresult"));
    }

    @Test
    @DisplayName("BATCH-10 startarr asks first: all valid → a confirm that starts them and refreshes; some invalid → the sheet, their confirm starts the rest; the batch-check confirm still runs batchexam_do")
    void batch10() {
        HostListView list = (HostListView) host.openList("caqm_appealarrange");
        // A copy of 140603 saved with a null id and a new billno becomes an 11th arrangement; the
        // open list still shows 10 until it refreshes.
        DynamicObject added = Store.get().load("caqm_appealarrange", 140603L);
        added.set("id", null);
        added.set("billno", "AA-NEW");
        Store.get().save(added);
        assertEquals(10, list.getRows().size());
        host.select(list, 140601L, 140602L, 140603L);
        list.invokeOperation("startarr");
        assertEquals("将要启动选中的3条单据进行复核，请确认是否继续？", host.current().getFormShowParameter().getCustomParam("lbl_reason"));
        host.current().invokeOperation("donothing");
        // Confirming a start where every pick is valid refreshes the list, which now shows the
        // copy too.
        assertEquals(11, list.getRows().size());
        // 140604 is not valid, so the confirmation sheet opens; its confirm starts only 140601,
        // with isopcancel=0, as the second-to-last log entry shows.
        host.select(list, 140601L, 140604L);
        list.invokeOperation("startarr");
        assertEquals("启动复核", host.current().getFormShowParameter().getCaption());
        assertEquals("复核安排确认", host.current().getFormShowParameter().getCustomParam("excelname"));
        host.current().invokeOperation("donothing");
        List<String> log = host.getOperationLog();
        assertEquals("caqm_appealarrange startarr [140601] {isopcancel=0}", log.get(log.size() - 2));
        // The batch-check confirm page still leads to batchexam_do, which opens the batch form.
        list.invokeOperation("batchexam_check");
        host.current().invokeOperation("donothing");
        assertEquals("caqm_batchappealarrange", host.current().getFormShowParameter().getFormId());
        host.select(list, 140604L, 140605L);
        list.invokeOperation("startarr");
        // When no pick is valid, startarr fails at once with an error and shows no sheet.
        assertEquals("error: 启动失败。单据未完成信息录入，或流程状态已发生变更。", last(list));
    }
}
