/*
 * Drives the certification plan form, its list, the material form and the batch start and
 * terminate flows through an in-memory form host. Data comes from a store seeded from a JSON
 * resource. Each test opens views through the shared host and acts on them with value changes,
 * clicks, hyperlinks and operations. It then checks labels, entry rows, visibility, notifications,
 * opened forms and stored records. The static helpers only read controls and model entries of a
 * view, and the store is reseeded before every test, so a test may save or delete records without
 * affecting the next one.
 */
package caqm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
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
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;

/** Jobs PLAN-1..10 (certification plans and materials) and BATCH-1..2 (batch start and terminate of plans). */
class PlanJobsTest {

    /**
     * One host per test instance; under JUnit Jupiter's default per-method lifecycle, open views
     * and the current view do not carry over between tests.
     */
    private final FormHost host = new FormHost();

    @BeforeEach
    void seed() {
        // The store is reached through a static accessor and outlives the test instance, so it is
        // cleared before loading; otherwise saved mapping copies or the deleted plan of one test
        // would change the counts asserted in another.
        Store.get().clear();
        Store.get().loadResource("plan.json");
    }

    private static String text(HostView view, String key) {
        // The cast fails with a ClassCastException if the key names a control that is not a label.
        return ((Label) view.getControl(key)).getText();
    }

    private static DynamicObjectCollection rows(HostView view, String entry) {
        return view.getModel().getEntryEntity(entry);
    }

    private static List<Long> ids(DynamicObjectCollection rows, String field) {
        // Dotted fields such as stand.id read the id of the referenced record; the result keeps
        // row order, so assertions on it check order as well as membership.
        return rows.stream().map(r -> r.getLong(field)).collect(Collectors.toList());
    }

    private static Map<String, List<Object>> defaults(HostView list) {
        // Collectors.toMap throws IllegalStateException on a repeated field name, so the list must
        // carry at most one filter column per field.
        return ((HostListView) list).getFilterColumns().stream().collect(Collectors.toMap(f -> f.getFieldName(), f -> f.getDefaultValues()));
    }

    private HostView planList(Object... selected) {
        // Opens a fresh plan list each call, so the selection is set on a new view rather than
        // added to an earlier one.
        HostView list = host.openList("caqm_cerplan");
        host.select(list, selected);
        return list;
    }

    @Test
    @DisplayName("PLAN-1 a started plan opens read-only with application counts and pass rates; a copy starts on 1 January")
    void plan1() {
        HostView view = host.open("caqm_cerplan", 40701L);
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        // 37.5 is the pass rate for 3 passes out of the 8 applications.
        assertEquals("8", text(view, "totalapply"));
        assertEquals("37.5", text(view, "totalpassrate"));
        // List equality compares element types, so this fixes the first row's count as an Integer
        // 8 and the second row's as the string "0".
        assertEquals(Arrays.asList(8, "0"), rows(view, "standentryentity").stream().map(r -> r.get("applytimes")).collect(Collectors.toList()));
        // Rates carry one decimal and a percent sign; a standard without applications shows 0.0%.
        assertEquals(Arrays.asList("37.5%", "0.0%"), rows(view, "standentryentity").stream().map(r -> r.get("passingrate")).collect(Collectors.toList()));
        assertFalse(view.isEnabled("attachmentpanelap"));
        // Filling in the statistics on open must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
        HostView copy = host.open("caqm_cerplan", 40702L, Map.of("iscopy", Boolean.TRUE));
        // Both sides are compared as Instants at midnight of the first day of the current year in
        // the system zone, so the check does not depend on how the Date is printed.
        assertEquals(LocalDate.now().withDayOfYear(1).atStartOfDay(ZoneId.systemDefault()).toInstant(),
            ((java.util.Date) copy.getModel().getValue("ceryear")).toInstant());
        assertFalse(copy.isVisible("calcflex"), "a draft plan hides the statistics");
        assertFalse(copy.getModel().getDataChanged());
    }

    @Test
    @DisplayName("PLAN-2 picking standards rebuilds the entry: kept rows keep id and levels, new ones come empty")
    void plan2() {
        HostView view = host.open("caqm_cerplan", 40702L);
        host.itemClick(view, "advcontoolbarapstand", "standaddnew");
        // The toolbar item opens the standard picker; the control's shown state records one
        // opening.
        assertEquals(1, ((Control) view.getControl("mulstand")).getShown().get("f7opened"));
        host.setValue(view, "mulstand", new Object[] {40201L, 40202L, 40203L}, -1);
        // The second selection drops 40202, so the entry is rebuilt from two standards.
        host.setValue(view, "mulstand", new Object[] {40201L, 40203L}, -1);
        DynamicObjectCollection rows = rows(view, "standentryentity");
        assertEquals(Arrays.asList(40201L, 40203L), ids(rows, "stand.id"));
        // 40731 is the existing entry row id of standard 40201; a rebuild keeps rows whose
        // standard is still selected.
        assertEquals(40731L, rows.get(0).getLong("id"));
        assertEquals(Arrays.asList(40102L, 40104L), Arrays.asList(rows.get(0).getLong("loweststandlevel.id"), rows.get(0).getLong("higheststandlevel.id")));
        // The row for 40203 is created by the rebuild, so its levels start empty.
        assertNull(rows.get(1).get("loweststandlevel"));
    }

    @Test
    @DisplayName("PLAN-3 the level pickers offer only the standard's range up to/from the chosen other level")
    void plan3() {
        HostView view = host.open("caqm_cerplan", 40702L);
        host.setValue(view, "loweststandlevel", 40105L, 0);
        // A level outside the allowed range is refused with a notification and not stored.
        assertEquals("error: F7 loweststandlevel: 40105 is not among the choices", view.getNotifications().get(0));
        host.setValue(view, "loweststandlevel", 40103L, 0);
        // 40103 lies within the range and is kept on row 0.
        assertEquals(40103L, rows(view, "standentryentity").get(0).getLong("loweststandlevel.id"));
        assertEquals(40102L, rows(view, "standentryentity").get(0).getLong("loweststandbasedata.id"), "the standard's own lowest level");
        // Adding the third standard creates row 2, whose standard is used in the next check.
        host.setValue(view, "mulstand", new Object[] {40201L, 40202L, 40203L}, -1);
        // The current row is moved first so the picker's choices are built from row 2's standard.
        view.getModel().setEntryCurrentRowIndex("standentryentity", 2);
        host.setValue(view, "higheststandlevel", 40101L, 2);
        // The earlier notification stays at index 0, so this one is read at index 1.
        assertEquals("error: F7 higheststandlevel: 40101 is not among the choices", view.getNotifications().get(1), "no rank scheme: nothing offered");
    }

    @Test
    @DisplayName("PLAN-4 picked materials fill the entry; the attachment name downloads the first attachment")
    void plan4() {
        // A null primary key opens a new, unsaved plan.
        HostView view = host.open("caqm_cerplan", null);
        host.itemClick(view, "advcontoolbarap", "newentry");
        // Each picked material adds a row whose description and attachment name are copied from
        // the material record.
        host.setValue(view, "mulmaterial", new Object[] {40301L, 40302L}, -1);
        DynamicObjectCollection rows = rows(view, "entryentity");
        assertEquals(Arrays.asList(40301L, 40302L), ids(rows, "materialid.id"));
        assertEquals("copy of the ID card", rows.get(0).get("materialdesc"));
        assertEquals("diploma.pdf", rows.get(1).get("attachname"));
        host.hyperlink(view, "attachname", 0);
        // Row 0 has no attachment URL, so clicking its name adds nothing to the downloads.
        assertTrue(view.getDownloads().isEmpty(), "no attachment url: nothing happens");
        host.hyperlink(view, "attachname", 1);
        // The download address is built from the attachment path, the form id and the app id.
        assertEquals(List.of("http://localhost:8080/ierp/attachment/download.do?path=/caqm/diploma.pdf&fId=caqm_cerplan&appId=caqm"), view.getDownloads());
        // The first success primary key of the save is the new plan's id, which is used to reload
        // it from the store.
        long id = DynamicObject.toLong(view.invokeOperation("schsave").getSuccessPkIds().get(0));
        assertEquals(2, Store.get().load("caqm_cerplan", id).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    @DisplayName("PLAN-5 the admin-org entry follows the HR-org multi-select, and a deleted row leaves the selection")
    void plan5() {
        HostView view = host.open("caqm_cerplan", null);
        host.itemClick(view, "adminorgadvcontoolbarap", "addadminorgentry");
        // Each selected HR org becomes one admin-org entry row, in selection order.
        host.setValue(view, "adminorghr", new Object[] {40001L, 40002L}, -1);
        assertEquals(Arrays.asList(40001L, 40002L), ids(rows(view, "adminorgentry"), "adminorgvid.id"));
        // Replacing 40001 with 40003 removes the row for 40001 and adds one for 40003, giving rows
        // for 40002 and 40003.
        host.setValue(view, "adminorghr", new Object[] {40002L, 40003L}, -1);
        assertEquals(Arrays.asList(40002L, 40003L), ids(rows(view, "adminorgentry"), "adminorgvid.id"));
        assertTrue(view.getModel().getDataChanged());
        // Row 0, which holds 40002, is selected before the delete operation runs on it.
        host.rowClick(view, "adminorgentry", 0);
        view.invokeOperation("deleteadminorgentry");
        // Deleting the row also removes 40002 from the multi-select, leaving only 40003.
        assertEquals(List.of(40003L), ids(view.getModel().getDataEntity().getDynamicObjectCollection("adminorghr"), "fbasedataid.id"));
    }

    @Test
    @DisplayName("PLAN-5 rows without an organisation are dropped when the HR-org selection changes")
    void plan5BlankRows() {
        HostView view = host.open("caqm_cerplan", null);
        host.setValue(view, "adminorghr", new Object[] {40001L, 40002L, 40003L}, -1);
        // Rows 0 and 2 lose their organisation while 40002 on row 1 keeps it.
        host.setValue(view, "adminorgvid", null, 0);
        host.setValue(view, "adminorgvid", null, 2);
        host.setValue(view, "adminorghr", new Object[] {40002L, 40003L}, -1);
        // The blank rows are dropped, and 40003, still in the new selection, gets a row with its
        // organisation again.
        assertEquals(Arrays.asList(40002L, 40003L), ids(rows(view, "adminorgentry"), "adminorgvid.id"));
    }

    @Test
    @DisplayName("PLAN-6 a standard opens its detail; the application link opens the plan's applications with default filters")
    void plan6() {
        HostView view = host.open("caqm_cerplan", 40701L);
        // The standard name on row 0 opens the standard detail form with that row's standard id.
        host.hyperlink(view, "standname", 0);
        FormShowParameter detail = view.getShownForms().get(0);
        assertEquals("caqm_cerstddetail", detail.getFormId());
        assertEquals(40201L, (Long) detail.getCustomParam("standId"));
        assertEquals(OperationStatus.EDIT, detail.getStatus());
        assertEquals(ShowType.MainNewTabPage, detail.getOpenStyle().getShowType());
        // The application link opens the application list, which becomes the host's current view.
        host.click(view, "applylink");
        HostView list = host.current();
        // The plan id is passed as text, together with the source key of the link.
        assertEquals(Map.of("planId", "40701", "source", "applylink"), list.getFormShowParameter().getCustomParams());
        Map<String, List<Object>> defaults = defaults(list);
        assertEquals(List.of(""), defaults.get("org.name"));
        assertEquals(List.of("1", "2"), defaults.get("cerstatus"));
        // The plan filter defaults to the plan id as text, set on the cerplan.name column.
        assertEquals(List.of("40701"), defaults.get("cerplan.name"));
    }

    @Test
    @DisplayName("PLAN-7 an end date before the start date clears both; save resets the page; close marks helpers clean")
    void plan7() {
        HostView view = host.open("caqm_cerplan", 40702L);
        host.setValue(view, "cerstartdate", DynamicObject.toDate("2024-06-01"), -1);
        host.setValue(view, "cerenddate", DynamicObject.toDate("2024-07-01"), -1);
        // A start date later than the set end date clears both dates.
        host.setValue(view, "cerstartdate", DynamicObject.toDate("2024-08-01"), -1);
        assertNull(view.getModel().getValue("cerstartdate"), "a later start date clears both");
        assertNull(view.getModel().getValue("cerenddate"));
        host.setValue(view, "cerstartdate", DynamicObject.toDate("2024-06-01"), -1);
        // An end date earlier than the start date clears the start date as well.
        host.setValue(view, "cerenddate", DynamicObject.toDate("2024-01-01"), -1);
        assertNull(view.getModel().getValue("cerstartdate"));
        view.invokeOperation("schsave");
        // Saving resets the changed flag of the page.
        assertFalse(view.getModel().getDataChanged());
        assertNull(Store.get().load("caqm_cerplan", 40702L).get("cerenddate"), "schsave stores the plan");
        // This value is set on the model directly rather than through the host, unlike the user
        // edit below.
        view.getModel().setValue("mulmaterial", new Object[] {40301L});
        // Closing marks the field set by code as unchanged, so closing raises no unsaved-changes
        // state.
        view.close();
        assertTrue(view.isClosed());
        assertFalse(view.getModel().getDataChanged(), "the helper set by code is marked clean");
        HostView edited = host.open("caqm_cerplan", 40702L);
        // The name is changed through the host as a user edit, which keeps the model changed after
        // close.
        host.setValue(edited, "name", "Renamed", -1);
        edited.getModel().setValue("mulmaterial", new Object[] {40301L});
        edited.close();
        assertTrue(edited.getModel().getDataChanged(), "the user's own edit still counts on close");
    }

    @Test
    @DisplayName("PLAN-8 plan list: workbench org filter, application counts per row, drill-down and the appeal view")
    void plan8() {
        // The current user decides which org the workbench board filters the plans by.
        RequestContext.get().setCurrUserId(40901L);
        // The board is a child view of the workbench form, found by its form id.
        HostView board = host.open("caqm_workbench", null).getChildren().stream()
            .filter(c -> "caqm_cerplanboard".equals(c.getFormId())).findFirst().orElseThrow();
        host.click(board, "processinglabel");
        HostListView list = (HostListView) host.current();
        assertEquals(Arrays.asList(40710L, 40711L), list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()),
            "the plans of the user's permitted org, as the board counts them");
        // The first plan of the filtered list has no applications.
        assertEquals(0, list.getRows().get(0).get("applynumber"));
        list = (HostListView) host.openList("caqm_cerplan");
        // The unfiltered list's first row counts 12 applications.
        assertEquals(12, list.getRows().get(0).get("applynumber"));
        // The count hyperlink opens the application bill list with the same parameters as the
        // form's application link.
        host.hyperlink(list, "applynumber", 0);
        assertEquals(Map.of("planId", "40701", "source", "applylink"), host.current().getFormShowParameter().getCustomParams());
        assertEquals("caqm_cerapplybill", host.current().getEntityId());
        // Opening the list with the appeal flag hides the application count column.
        HostView appeal = host.open("caqm_cerplan.list", null, Map.of("fromAppeal", "1"));
        assertFalse(appeal.isVisible("applynumber"));
        // The permitted org ids are given as a single string rather than a list, so no org filter
        // is applied.
        HostListView noList = (HostListView) host.open("caqm_cerplan.list", null, Map.of("fromWorkBench", "1", "hasBosOrgIdPermList", "40002"));
        // All 12 seeded plans are listed.
        assertEquals(12, noList.getRows().size(), "org ids not given as a list: no org filter");
    }

    @Test
    @DisplayName("PLAN-9 material: draft is editable, file type sets the submit types, save copies the file mapping")
    void plan9() {
        // Material 40302 is a draft: save is shown, the attachment is editable and change is
        // hidden.
        HostView view = host.open("caqm_cermaterial", 40302L);
        assertTrue(view.isVisible("btnsave"));
        assertTrue(view.isEnabled("materialattach"));
        assertFalse(view.isVisible("btnchange"));
        host.setValue(view, "submittype", "1", -1);
        // Changing the file type clears the submit type already chosen and limits its items.
        host.setValue(view, "filetype", "2", -1);
        assertNull(view.getModel().getValue("submittype"));
        assertEquals("[2:线下提交]", ((Control) view.getControl("submittype")).getShown().get("items"));
        host.setValue(view, "filetype", "4", -1);
        assertEquals("[1:线上提交]", ((Control) view.getControl("submittype")).getShown().get("items"));
        // Saving copies the file mapping for the material's attachments.
        view.invokeOperation("save");
        List<DynamicObject> copies = Store.get().query("bos_bill_file_mapping", null, null);
        // The first id is the seeded mapping, the only row left when a material without
        // attachments is saved; the save adds five copies after it.
        assertEquals(Arrays.asList(40610L, 40601L, 40602L, 40603L, 40604L, 40605L),
            copies.stream().map(c -> c.getLong("bizobj.id")).collect(Collectors.toList()));
        assertEquals(40401L, copies.get(5).getLong("attpkid"));
        view.invokeOperation("save");
        // The second save updates the existing copies, so there are still six rows.
        assertEquals(6, Store.get().query("bos_bill_file_mapping", null, null).size(), "a second save updates the copies");
        // Material 40303 is audited, so save is hidden and the attachment is read-only.
        HostView audited = host.open("caqm_cermaterial", 40303L);
        assertFalse(audited.isVisible("btnsave"));
        assertFalse(audited.isEnabled("materialattach"));
        DynamicObject config = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("hbp_basedataconfig"));
        config.set("entity", "caqm_cermaterial");
        config.set("enablestatus", "10");
        // Saving a base-data config for the material entity changes how the audited material
        // opens.
        Store.get().save(config);
        assertTrue(host.open("caqm_cermaterial", 40303L).isVisible("btnsave"), "enabled at once without audit: stays editable");
    }

    @Test
    @DisplayName("PLAN-9 saving a material without attachments copies no mapping")
    void plan9NoAttachment() {
        // Material 40301 has no attachments, so only the seeded mapping stays in the store.
        host.open("caqm_cermaterial", 40301L).invokeOperation("save");
        assertEquals(1, Store.get().query("bos_bill_file_mapping", null, null).size());
    }

    @Test
    @DisplayName("PLAN-9 clearing the file type offers both submit types")
    void plan9ClearFileType() {
        HostView view = host.open("caqm_cermaterial", 40302L);
        // A null file type removes the limit, and both submit type items are offered again.
        host.setValue(view, "filetype", null, -1);
        assertEquals("[1:线上提交, 2:线下提交]", ((Control) view.getControl("submittype")).getShown().get("items"));
    }

    @Test
    @DisplayName("PLAN-10 the attachment link of a material row downloads each file with a url")
    void plan10() {
        HostListView list = (HostListView) host.openList("caqm_cermaterial");
        // Clicking row 2's attachment name downloads each of its files that has a URL; b.pdf is
        // not among them.
        host.hyperlink(list, "materialattach_name", 2);
        assertEquals(Arrays.asList("a.pdf", "c.pdf", "d.pdf"),
            list.getDownloads().stream().map(d -> d.replaceAll(".*/caqm/(\\w+\\.pdf)&fId=caqm_cermaterial&appId=caqm$", "$1")).collect(Collectors.toList()));
    }

    @Test
    @DisplayName("BATCH-1 batch start: 2 of 8 fail, the confirm page lists them and the rest is started; all valid runs directly")
    void batch1() {
        HostView list = planList(40701L, 40702L, 40703L, 40704L, 40705L, 40706L, 40707L, 40709L);
        // With some selected plans failing the start check, the operation opens a confirm page
        // instead of running.
        list.invokeOperation("start_do");
        HostView page = host.current();
        assertEquals("tdcs_batchconfirm", page.getFormId());
        assertEquals("启动计划", page.getFormShowParameter().getCaption());
        // Counts: 8 selected, 6 that can be started and 2 that are skipped.
        assertEquals(Arrays.asList("共有8条数据，其中：", "6", "条数据符合条件，可操作启动", "2", "条数据不符合条件，将为你跳过", "确认继续？"),
            Arrays.asList(text(page, "lbl_allnum"), text(page, "lbl_fitnum"), text(page, "lbl_fit"), text(page, "lbl_nofitnum"), text(page, "lbl_nofit"),
                text(page, "lbl_final")));
        assertEquals("认证计划启动确认", page.getFormShowParameter().getCustomParam("excelname"));
        // The export sheet holds one record per plan with its result and reason; 40701 is already
        // started and marked as not started.
        String sheet = page.getFormShowParameter().getCustomParam("exportdata");
        assertTrue(sheet.contains("{\"excelreason\":\"启动校验： 只可启动状态为“待启动”的认证计划。\",\"isdosuccess\":\"否\",\"number\":\"PLAN-40701\""), sheet);
        assertTrue(((String) page.getFormShowParameter().getCustomParam("headdata")).contains("\"name\":\"是否成功启动\""));
        // Plan 40712 is deleted before confirming, so the refreshed list reads the store without
        // it.
        Store.get().delete("caqm_cerplan", List.of(40712L));
        // Confirming narrows the list selection to the six valid plans and starts them.
        page.invokeOperation("donothing");
        assertEquals(Arrays.asList(40702L, 40703L, 40704L, 40705L, 40706L, 40707L),
            Arrays.asList(((HostListView) list).getSelectedRows().getPrimaryKeyValues()));
        // 12 seeded plans minus the deleted 40712 gives 11 rows after the refresh.
        assertEquals(11, ((HostListView) list).getRows().size(), "the list was refreshed");
        HostView valid = planList(40702L, 40703L, 40704L);
        valid.invokeOperation("start_do");
        // With every selected plan valid, the operation runs at once and the list stays current.
        assertEquals(valid, host.current(), "all valid: no dialog");
    }

    @Test
    @DisplayName("BATCH-2 batch terminate: all-valid question, partial confirm page captioned 终止计划, then ter_do on the rest")
    void batch2() {
        HostView list = planList(40701L, 40710L, 40711L);
        // All three selected plans are started, so terminate asks only a yes/no question.
        list.invokeOperation("ter_do");
        HostView question = host.current();
        assertEquals("tdcs_allrightconfirm", question.getFormId());
        assertEquals("操作确认", question.getFormShowParameter().getCaption());
        assertEquals("将要终止选中的3条认证计划，请确认是否继续？", text(question, "lbl_reason"));
        // Answering the question returns to the list.
        question.invokeOperation("donothing");
        assertEquals(list, host.current());
        // 40702 is not started, so this selection is only partly valid and opens the confirm page.
        host.select(list, 40701L, 40710L, 40711L, 40712L, 40702L);
        list.invokeOperation("ter_do");
        HostView page = host.current();
        assertEquals("终止计划", page.getFormShowParameter().getCaption());
        // Of the 5 selected plans, 4 can be terminated and 1 is skipped.
        assertEquals(Arrays.asList("4", "条数据符合条件，可操作终止", "1"), Arrays.asList(text(page, "lbl_fitnum"), text(page, "lbl_fit"), text(page, "lbl_nofitnum")));
        assertEquals("认证计划终止确认", page.getFormShowParameter().getCustomParam("excelname"));
        page.invokeOperation("donothing");
        // Confirming keeps the four started plans selected and runs terminate on them.
        assertEquals(Arrays.asList(40701L, 40710L, 40711L, 40712L), Arrays.asList(((HostListView) list).getSelectedRows().getPrimaryKeyValues()));
    }

    @Test
    @DisplayName("BATCH-2 terminating only plans that are not started names the one state that can be terminated")
    void batch2AllInvalid() {
        HostView list = planList(40702L, 40703L);
        list.invokeOperation("ter_do");
        // When no selected plan is valid, no confirm page opens; the list shows one error.
        assertEquals(List.of("error: 只可终止状态为“已启动”的认证计划。"), list.getNotifications());
    }

    @Test
    @DisplayName("BATCH-1 closing the confirm page without confirming runs nothing")
    void batch1Cancelled() {
        HostView list = planList(40701L, 40702L);
        list.invokeOperation("start_do");
        // Closing the confirm page without confirming returns to the list.
        host.current().close();
        assertEquals(list, host.current());
        // Both selected plans stay selected, since nothing ran.
        assertEquals(2, ((HostListView) list).getSelectedRows().size());
    }
}
