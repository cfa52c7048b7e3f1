/*
 * Tests the certification workbench: its toolbar, the per-entity permission cache it builds for
 * the current user, the plan, to-do and process boards embedded in it, the quick-launch menu and
 * the filtered lists those boards open. Every test reloads bench.json into a cleared store and
 * runs as user 150001, whose seeded permission grants decide which orgs, plans and counts the
 * boards see. Boards are found among the workbench's child views by form id. The list or form a
 * click opens is read back as the host's current view, so assertions about it must follow that
 * click before anything else is opened.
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
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

/** Jobs BENCH-1..6: the workbench, its boards, the quick launch and the lists opened from it. */
class BenchJobsTest {

    /**
     * A fresh host per test method, so the current view read by lastOpened only reflects clicks
     * made in that test.
     */
    private final FormHost host = new FormHost();

    @BeforeEach
    void seed() {
        Store.get().clear();
        Store.get().loadResource("bench.json");
        // User 150001 holds the seeded grants; bench2NoPermission switches to 150002, which has
        // none.
        RequestContext.get().setCurrUserId(150001L);
    }

    /**
     * Picks the first child whose form id matches; orElseThrow fails the test with
     * NoSuchElementException if the workbench did not embed that board.
     */
    private static HostView card(HostView workbench, String formId) {
        return workbench.getChildren().stream().filter(c -> formId.equals(c.getFormId())).findFirst().orElseThrow();
    }

    private static String text(HostView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /**
     * Maps each filter column's field name to its default values; Collectors.toMap throws
     * IllegalStateException if two columns share a field name, and a null default list would throw
     * NullPointerException.
     */
    private static Map<String, List<Object>> defaults(HostView list) {
        return ((HostListView) list).getFilterColumns().stream().collect(Collectors.toMap(f -> f.getFieldName(), f -> f.getDefaultValues()));
    }

    /**
     * The view most recently opened in the host, that is the list or form produced by the last
     * click or hyperlink.
     */
    private HostView lastOpened() {
        return host.current();
    }

    @Test
    @DisplayName("BENCH-1 the workbench hides three toolbar items and caches the user's permission data per entity; refresh rewrites it")
    void bench1() {
        HostView wb = host.open("caqm_workbench", null);
        // Reset, save-as and set-default are hidden while layout adjustment, switching and refresh
        // stay visible.
        assertFalse(wb.isVisible("reset") || wb.isVisible("saveas") || wb.isVisible("setdefault"));
        assertTrue(wb.isVisible("adjustlayout") && wb.isVisible("switch") && wb.isVisible("refresh"));
        // Six cache entries, one per entity the workbench resolves permissions for, each keyed by
        // entity number.
        assertEquals(6, wb.getPageCache().getAll().size());
        // Each entry is a Base64-serialized PermInfoBo; the plan entry's org set comes from the
        // user's grant on org 150010.
        PermInfoBo plan = SerializationUtils.deSerializeFromBase64(wb.getPageCache().get("caqm_cerplan"));
        assertEquals(java.util.Set.of(150010L), plan.getBosOrgIds());
        // Moving grant 150011 to org 150020 and deleting grant 150016 before refresh proves that
        // refresh recomputes entries from the store rather than reusing the old cache.
        DynamicObject grant = Store.get().load("perm_grant", 150011L);
        grant.getDynamicObject("org").set("id", 150020L);
        Store.get().save(grant);
        Store.get().delete("perm_grant", List.of(150016L));
        host.itemClick(wb, "floatmenu", "refresh");
        plan = SerializationUtils.deSerializeFromBase64(wb.getPageCache().get("caqm_cerplan"));
        assertEquals(java.util.Set.of(150020L), plan.getBosOrgIds());
        // Refresh only overwrites the keys it recomputes: the appeal-arrange entry, backed by the
        // deleted grant 150016 as bench3MissingPermission shows, keeps its old value.
        assertTrue(wb.getPageCache().getAll().containsKey("caqm_appealarrange"), "stale keys stay");
    }

    @Test
    @DisplayName("BENCH-2 the plan board counts plans and applications and opens the matching lists")
    void bench2() {
        HostView board = card(host.open("caqm_workbench", null), "caqm_cerplanboard");
        // Both header labels read 2 for the seeded plans in process and applications being
        // certified.
        assertEquals("2", text(board, "processinglabel"));
        assertEquals("2", text(board, "ceringlabel"));
        // Each plan row adds applynum, processing and finished in that order: the first plan has 5
        // applications, 2 processing and 3 finished, the second none.
        assertEquals(List.of(5, 2, 3, 0, 0, 0), board.getModel().getEntryEntity("entryentity").stream()
            .flatMap(r -> java.util.stream.Stream.of(r.getInt("applynum"), r.getInt("processing"), r.getInt("finished"))).collect(Collectors.toList()));
        // The finished link on row 0 opens the application list filtered to statuses "2" and "3"
        // and to that row's plan 150101.
        host.hyperlink(board, "finished", 0);
        assertEquals(List.of("2", "3"), lastOpened().getFormShowParameter().getCustomParams().get("cerstatus"));
        assertEquals(List.of(150101L), lastOpened().getFormShowParameter().getCustomParams().get("cerplan"));
        // The processing label opens the plan list itself rather than the application list.
        host.click(board, "processinglabel");
        assertEquals("caqm_cerplan", ((HostListView) lastOpened()).getBillFormId());
    }

    @Test
    @DisplayName("BENCH-2 without permission data the board shows no plans")
    void bench2NoPermission() {
        // User 150002 has no grants, so the processing label reads 0 and no plan row is built.
        RequestContext.get().setCurrUserId(150002L);
        HostView board = card(host.open("caqm_workbench", null), "caqm_cerplanboard");
        assertEquals("0", text(board, "processinglabel"));
        assertEquals(0, board.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    @DisplayName("BENCH-3 the to-do board counts pending bills; the appeal label opens unaccepted appeals")
    void bench3() {
        HostView board = card(host.open("caqm_workbench", null), "caqm_todolistboard");
        // Labels read in order: qualification exams 4, arrangements 1, appeal handling 1, appeal
        // arrangement 1.
        assertEquals(List.of("4", "1", "1", "1"), List.of(text(board, "qualexamlabel"), text(board, "arrangeexamlabel"),
            text(board, "appealdeallabel"), text(board, "appealarrangelabel")));
        // The appeal-handling label opens the appeal-deal list filtered to status "0", the not yet
        // accepted appeals.
        host.click(board, "appealdeallabel");
        assertEquals("caqm_appealdealbill", ((HostListView) lastOpened()).getBillFormId());
        assertEquals(List.of("0"), lastOpened().getFormShowParameter().getCustomParams().get("cerstatus"));
    }

    @Test
    @DisplayName("BENCH-3 an entity missing from the permission cache leaves its label as it was")
    void bench3MissingPermission() {
        // Without grant 150016 the appeal-arrange entity has no cache entry, so its label keeps
        // its unset text (null) while the other labels still count.
        Store.get().delete("perm_grant", List.of(150016L));
        HostView board = card(host.open("caqm_workbench", null), "caqm_todolistboard");
        assertNull(text(board, "appealarrangelabel"));
        assertEquals("4", text(board, "qualexamlabel"));
    }

    @Test
    @DisplayName("BENCH-4 the process board counts stages and overdue bills, opens lists and switches tabs")
    void bench4() {
        HostView board = card(host.open("caqm_workbench", null), "caqm_processdataboard");
        // Twelve labels read as processing then overdue for each of the six stage prefixes, so
        // qual has 5 processing and 2 overdue, and appdeal 1 and 0.
        assertEquals(List.of("5", "2", "1", "0", "2", "0", "0", "0", "1", "0", "1", "0"),
            List.of("qual", "arr", "exam", "reso", "appdeal", "apparr").stream()
                .flatMap(s -> java.util.stream.Stream.of(text(board, s + "processinglabel"), text(board, s + "overduelabel")))
                .collect(Collectors.toList()));
        // The overdue label passes activity status "1" with isoverdue "1" to the list it opens.
        host.click(board, "qualoverduelabel");
        assertEquals(Map.of("actvstatus", "1", "isoverdue", "1"), Map.of("actvstatus", lastOpened().getFormShowParameter().getCustomParams()
            .get("actvstatus"), "isoverdue", lastOpened().getFormShowParameter().getCustomParams().get("isoverdue")));
        // A stage button switches the tab and restyles buttons: the chosen one gets the themeColor
        // background, the others the grey font #666666.
        host.click(board, "cerappealbtn");
        assertEquals("cerappealtab", ((Tab) board.getControl("tabap")).getCurrentTab());
        assertEquals("themeColor", board.getMetadata().get("cerappealbtn").get("bc"));
        assertEquals("#666666", board.getMetadata().get("qualcerbtn").get("fc"));
    }

    @Test
    @DisplayName("BENCH-5 the quick launch opens a new plan with the right, refuses without it, leaves other menus alone")
    void bench5() {
        HostView launch = card(host.open("caqm_workbench", null), "caqm_quicklaunch");
        // iconap0 opens a new plan in add status.
        host.click(launch, "iconap0");
        FormShowParameter shown = launch.getShownForms().get(0);
        assertEquals("caqm_cerplan", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        // iconap2 belongs to another menu: the shown-form count staying at one and the empty
        // notifications show the click is left alone.
        host.click(launch, "iconap2");
        assertEquals(1, launch.getShownForms().size());
        assertTrue(launch.getNotifications().isEmpty());
        // iconap1 needs the application edit right, which 150001 lacks, so a message is shown and
        // no second form opens.
        host.click(launch, "iconap1");
        assertEquals(List.of("message: 无认证申请的修改权限，请联系管理员。"), launch.getNotifications());
        assertEquals(1, launch.getShownForms().size());
    }

    @Test
    @DisplayName("BENCH-6 PLAN-8 lists opened from the workbench get their default filters and the user's org scope")
    void bench6() {
        // The applying list opened from ceringlabel gets the plan ids as text, isplan "1", status
        // "1" and an empty org-name default.
        host.click(card(host.open("caqm_workbench", null), "caqm_cerplanboard"), "ceringlabel");
        Map<String, List<Object>> apply = defaults(lastOpened());
        assertEquals(List.of("150101", "150102"), apply.get("cerplan.name"));
        assertEquals(List.of("1"), apply.get("isplan"));
        assertEquals(List.of("1"), apply.get("cerstatus"));
        assertEquals(List.of(""), apply.get("org.name"));
        // The isplan flag is also written into the opened list's page cache, where the list can
        // read it again later.
        assertEquals("1", lastOpened().getPageCache().get("isplan"));
        // The plan list opened from processinglabel shows only plans of org 150010 and defaults
        // its org, use-org and status filters.
        host.click(card(host.open("caqm_workbench", null), "caqm_cerplanboard"), "processinglabel");
        HostView plans = lastOpened();
        assertEquals(List.of(150101L, 150102L), ((HostListView) plans).getRows().stream().map(DynamicObject::getPkValue).toList(),
            "only the plans of the user's permitted org");
        assertEquals(List.of(150010L), defaults(plans).get("org.name"), "the org default the board passes");
        assertEquals(List.of(150010L), defaults(plans).get("useorg.id"));
        assertEquals(List.of("1"), defaults(plans).get("scdustatus"));
    }

    @Test
    @DisplayName("BENCH-6 a list not opened from the workbench keeps its defaults")
    void bench6NotFromWorkbench() {
        // Opened directly with the same entity and default org rather than from a board, the list
        // keeps every filter default empty.
        HostView plans = host.open("caqm_cerplan.list", null, Map.of("entityNum", "caqm_cerplan", "defaultBosOrg", 150010L));
        assertTrue(defaults(plans).values().stream().allMatch(List::isEmpty));
    }
}
