/*
 * Drives the qualification review list and bill. It covers what a reviewer sees, how the bill
 * looks in each review state, the single-bill pass, no-pass and reject dialogs, and the batch
 * operations. Each test reseeds the store and acts as user 90001. Most assertions read the host's
 * operation log, where each entry is the form id, operation key, selected keys and custom
 * parameters. From the log they check the chain from the first invoke through the dialog to the
 * final operation and the refresh. The batch helper follows the all-valid path: invoke, check the
 * tip, type the opinion, confirm.
 */
package caqm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;

/** Jobs APPLY-35..40 (qualification review list and bill) and BATCH-6..8 (batch pass, no-pass and reject). */
class QualExamJobsTest {

    /**
     * One host per test instance, so its operation log starts empty in each test.
     */
    private final FormHost host = new FormHost();

    @BeforeEach
    void seed() {
        Store.get().clear();
        Store.get().loadResource("qualexam.json");
        // The current user decides which reviews the list shows; apply35 changes it within the
        // test.
        RequestContext.get().setCurrUserId(90001L);
    }

    private static String text(HostView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    private HostListView list(Object... selected) {
        // Opens a fresh list each call, so a changed current user applies to the new list.
        HostListView list = (HostListView) host.openList("caqm_qualexamine");
        host.select(list, selected);
        return list;
    }

    private List<String> ops() {
        // The log grows for the whole test, so a check on the full log depends on every operation
        // invoked before it.
        return host.getOperationLog();
    }

    /** Runs a batch key on the selection; the all-valid dialog is answered with the opinion. */
    private HostView batch(String opKey, String tips, Object... selected) {
        HostListView list = list(selected);
        list.invokeOperation(opKey);
        HostView dialog = host.current();
        // Only a fully valid selection reaches this dialog; a partly valid one opens a confirm
        // page instead, so callers pass waiting reviews only.
        assertEquals("caqm_batchallright", dialog.getFormId());
        assertEquals(tips, text(dialog, "tertips"));
        assertEquals("审查意见", dialog.getFormShowParameter().getCustomParam("tittle"));
        host.setValue(dialog, "details", "OK", -1);
        // Confirming closes the dialog and hands control back to the list.
        dialog.invokeOperation("btnok");
        assertEquals(list, host.current());
        return list;
    }

    @Test
    @DisplayName("APPLY-35 the reviewer sees the waiting, stopped and done reviews he handles; handlers on one line; the person link opens")
    void apply35() {
        HostListView list = list();
        // The list shows only the reviews handled by user 90001, in this order.
        assertEquals(List.of(90401L, 90402L, 90403L, 90404L, 90406L), list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // All handlers of a review are joined with semicolons in one cell.
        assertEquals("审查甲 001;审查乙 002", list.shownValue(list.getRows().get(0), "qualhandlers.name"));
        host.hyperlink(list, "person_name", 0);
        assertTrue(list.getNotifications().isEmpty(), "the person link finds the application of the review");
        RequestContext.get().setCurrUserId(90003L);
        // A user who handles no review gets an empty list.
        assertTrue(list().getRows().isEmpty(), "no handler: an empty list");
    }

    @Test
    @DisplayName("APPLY-36 / BATCH-6 batch pass: all-valid question, opinion passed as qualopinion, list refreshed")
    void apply36() {
        batch("listpass_do", "将要通过2人的认证资格审查，请确认是否继续？", 90401L, 90402L);
        // The first invoke is logged with isopcancel=1 while the dialog opens; after btnok the
        // operation runs again with isopcancel=0 and the typed opinion, then the list refreshes.
        assertEquals(List.of("caqm_qualexamine listpass_do [90401, 90402] {isopcancel=1}", "caqm_batchallright btnok {}",
            "caqm_qualexamine listpass_do [90401, 90402] {isopcancel=0, qualopinion=OK}", "caqm_qualexamine refresh [90401, 90402] {}"), ops());
    }

    @Test
    @DisplayName("BATCH-6 one bill already reviewed: confirm page with counts and sheet, the rest runs on confirm")
    void batch6() {
        // 90403 has already been reviewed, so the selection is only partly valid.
        HostListView list = list(90401L, 90403L, 90402L);
        list.invokeOperation("listpass_do");
        HostView page = host.current();
        assertEquals("tdcs_sigreasonconfirm", page.getFormId());
        assertEquals("资格审查", page.getFormShowParameter().getCaption());
        assertEquals(Arrays.asList("共有3条数据，其中：", "2", "1", "", "审查意见"),
            Arrays.asList(text(page, "lbl_allnum"), text(page, "lbl_fitnum"), text(page, "lbl_nofitnum"), text(page, "lbl_final"), text(page, "lbl_details")));
        assertEquals("资格审查确认", page.getFormShowParameter().getCustomParam("excelname"));
        String sheet = page.getFormShowParameter().getCustomParam("exportdata");
        assertTrue(sheet.contains("\"isdosuccess\":\"否\",\"excelreason\":\"审查校验： 只可处理审查状态为“待审核”的单据。\",\"submittime\":\"2026-03-02\""), sheet);
        assertTrue(((String) page.getFormShowParameter().getCustomParam("headdata")).contains("{\"key\":\"submiter\",\"name\":\"认证发起人\"}"));
        // The opinion typed on the confirm page is passed on as qualopinion.
        host.setValue(page, "details", "qualified", -1);
        page.invokeOperation("donothing");
        // Only the two waiting reviews are passed; one more log entry follows, so the pass is read
        // one from the end.
        assertEquals("caqm_qualexamine listpass_do [90401, 90402] {isopcancel=0, qualopinion=qualified}", ops().get(ops().size() - 2));
    }

    @Test
    @DisplayName("BATCH-7 batch no-pass: termination question, then listsnopass_do with the opinion; a partial page's sheet holds every row")
    void batch7() {
        batch("listsnopass_do", "选择“审查不通过”后，2人的认证申请将被终止，确认继续？", 90401L, 90402L);
        assertTrue(ops().contains("caqm_qualexamine listsnopass_do [90401, 90402] {isopcancel=0, qualopinion=OK}"));
        list(90401L, 90403L, 90402L).invokeOperation("listsnopass_do");
        HostView page = host.current();
        assertEquals("共有3条数据，其中：", text(page, "lbl_allnum"));
        // Splitting on the key gives one more part than it has occurrences: 4 parts means 3 rows,
        // the skipped review included.
        assertEquals(3, ((String) page.getFormShowParameter().getCustomParam("exportdata")).split("\"isdosuccess\"").length - 1, "the sheet holds the 3 rows");
    }

    @Test
    @DisplayName("BATCH-8 batch reject: reject question, partial page captioned 资格审查")
    void batch8() {
        batch("listreject_do", "将要驳回2人的认证申请至上一流程环节，确认继续？", 90401L, 90402L);
        assertTrue(ops().contains("caqm_qualexamine listreject_do [90401, 90402] {isopcancel=0, qualopinion=OK}"));
        // 90404 is stopped, so this selection opens the partial confirm page.
        list(90401L, 90404L).invokeOperation("listreject_do");
        assertEquals("资格审查", host.current().getFormShowParameter().getCaption());
    }

    @Test
    @DisplayName("APPLY-37 a waiting review with plan, materials and self rows; a done employee review without plan")
    void apply37() {
        HostView bill = host.open("caqm_qualexamine", 90401L);
        assertTrue(bill.isVisible("cerplanview") && bill.isVisible("entryentity") && bill.isVisible("selfassesspanel"));
        assertTrue(bill.isVisible("exampass") && bill.isVisible("submiter"));
        assertFalse(bill.isVisible("qualpanel") || bill.isVisible("qualhandler") || bill.isVisible("terminater"));
        // The self-assessment view is shown inside the examassview target of the bill.
        assertTrue(bill.getShownForms().stream().anyMatch(p -> "caqm_empselfassview".equals(p.getFormId())
            && "examassview".equals(p.getOpenStyle().getTargetKey())));
        assertEquals("运维工程师 - 初级", text(bill, "headstandlabel"));
        assertFalse(bill.getModel().getDataChanged());
        // Review 90403 is done: the plan and action parts are hidden, and the review result and
        // attachments are shown.
        HostView done = host.open("caqm_qualexamine", 90403L);
        assertFalse(done.isVisible("cerplanview") || done.isVisible("cerplanviewlabelap") || done.isVisible("entryentity"));
        assertFalse(done.isVisible("exampass") || done.isVisible("examnopass") || done.isVisible("reject") || done.isVisible("selfassesspanel"));
        assertTrue(done.isVisible("qualpanel") && done.isVisible("qualhandletime") && done.isVisible("attachmentpanel"));
        assertEquals("员工证书.pdf", ((List<Map<String, Object>>) ((Control) done.getControl("attachmentpanel")).getShown().get("attachments")).get(0).get("name"));
        // Review 90404 is stopped: it shows the termination reason and hides the submitter.
        HostView stop = host.open("caqm_qualexamine", 90404L);
        assertTrue(stop.isVisible("terreason") && !stop.isVisible("submiter"));
    }

    @Test
    @DisplayName("APPLY-37 a broken standard shows the data error")
    void apply37BrokenStandard() {
        // Review 90406 refers to a broken standard, so opening it shows one error naming that
        // standard.
        HostView bill = host.open("caqm_qualexamine", 90406L);
        assertEquals(List.of("error: 任职资格标准“网络工程师”数据异常，请重新选择。"), bill.getNotifications());
    }

    @Test
    @DisplayName("APPLY-38 pass and no-pass through caqm_qualdialog; no-pass needs an opinion and terminates the flow")
    void apply38() {
        HostView bill = host.open("caqm_qualexamine", 90401L);
        bill.invokeOperation("billpass_dono");
        HostView dialog = host.current();
        assertEquals("将要通过“李四”的认证资格审查，确认继续？", text(dialog, "qualtip"));
        // Pass takes no opinion: btnok runs billpass_do with an empty qualopinion, then refreshes.
        dialog.invokeOperation("btnok");
        assertEquals(List.of("caqm_qualexamine billpass_dono {}", "caqm_qualdialog btnok {}", "caqm_qualexamine billpass_do {qualopinion=}",
            "caqm_qualexamine refresh {}"), ops());
        bill.invokeOperation("billnopass_dono");
        dialog = host.current();
        assertEquals("选择“审查不通过”后，“李四”的认证申请将被终止，确认继续？", text(dialog, "qualtip"));
        dialog.invokeOperation("btnok");
        // No-pass without an opinion is refused, and the dialog stays open.
        assertEquals(List.of("error: 请填写“审查意见”。"), dialog.getNotifications());
        assertEquals(dialog, host.current());
        host.setValue(dialog, "qualopinion", "missing certificate", -1);
        dialog.invokeOperation("btnok");
        // After no-pass and the refresh, the application flow is terminated for key 90401.
        assertEquals(List.of("caqm_qualexamine billnopass_do {qualopinion=missing certificate}", "caqm_qualexamine refresh {}",
            "caqm_cerapplybill terminate_flow [90401] {}"), ops().subList(ops().size() - 3, ops().size()));
    }

    @Test
    @DisplayName("APPLY-38 closing the opinion dialog without OK runs nothing")
    void apply38Cancelled() {
        HostView bill = host.open("caqm_qualexamine", 90401L);
        bill.invokeOperation("billpass_dono");
        host.current().close();
        // Closing the dialog without OK leaves only the first invoke in the log.
        assertEquals(List.of("caqm_qualexamine billpass_dono {}"), ops());
    }

    @Test
    @DisplayName("APPLY-39 reject: the bill closes, the list says 操作成功 and refreshes, the plan counts one application less")
    void apply39() {
        HostListView list = list();
        // The bill is opened from the list, so closing it reports back to that list.
        HostView bill = host.showBill(list, 90402L);
        bill.invokeOperation("reject_dono");
        HostView dialog = host.current();
        assertEquals("将要驳回“王五”的认证申请至上一流程环节，确认继续？", text(dialog, "qualtip"));
        dialog.invokeOperation("btnok");
        // Reject needs an opinion; with an empty one the dialog stays open.
        assertEquals(dialog, host.current(), "an empty opinion is blocked");
        host.setValue(dialog, "qualopinion", "incomplete materials", -1);
        dialog.invokeOperation("btnok");
        assertTrue(bill.isClosed());
        assertEquals(List.of("success: 操作成功"), list.getNotifications());
        assertTrue(ops().contains("caqm_qualexamine refresh [] {}"), "the list refreshed");
        // The rejected review's plan drops to 4 applications.
        assertEquals(4, Store.get().load("caqm_cerplan", 90301L).getInt("applynumber"));
        // Review 90406 has no plan, so rejecting it leaves the plan's count at 4.
        HostView noPlan = host.showBill(list, 90406L);
        noPlan.invokeOperation("reject_dono");
        host.setValue(host.current(), "qualopinion", "x", -1);
        host.current().invokeOperation("btnok");
        assertTrue(noPlan.isClosed());
        assertEquals(4, Store.get().load("caqm_cerplan", 90301L).getInt("applynumber"));
    }

    @Test
    @DisplayName("APPLY-40 the template link of a material row downloads it; a row without template does nothing")
    void apply40() {
        HostView bill = host.open("caqm_qualexamine", 90401L);
        // Row 2 has no template and adds no download; row 1 adds the single download.
        host.hyperlink(bill, "entryentity", 2);
        host.hyperlink(bill, "entryentity", 1);
        assertEquals(List.of("http://localhost:8080/ierp/attachment/download.do?path=caqm/tpl/summary.docx&fId=caqm_qualexamine&appId=caqm"), bill.getDownloads());
    }
}
