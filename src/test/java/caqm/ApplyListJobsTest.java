/*
 * Drives the certification application list through a FormHost and checks its list jobs end to
 * end. Each test starts from a cleared Store seeded from apply.json, sets current user 70001 and
 * opens caqm_cerapplybill as a HostListView. A test selects rows with host.select, invokes a list
 * operation and then inspects whatever host.current() returns: its show parameters, metadata,
 * notifications and return data. It then checks the list's narrowed selection or the Store
 * contents. The tests switch the user to 70003 to reach the permission-error branches.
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
import host.HostListView;
import host.HostView;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Jobs APPLY-12..21 and BATCH-3..4 on the list of certification applications (caqm_cerapplybill). */
class ApplyListJobsTest {

    /**
     * JUnit's default lifecycle builds a new test instance per test method, so each test gets its
     * own host with no open views left from another test.
     */
    final FormHost host = new FormHost();
    /**
     * Assigned in seed, so every test sees a freshly opened list rather than one refreshed or
     * filtered by an earlier test.
     */
    HostListView list;

    /**
     * Store.get() and RequestContext.get() are shared across tests, so both are reset here.
     * Without this, rows deleted or edited by one test (apply14, apply19) and the user switched to
     * 70003 would leak into the next.
     */
    @BeforeEach
    void seed() {
        Store.get().clear();
        Store.get().loadResource("apply.json");
        RequestContext.get().setCurrUserId(70001L);
        list = (HostListView) host.openList("caqm_cerapplybill");
    }

    /**
     * Primary keys of the rows the list currently holds, in display order; apply12 relies on that
     * order to compare row 0 and row 1.
     */
    List<Object> rowIds() {
        return list.getRows().stream().map(DynamicObject::getPkValue).toList();
    }

    /**
     * After a confirmation page closes, the selection holds only the rows that passed the checks.
     * For example, selecting 70001, 70002 and 70011 leaves 70001 and 70011 once 70002 fails.
     */
    List<Object> selected() {
        return List.of(list.getSelectedRows().getPrimaryKeyValues());
    }

    /**
     * Reads applynumber of plan 70401 straight from the Store; apply14AllFail expects it to stay
     * at 2 when no bill is deleted.
     */
    int applyNumber() {
        return Store.get().load("caqm_cerplan", 70401L).getInt("applynumber");
    }

    @Test
    @DisplayName("APPLY-12 the list hides employee-only bills, formats isappreal and marks overdue rows; cached plan/overdue filters apply once")
    void apply12() {
        // 70006 is in the seed data but not among the 10 listed rows.
        assertFalse(rowIds().contains(70006L));
        assertEquals(10, rowIds().size());
        // Row 1 is the appealed bill: its isappreal shows "是" and it has no overdue icon, while
        // row 0 shows an empty isappreal and the overdue icon "1".
        DynamicObject appealed = list.getRows().get(1);
        assertEquals("是", list.shownValue(appealed, "isappreal"));
        assertEquals("", list.shownValue(list.getRows().get(0), "isappreal"));
        assertEquals("1", list.getRows().get(0).get("isoverdueicon"));
        assertEquals("0", appealed.get("isoverdueicon"));
        // Both flags go into the page cache before the refresh and narrow the list to 70001 alone.
        // The second refresh returns all 10 rows, so the cached filters are used by one search
        // only.
        list.getPageCache().put("isplan", "1");
        list.getPageCache().put("isoverdue", "1");
        list.refresh();
        assertEquals(List.of(70001L), rowIds());
        list.refresh();
        assertEquals(10, rowIds().size(), "a second search does not add the filters again");
    }

    @Test
    @DisplayName("APPLY-13 BATCH-3 terminating valid rows asks for the reason in caqm_batchallright, then runs")
    void apply13() {
        // Both rows are valid, so the operation result is unsuccessful while the reason dialog
        // opens in its place.
        host.select(list, 70001L, 70011L);
        assertFalse(list.invokeOperation("listter_do").isSuccess(), "the click itself is cancelled");
        HostView dialog = host.current();
        assertEquals("caqm_batchallright", dialog.getFormShowParameter().getFormId());
        // The count in the tip comes from the two selected rows.
        assertEquals("终止选中的2条认证申请流程后将无法撤销，请确认是否继续？", dialog.getFormShowParameter().getCustomParam("tips"));
        assertEquals("终止原因", dialog.getFormShowParameter().getCustomParam("tittle"));
        // Row index -1 targets a header field of the dialog rather than an entry row.
        host.setValue(dialog, "details", "duplicate", -1);
        // btnok closes the dialog and returns iscofirm plus the typed details. The selection keeps
        // both rows and no notification is raised.
        dialog.invokeOperation("btnok");
        assertTrue(dialog.isClosed());
        assertEquals(Map.of("iscofirm", true, "details", "duplicate"), dialog.getReturnData());
        assertEquals(List.of(70001L, 70011L), selected());
        assertTrue(list.getNotifications().isEmpty());
    }

    @Test
    @DisplayName("APPLY-13 BATCH-3 with a failing row the reason page shows the counts and the sheet; confirm skips the failed row")
    void apply13Partial() {
        // 70002 fails the check ("只可终止认证中的申请。"), so a different page opens: 3 in total, 2 fitting,
        // 1 not.
        host.select(list, 70001L, 70002L, 70011L);
        list.invokeOperation("listter_do");
        HostView page = host.current();
        assertEquals("tdcs_sigreasonconfirm", page.getFormShowParameter().getFormId());
        assertEquals("终止认证", page.getFormShowParameter().getCaption());
        Map<String, Object> p = page.getFormShowParameter().getCustomParams();
        assertEquals("共有3条数据，其中：", p.get("lbl_allnum"));
        assertEquals("2", p.get("lbl_fitnum"));
        assertEquals("1", p.get("lbl_nofitnum"));
        assertEquals("终止原因", p.get("lbl_details"));
        assertEquals("认证流程终止确认", p.get("excelname"));
        // headdata carries the sheet columns and exportdata one row per tried bill, including the
        // failure reason of 70002.
        assertTrue(p.get("headdata").toString().contains("是否成功终止"));
        assertTrue(p.get("exportdata").toString().contains("只可终止认证中的申请。"));
        // Confirming narrows the selection to the two fitting rows before the operation runs.
        page.invokeOperation("donothing");
        assertEquals(List.of(70001L, 70011L), selected());
    }

    @Test
    @DisplayName("APPLY-13 BATCH-3 when every row fails the error shows and nothing opens")
    void apply13AllFail() {
        // When no row fits, no page opens: the list stays current and only the error notification
        // is added.
        host.select(list, 70002L, 70007L);
        list.invokeOperation("listter_do");
        assertEquals(list, host.current());
        assertEquals(List.of("error:  只可终止认证中的申请。"), list.getNotifications());
    }

    @Test
    @DisplayName("APPLY-14 BATCH-4 deleting two drafts asks, deletes them and refreshes the list")
    void apply14() {
        // Both rows are drafts, so the plain confirmation page opens with the count 2 in
        // lbl_reason.
        host.select(list, 70004L, 70010L);
        list.invokeOperation("listdelete_do");
        HostView page = host.current();
        assertEquals("tdcs_allrightconfirm", page.getFormShowParameter().getFormId());
        assertEquals("删除选中的2条认证申请流程后，将无法恢复，确认继续？", page.getFormShowParameter().getCustomParam("lbl_reason"));
        // Confirming deletes both bills from the Store and refreshes the list, so neither id
        // remains in the rows.
        page.invokeOperation("donothing");
        assertFalse(Store.get().exists("caqm_cerapplybill", 70004L) || Store.get().exists("caqm_cerapplybill", 70010L));
        assertFalse(rowIds().contains(70004L) || rowIds().contains(70010L));
    }

    @Test
    @DisplayName("APPLY-14 BATCH-4 with a failing row: counts, delete warning and the sheet \"删除确认\"")
    void apply14Partial() {
        // 70001 is not a draft: the page reports 2 fitting and 1 not, and confirming deletes only
        // 70004 and 70010.
        host.select(list, 70004L, 70010L, 70001L);
        list.invokeOperation("listdelete_do");
        HostView page = host.current();
        assertEquals("删除认证", page.getFormShowParameter().getCaption());
        Map<String, Object> p = page.getFormShowParameter().getCustomParams();
        assertEquals("2", p.get("lbl_fitnum"));
        assertEquals("1", p.get("lbl_nofitnum"));
        assertEquals("操作成功后，已选中的数据将被删除且不可撤回，确认继续？", p.get("lbl_final"));
        assertEquals("删除确认", p.get("excelname"));
        assertTrue(p.get("headdata").toString().contains("提交日期"));
        page.invokeOperation("donothing");
        assertEquals(List.of(70004L, 70010L), selected());
        assertFalse(Store.get().exists("caqm_cerapplybill", 70004L));
        assertTrue(Store.get().exists("caqm_cerapplybill", 70001L));
    }

    @Test
    @DisplayName("APPLY-14 BATCH-4 APPLY-21 every row failing: error, no delete, the plan count is unchanged")
    void apply14AllFail() {
        // Neither row is a draft, so the error shows and nothing is deleted, which leaves the
        // plan's applynumber at 2.
        host.select(list, 70001L, 70002L);
        list.invokeOperation("listdelete_do");
        assertEquals(List.of("error: 只可删除待提交的申请。"), list.getNotifications());
        assertEquals(2, applyNumber());
    }

    @Test
    @DisplayName("APPLY-15 the result notice dialog shows the counts; export needs the permission; OK runs on the fitting rows")
    void apply15() {
        // 70002 fits and 70001 fails ("只可送达已完成的申请。"). lbl_final holds the number of rows to run
        // (1), which shows tip1 and hides tip3.
        host.select(list, 70002L, 70001L);
        list.invokeOperation("resultnotice");
        HostView dialog = host.current();
        assertEquals("caqm_cerresultnotice", dialog.getFormShowParameter().getFormId());
        assertEquals(Map.of("id", "lbl_final", "text", "1"), dialog.getMetadata().get("lbl_final"));
        assertEquals("1", dialog.getMetadata().get("lbl_nofitnum").get("text"));
        assertTrue(dialog.isVisible("flexpanelap_tip1"));
        assertFalse(dialog.isVisible("flexpanelap_tip3"));
        // Export as user 70001 downloads 结果通知确认.xlsx with no notification. The sheet starts with
        // the isdosuccess column and lists each tried bill with 否 and its reason.
        host.click(dialog, "exportexcel");
        assertTrue(dialog.getNotifications().isEmpty());
        assertEquals(List.of("结果通知确认.xlsx"), dialog.getDownloads());
        Map<String, Object> sheet = dialog.getFormShowParameter().getCustomParams();
        assertTrue(sheet.get("headdata").toString().startsWith("[{\"key\":\"isdosuccess\",\"name\":\"是否成功通知\"}"));
        assertTrue(sheet.get("exportdata").toString().contains("\"isdosuccess\":\"否\",\"excelreason\":\"只可送达已完成的申请。\""),
            "one row per tried bill with its result");
        // User 70003 lacks the 结果通知 permission, so the same export click yields the error and no
        // new download check is made.
        RequestContext.get().setCurrUserId(70003L);
        host.click(dialog, "exportexcel");
        assertEquals(List.of("error: 无\"认证申请单\"的\"结果通知\"权限，请联系管理员。"), dialog.getNotifications());
        // Confirming returns the chosen radiosend with iscofirm and narrows the selection to
        // 70002.
        host.setValue(dialog, "radiosend", "1", -1);
        dialog.invokeOperation("donothing");
        assertEquals(Map.of("iscofirm", true, "radiosend", "1"), dialog.getReturnData());
        assertEquals(List.of(70002L), selected());
    }

    @Test
    @DisplayName("APPLY-15 nothing to send (lbl_final 0) shows only the third tip")
    void apply15None() {
        // With only the failing 70001 selected, lbl_final is 0, so tip3 shows and tip1 and tip2
        // stay hidden.
        host.select(list, 70001L);
        list.invokeOperation("resultnotice");
        HostView dialog = host.current();
        assertTrue(dialog.isVisible("flexpanelap_tip3"));
        assertFalse(dialog.isVisible("flexpanelap_tip1") || dialog.isVisible("flexpanelap_tip2"));
    }

    @Test
    @DisplayName("APPLY-16 the result change dialog shows the counts and returns result and reason")
    void apply16() {
        // 70002 fits and 70003 does not: allnum 2 and fitnum 1 in the dialog metadata.
        host.select(list, 70002L, 70003L);
        list.invokeOperation("chgresult");
        HostView dialog = host.current();
        assertEquals("caqm_chgcerresult", dialog.getFormShowParameter().getFormId());
        assertEquals("2", dialog.getMetadata().get("lbl_allnum").get("text"));
        assertEquals("1", dialog.getMetadata().get("lbl_fitnum").get("text"));
        assertEquals("结果调整确认", dialog.getFormShowParameter().getCustomParam("excelname"));
        // User 70003 lacks the 结果调整 permission, so export is refused with that error.
        RequestContext.get().setCurrUserId(70003L);
        host.click(dialog, "exportexcel");
        assertEquals(List.of("error: 无\"认证申请单\"的\"结果调整\"权限，请联系管理员。"), dialog.getNotifications());
        // result and reason come back in the return data, and the selection narrows to 70002.
        host.setValue(dialog, "result", "1", -1);
        host.setValue(dialog, "reason", "re-examined", -1);
        dialog.invokeOperation("donothing");
        assertEquals(Map.of("iscofirm", true, "result", "1", "reason", "re-examined"), dialog.getReturnData());
        assertEquals(List.of(70002L), selected());
    }

    @Test
    @DisplayName("APPLY-17 \"new\" runs up to the licence refusal: error and cancel message")
    void apply17() {
        // The operation fails with REFUSED minus its first seven characters as its message, while
        // the notifications hold the full REFUSED text.
        var result = list.invokeOperation("new");
        assertFalse(result.isSuccess());
        assertEquals(ApplyJobsTest.REFUSED.substring(7), result.getMessage());
        assertTrue(list.getNotifications().contains(ApplyJobsTest.REFUSED));
    }

    @Test
    @DisplayName("APPLY-18 the appeal column opens the appeal bill; without the permission an error shows")
    void apply18() {
        // Row 1 is the appealed bill; its link opens appeal bill 70801 under the caption 申诉受理.
        host.hyperlink(list, "isappreal", 1);
        assertEquals("caqm_appealdealbill", host.current().getFormShowParameter().getFormId());
        assertEquals("申诉受理", host.current().getFormShowParameter().getCaption());
        assertEquals(70801L, host.current().data().getPkValue());
        // User 70003 lacks query permission on the appeal bill, so the second click only adds the
        // error.
        RequestContext.get().setCurrUserId(70003L);
        host.hyperlink(list, "isappreal", 1);
        assertEquals(List.of("error: 您没有申诉受理单的查询权限。"), list.getNotifications());
    }

    @Test
    @DisplayName("APPLY-18 a row whose appeal is gone opens nothing")
    void apply18NoAppeal() {
        // Row 0 has an empty isappreal; the click opens nothing and raises no notification.
        host.hyperlink(list, "isappreal", 0);
        assertEquals(list, host.current());
        assertTrue(list.getNotifications().isEmpty());
    }

    @Test
    @DisplayName("APPLY-19 the person link refuses a row that became an employee-only bill after loading")
    void apply19() {
        // The first click is accepted. After isempcer is set to "2" in the Store, the same row is
        // refused without a list refresh, so the link checks the stored bill, not the loaded row.
        host.hyperlink(list, "person_name", 0);
        assertTrue(list.getNotifications().isEmpty());
        DynamicObject bill = Store.get().load("caqm_cerapplybill", 70001L);
        bill.set("isempcer", "2");
        Store.get().save(bill);
        host.hyperlink(list, "person_name", 0);
        assertEquals(List.of("error: 当前单据状态已发生变更，请重新打开页面。"), list.getNotifications());
    }

    @Test
    @DisplayName("APPLY-20 the flowchart of one selected row is shown; two rows are refused")
    void apply20() {
        // viewchart needs exactly one selected row; the tip reports the actual count in brackets.
        host.select(list, 70001L, 70011L);
        assertFalse(list.invokeOperation("viewchart").isSuccess());
        assertEquals(List.of("tip: 请选择一行数据，您当前选择了[2]行。"), list.getNotifications());
        // With only 70011 selected, one wf_flowchart record with businesskey "70011" lands in the
        // Store.
        host.select(list, 70011L);
        list.invokeOperation("viewchart");
        assertEquals(1, Store.get().query("wf_flowchart", new QFilter[] {new QFilter("businesskey", "=", "70011")}, null).size());
    }

    @Test
    @DisplayName("APPLY-20 the flowchart with no row selected is refused")
    void apply20None() {
        // With nothing selected, the same tip reports [0] rows.
        assertFalse(list.invokeOperation("viewchart").isSuccess());
        assertEquals(List.of("tip: 请选择一行数据，您当前选择了[0]行。"), list.getNotifications());
    }
}
