/*
 * Drives the qualification forms through a FormHost and checks what they show, notify and store.
 * Before each test the shared Store is cleared and reseeded from qualification.json; some tests
 * also load apply.json or edit rows directly. The private helpers open forms with a status and
 * custom parameters, and build a standard step by step: base fields, then job scheme, then moved
 * class, then grade tab with a rank scheme and a rank range. Tests then read back tree renderings,
 * shown control properties, page cache keys, entry rows, child cards and notifications.
 */
package caqm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.tdc.caqm.common.bo.CapacityGroupBo;
import kd.tdc.caqm.common.bo.CapacityItemBo;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.bo.qualistandard.QuaStdRankEntryConfig;

/** Jobs QUAL-1..20: qualification standards, their rank pages, pickers, rank schemes and the check form. */
class QualJobsTest {

    /**
     * Every helper opens its views through this host. JUnit Jupiter creates a new instance per
     * test method by default, so each test also gets a new host.
     */
    private final FormHost host = new FormHost();

    @BeforeEach
    void seed() {
        // Store is reached statically, so its rows outlive a test instance. Clearing it first
        // keeps writes made by earlier tests out of the seed, such as the disabled standards of
        // qual16NoneEnabled or row 50799 from qual19NoScheme.
        Store.get().clear();
        Store.get().loadResource("qualification.json");
    }

    /**
     * Opens the standard bill. The params are flat key/value pairs: an even index holds a String
     * key and the next index holds its value. An odd count fails at params[i + 1], and a
     * non-String key fails the cast.
     */
    private HostView standard(Long pk, OperationStatus status, Object... params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("caqm_qualistandard");
        p.setPkId(pk);
        p.setStatus(status);
        // VIEW wins whatever the pk is; otherwise a null pk means ADDNEW and any pk means EDIT.
        // For example, standard(50700L, EDIT) gives EDIT and standard(null, ADDNEW) gives ADDNEW.
        p.setBillStatus(status == OperationStatus.VIEW ? BillOperationStatus.VIEW
            : pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        // A null parent opens the bill as a top-level view, with no list or form behind it.
        return host.open(p, null);
    }

    /** A new standard with base info and the job scheme filled in. */
    private HostView newStandard() {
        // useorgId 50001 matches the createorg set below. The same call with 50002 is what
        // qual1OtherOrg and qual9OtherOrg use to get the other-organisation refusal.
        HostView v = standard(null, OperationStatus.ADDNEW, "useorgId", "50001");
        // Row index -1 addresses a header field; a value of 0 or more addresses that row of an
        // entry.
        host.setValue(v, "createorg", 50001L, -1);
        host.setValue(v, "designorg", 50001L, -1);
        host.setValue(v, "number", "QS-009", -1);
        host.setValue(v, "name", "测试标准", -1);
        host.setValue(v, "ctrlstrategy", "5", -1);
        // The job scheme goes last. Setting it builds the left job tree, which qual3 expects to
        // start at the root node with id 50100.
        host.setValue(v, "jobscm", 50100L, -1);
        return v;
    }

    /** newStandard with class Java高级 moved right, on the grade tab with scheme 专业等级 and ranks P2..P4. */
    private HostView rankedStandard() {
        HostView v = newStandard();
        // Tree node keys take the form scheme id, colon, node kind and id, as in
        // 50100:jobclass50131.
        host.checkNodes(v, "jobscmtree", "50100:jobclass50131");
        host.click(v, "btn_addjobscm");
        // The first Down moves from the base tab to the range tab; the second reaches the grade
        // tab, which the rank fields below belong to (see qual2).
        host.click(v, "downbuttonap");
        host.click(v, "downbuttonap");
        host.setValue(v, "rankscheme", 50500L, -1);
        host.setValue(v, "lowestrankcombo", 50502L, -1);
        // With lowest 50502 and highest 50504, qual6 expects the range P2-P4 and three rank pages:
        // 50502, 50503 and 50504.
        host.setValue(v, "highstrankcombo", 50504L, -1);
        return v;
    }

    /**
     * Renders the nodes through toString. Each node appears as text(id) followed by its children
     * in brackets, so tests match substrings such as Java高级(50100:jobclass50131).
     */
    private static String nodes(HostView v, String tree) {
        return ((TreeView) v.getControl(tree)).getNodes().toString();
    }

    /**
     * Reads what the host recorded as shown for a property of a control, such as currentTab of a
     * tab control or text of a label.
     */
    private static Object shown(HostView v, String key, String what) {
        return ((Control) v.getControl(key)).getShown().get(what);
    }

    /**
     * Maps each row of the entry to the id of its base data field, in row order. A row whose field
     * is empty would throw here, because getDynamicObject returns null.
     */
    private static List<Long> ids(HostView v, String entry, String field) {
        return v.getModel().getEntryEntity(entry).stream().map(r -> r.getDynamicObject(field).getLong("id"))
            .collect(Collectors.toList());
    }

    @Test
    @DisplayName("QUAL-1 the layout follows the mode: new shows Down only, view of a versioned number shows history")
    void qual1() {
        HostView fresh = standard(null, OperationStatus.ADDNEW);
        assertFalse(fresh.isVisible("savebuttonap"));
        assertFalse(fresh.isVisible("upbuttonap"));
        assertTrue(fresh.isVisible("downbuttonap"));
        // With no job scheme chosen, the left tree is only the root, and its id in the brackets is
        // empty.
        assertEquals("[全部()]", nodes(fresh, "jobscmtree"));
        // Opens the saved standard 50700 read-only, with no parent and no custom parameters.
        HostView view = host.open("caqm_qualistandard", 50700L, OperationStatus.VIEW, null, Map.of());
        assertTrue(view.isVisible("hisinfobuttonap"), "two records carry QS-001");
        assertTrue(nodes(view, "jobscmtree").contains("Java高级(50100:jobclass50131)"));
        // The left tree shows the whole scheme, while the right tree lists only the range stored
        // on the record.
        assertFalse(nodes(view, "jobviewtree").contains("jobclass50131"), "the right tree keeps the saved range only");
        assertFalse(view.isVisible("emptystoragetext"));
        assertEquals("研发能力库", view.getModel().getValue("storagename", 0));
        // The page cache holds the selected root groups once a saved standard opens.
        assertNotNull(view.getPageCache().get("selectedRootGroupIds"));
    }

    @Test
    @DisplayName("QUAL-1 the history insert page refuses a standard of another organisation")
    void qual1OtherOrg() {
        // The refusal comes while the history insert page opens, before any button is clicked,
        // because the page is opened for organisation 50002.
        HostView v = standard(50700L, OperationStatus.EDIT, "his_action", "open_insert_data_page", "useorgId", "50002");
        assertTrue(v.getNotifications().contains("tip: 不能变更非本组织创建的数据。"));
    }

    @Test
    @DisplayName("QUAL-2 Down checks the base tab and moves on; Up goes back without checks")
    void qual2() {
        HostView v = newStandard();
        // The first Down stops because no job has been moved to the right tree yet, so the tab
        // stays put.
        host.click(v, "downbuttonap");
        assertTrue(v.getNotifications().contains("error: “适用范围”的“已选列表”不可为空。"));
        host.checkNodes(v, "jobscmtree", "50100:jobclass50131");
        host.click(v, "btn_addjobscm");
        host.click(v, "downbuttonap");
        // Once a class has been moved, the same Down passes its checks and switches to the range
        // tab.
        assertEquals("rangeapplicationtab", shown(v, "tabap", "currentTab"));
        assertTrue(v.isVisible("upbuttonap"));
        host.click(v, "downbuttonap");
        assertEquals("gradetab", shown(v, "tabap", "currentTab"));
        // The save button shows only on the grade tab for a new standard; on the base tab of a new
        // bill it is hidden (qual1).
        assertTrue(v.isVisible("savebuttonap"), "a new standard can be saved");
        host.click(v, "upbuttonap");
        host.click(v, "upbuttonap");
        assertEquals("basemsgtab", shown(v, "tabap", "currentTab"));
        // Two Ups return to the base tab without checks, and the chosen scheme stays cached as the
        // string 50100.
        assertEquals("50100", v.getPageCache().get("lastJobScmId"));
    }

    @Test
    @DisplayName("QUAL-2 Down names the empty required fields, then a duplicate number of the organisation")
    void qual2Errors() {
        // The name is left empty on purpose, and the number QS-001 already exists for organisation
        // 50001 in the seed.
        HostView v = standard(null, OperationStatus.ADDNEW);
        host.setValue(v, "createorg", 50001L, -1);
        host.setValue(v, "number", "QS-001", -1);
        host.setValue(v, "ctrlstrategy", "5", -1);
        host.click(v, "downbuttonap");
        // The empty required field is reported first; the duplicate number can only surface after
        // the name is filled.
        assertTrue(v.getNotifications().contains("tip: 请按要求填写“名称”。"));
        host.setValue(v, "name", "重复", -1);
        host.click(v, "downbuttonap");
        assertTrue(v.getNotifications().contains("tip: “编码”和“创建组织” 的组合值与其他表单重复，请至少修改一项。"));
        // Both failures leave the view on the base tab.
        assertEquals("basemsgtab", shown(v, "tabap", "currentTab"));
    }

    @Test
    @DisplayName("QUAL-3 the job scheme builds the left tree; checked nodes move right and fill the job entries")
    void qual3() {
        HostView v = newStandard();
        // The root carries the scheme id 50100, and the sequences hang below it with keys such as
        // 50100:jobseq50110.
        assertTrue(nodes(v, "jobscmtree").startsWith("[全部(50100)[研发序列(50100:jobseq50110)"));
        host.checkNodes(v, "jobscmtree", "50100:jobclass50131");
        host.click(v, "btn_addjobscm");
        assertTrue(nodes(v, "jobviewtree").contains("Java高级(50100:jobclass50131)"));
        // Moving a class also fills the sequence 50110 and the family 50120 above it. The class
        // entry lists 50130 next to the checked 50131.
        assertEquals(List.of(50110L), ids(v, "qualijobseqentity", "jobseq"));
        assertEquals(List.of(50120L), ids(v, "qualijobfamilyentity", "jobfamily"));
        assertEquals(List.of(50130L, 50131L), ids(v, "qualijobclassentity", "jobclass"));
        // After a move, the items of the capability storage are cached for the rank pages.
        assertNotNull(v.getPageCache().get("capItemsInCapStorage"));
        host.checkNodes(v, "jobviewtree", "50100:jobclass50131");
        // Removing 50131 from the right tree drops only its class row; 50130 stays.
        host.click(v, "btn_removejobscm");
        assertEquals(List.of(50130L), ids(v, "qualijobclassentity", "jobclass"));
        assertFalse(nodes(v, "jobviewtree").contains("jobclass50131"));
    }

    @Test
    @DisplayName("QUAL-3 moving with nothing checked only tips")
    void qual3NothingChecked() {
        HostView v = newStandard();
        // Nothing is checked, so the move only tips and leaves the right tree as an empty root.
        host.click(v, "btn_addjobscm");
        assertTrue(v.getNotifications().contains("tip: 请先勾选数据，再进行操作。"));
        assertEquals("[全部()]", nodes(v, "jobviewtree"));
    }

    @Test
    @DisplayName("QUAL-4 searching a tree keeps the matches and their ancestors; empty text restores it")
    void qual4() {
        HostView v = newStandard();
        // Search results keep each match and its ancestors; here Java高级 keeps its sequence node.
        host.search(v, "jobsearchap", "Java高");
        String found = nodes(v, "jobscmtree");
        assertTrue(found.contains("Java高级") && found.contains("研发序列"));
        host.search(v, "jobsearchap", "xyz");
        assertTrue(v.getNotifications().contains("tip: 未找到符合条件的数据。"));
        // With no match, the tree is reduced to a root with null text and an empty id.
        assertEquals("[null()]", nodes(v, "jobscmtree"));
        // Empty search text brings back the full tree, including the sibling Java开发 that the first
        // search dropped.
        host.search(v, "jobsearchap", "");
        assertTrue(nodes(v, "jobscmtree").contains("Java开发"));
    }

    @Test
    @DisplayName("QUAL-5 switching the rank scheme asks first; yes clears the rank settings, no restores the scheme")
    void qual5() {
        HostView v = rankedStandard();
        // The new scheme 50510 is not applied at once: the host waits on the confirm until answer
        // is called.
        host.setValue(v, "rankscheme", 50510L, -1);
        assertEquals("切换任职资格等级后，已填的等级信息将被清除。确认切换？", v.getConfirm()[0]);
        host.answer(v, false);
        // Answering no restores the previous scheme. Its row reads id 50506 for the 50500 set in
        // rankedStandard, just as 50510 reads 50516 below.
        assertEquals(50506L, ((DynamicObject) v.getModel().getValue("rankscheme")).getLong("id"));
        host.setValue(v, "rankscheme", 50510L, -1);
        host.answer(v, true);
        assertEquals(50516L, ((DynamicObject) v.getModel().getValue("rankscheme")).getLong("id"));
        assertNull(v.getModel().getValue("lowestrankcombo"));
        assertNull(v.getModel().getValue("highstrankcombo"));
        // Confirming clears both rank combos and resets the change flag in the page cache to the
        // string 0.
        assertEquals("0", v.getPageCache().get("rankSchemeChanged"));
    }

    @Test
    @DisplayName("QUAL-6 the rank range builds one config tab per rank and the dimension cards")
    void qual6() {
        HostView v = rankedStandard();
        // The range text joins the names of the lowest and the highest rank with a dash, giving
        // P2-P4.
        assertEquals("P2-P4", v.getModel().getValue("rankrange"));
        // One child rank page opens per rank in the range, in rank order. Each target key is
        // tabpageap followed by the rank id.
        assertEquals(List.of("tabpageap50502", "tabpageap50503", "tabpageap50504"), v.getChildren().stream()
            .map(c -> c.getFormShowParameter().getOpenStyle().getTargetKey()).collect(Collectors.toList()));
        // The first rank page of the range is the current tab.
        assertEquals("tabpageap50502", shown(v, "quaranktab", "currentTab"));
        // The dimension entry holds the two first-level groups 50200 and 50202; row 1 is 50202.
        assertEquals(List.of(50200L, 50202L), ids(v, "levelonegroupentryentity", "levelonegroup"));
        assertTrue(v.isVisible("quaranktab"));
        assertFalse(v.isVisible("emptytipsflex"));
        // card finds a child view by target key, and the caption of the middle page is the rank
        // name P3.
        assertEquals("P3", host.card(v, "tabpageap50503").getFormShowParameter().getCaption());
    }

    @Test
    @DisplayName("QUAL-6 the highest rank picker offers only ranks at or above the lowest")
    void qual6Picker() {
        HostView v = rankedStandard();
        // 50501 lies below the lowest rank 50502, so the picker does not offer it and the range
        // stays P2-P4.
        host.setValue(v, "highstrankcombo", 50501L, -1);
        assertTrue(v.getNotifications().contains("error: F7 highstrankcombo: 50501 is not among the choices"));
        assertEquals("P2-P4", v.getModel().getValue("rankrange"));
    }

    @Test
    @DisplayName("QUAL-7 unticking a dimension hides its container in every rank page")
    void qual7() {
        HostView v = rankedStandard();
        // Row 1 is group 50202. Each rank page names its container levelonegroup- followed by the
        // group id.
        host.setValue(v, "levelonegroupischeck", false, 1);
        for (String page : List.of("tabpageap50502", "tabpageap50503", "tabpageap50504")) {
            assertFalse(host.card(v, page).isVisible("levelonegroup-50202"));
            assertTrue(host.card(v, page).isVisible("levelonegroup-50200"));
        }
        host.setValue(v, "levelonegroupischeck", true, 1);
        assertTrue(host.card(v, "tabpageap50503").isVisible("levelonegroup-50202"));
    }

    @Test
    @DisplayName("QUAL-8 save rebuilds the requirement rows from the rank pages")
    void qual8() {
        HostView v = rankedStandard();
        // Unticking 50202 leaves only 50200 to fill, so each rank page contributes one requirement
        // row.
        host.setValue(v, "levelonegroupischeck", false, 1);
        for (String page : List.of("tabpageap50502", "tabpageap50503", "tabpageap50504")) {
            HostView config = host.card(v, page);
            host.setValue(config, "islimitexdate", "1", -1);
            host.setValue(config, "assessform", 50600L, -1);
            // Nested cards are addressed by path: the rank page key, a slash, then the container
            // key.
            HostView group = host.card(v, page + "/levelonegroup-50200");
            host.setValue(group, "capacityitemf7", new Object[] {50301L}, -1);
            // Level 50312 belongs to item 50301, which the line above inserted as row 0.
            host.setValue(group, "capaitementry", 50312L, 0);
        }
        host.click(v, "savebuttonap");
        // Three rows, one per rank page. The notifications are passed as the failure message so a
        // rejected save shows why.
        assertEquals(3, v.getModel().getEntryRowCount("qualirequireentity"), v.getNotifications().toString());
        // The inherited path of the first row is the plain group id.
        assertEquals("50200", v.getModel().getValue("groupinheritpath", 0));
        assertEquals(50312L, v.getModel().getValue("itemgradeid", 2));
        DynamicObject saved = Store.get().load("caqm_qualistandard", v.getModel().getDataEntity().getPkValue());
        assertEquals(3, saved.getDynamicObjectCollection("qualicaprankentry").size());
        // Saving drops the per-rank config kept in the page cache; the key is rankConfigCache-
        // followed by the rank id.
        assertNull(v.getPageCache().get("rankConfigCache-50502"));
        // The chosen-group entry still lists 50202 next to 50200, even though 50202 was unticked.
        assertEquals(List.of(50200L, 50202L), v.getModel().getEntryEntity("choosedgroup").stream()
            .map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList()));
    }

    @Test
    @DisplayName("QUAL-8 a rank page row without a capability item does not break the save")
    void qual8RowWithoutItem() {
        HostView v = rankedStandard();
        HostView group = host.card(v, "tabpageap50502/levelonegroup-50200");
        host.setValue(group, "capacityitemf7", new Object[] {50301L}, -1);
        // Clearing the item of row 0 after inserting it leaves a row with no capability item.
        host.setValue(group, "capacityitem", null, 0);
        host.click(v, "savebuttonap");
        // The save reports such a row by its label: the rank name, the group name and the field
        // caption, joined with dashes.
        assertTrue(v.getNotifications().get(v.getNotifications().size() - 1).contains("P2-通用能力-能力素质项"));
    }

    @Test
    @DisplayName("QUAL-8 save stops on no dimension, then on an empty assessment form and a too long validity")
    void qual8Errors() {
        HostView v = rankedStandard();
        // With both rows unticked, no dimension is left.
        host.setValue(v, "levelonegroupischeck", false, 0);
        host.setValue(v, "levelonegroupischeck", false, 1);
        host.click(v, "savebuttonap");
        assertTrue(v.getNotifications().contains("tip: 请按要求填写“评估维度”。"));
        host.setValue(v, "levelonegroupischeck", true, 0);
        HostView p2 = host.card(v, "tabpageap50502");
        // No assessment form is set, and 100 years is too long a validity. One tip names both
        // problems, each prefixed with the rank name P2.
        host.setValue(p2, "islimitexdate", "0", -1);
        host.setValue(p2, "expirydate", 100, -1);
        host.setValue(p2, "expirydateunit", "year", -1);
        host.click(v, "savebuttonap");
        String tip = v.getNotifications().get(v.getNotifications().size() - 1);
        assertTrue(tip.contains("P2-任职资格有效期") && tip.contains("P2-考核形式"), tip);
        // A failed save writes no requirement rows.
        assertEquals(0, v.getModel().getEntryRowCount("qualirequireentity"));
    }

    @Test
    @DisplayName("QUAL-9 a superseded rank scheme stops the save; closing the notice clears the scheme")
    void qual9() {
        // Seeded standard 50703 holds rank scheme 50507, which the save detects as changed.
        HostView v = standard(50703L, OperationStatus.EDIT, "useorgId", "50001");
        host.click(v, "savebuttonap");
        // The notice is the child whose form id is caqm_datachange. orElseThrow fails the test
        // when no notice opened.
        HostView notice = v.getChildren().stream().filter(c -> "caqm_datachange".equals(c.getFormShowParameter().getFormId()))
            .findFirst().orElseThrow();
        assertTrue(((String) notice.getModel().getValue("textfield")).startsWith("检测到“任职资格等级”发生变更"));
        // The change key is written onto the show parameter of the standard itself.
        assertEquals("QualiRankChangedFlag", v.getFormShowParameter().getCustomParam("dataChangedKey"));
        // The stored record still holds 50507, because the save stopped.
        assertEquals(50507L, Store.get().load("caqm_qualistandard", 50703L).getLong("rankscheme.id"), "nothing is saved");
        // Confirming the notice clears the scheme on the standard and empties its requirement
        // rows.
        notice.invokeOperation("iknow");
        assertNull(v.getModel().getValue("rankscheme"));
        assertEquals(0, v.getModel().getEntryRowCount("qualirequireentity"));
    }

    @Test
    @DisplayName("QUAL-9 a superseded assessment form found on the history insert page is cleared from the rank rows")
    void qual9AssessForm() {
        // On the history insert page the assessment form check runs while the page opens, with no
        // save.
        HostView v = standard(50705L, OperationStatus.EDIT, "his_action", "open_insert_data_page", "useorgId", "50001");
        HostView notice = v.getChildren().stream().filter(c -> "caqm_datachange".equals(c.getFormShowParameter().getFormId()))
            .findFirst().orElseThrow();
        assertTrue(((String) notice.getModel().getValue("textfield")).startsWith("检测到“考核形式”发生变更"));
        // The notice's close callback carries this action id, and the standard reacts to it when
        // the notice closes.
        assertEquals("changePropertiesPrefix:100", notice.getFormShowParameter().getCloseCallBack().getActionId());
        notice.invokeOperation("iknow");
        assertEquals(0, v.getModel().getEntryRowCount("qualirequireentity"));
    }

    @Test
    @DisplayName("QUAL-9 a standard of another organisation is not saved")
    void qual9OtherOrg() {
        // The organisation check stops the save before any change detection, so no notice opens.
        HostView v = standard(50700L, OperationStatus.EDIT, "useorgId", "50002");
        host.click(v, "savebuttonap");
        assertTrue(v.getNotifications().contains("tip: 不能变更非本组织创建的数据。"));
        assertTrue(v.getChildren().stream().noneMatch(c -> "caqm_datachange".equals(c.getFormShowParameter().getFormId())));
    }

    /**
     * Opens a plain form with no parent.
     */
    private HostView form(String formId, OperationStatus status, Map<String, Object> params) {
        return form(formId, status, params, null);
    }

    private HostView form(String formId, OperationStatus status, Map<String, Object> params, HostView parent) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setStatus(status);
        // Custom parameters are copied in one by one, so the caller's map is left unchanged.
        p.getCustomParams().putAll(params);
        return host.open(p, parent);
    }

    /** Rank P2's requirement: validity 3 years, form 答辩, dimension 通用能力 (ticked, one item) and 专业能力 (not ticked). */
    private static String rankConfig() {
        // Builds the P2 rank config and serialises it to Base64, the form the rank page reads from
        // its quaStdRankEntryConfig parameter.
        QuaStdRankEntryConfig c = new QuaStdRankEntryConfig();
        c.setQuaRankEntryId(50502L);
        c.setIsLimitExDate("0");
        c.setExpiryDate(3);
        c.setExpiryDateUnit("year");
        c.setAssessForm(50600L);
        CapGroupInfo ticked = new CapGroupInfo();
        ticked.setCapacityGroupId(50200L);
        ticked.setCheck(true);
        // Arguments: item 50300, level 50310, group path 50200-50201, and a text of parent and
        // child group names split by a newline. qual12 shows the child part as the short text.
        ticked.getCapItemInfos().add(new CapItemInfo(50300L, 50310L, "50200-50201", "通用能力\n沟通"));
        // The check flag is never set on this group, and qual10 finds its container hidden.
        CapGroupInfo unticked = new CapGroupInfo();
        unticked.setCapacityGroupId(50202L);
        c.setCapGroupInfos(List.of(ticked, unticked));
        return SerializationUtils.serializeToBase64(c);
    }

    @Test
    @DisplayName("QUAL-10 a rank page shows its settings and one capability page per dimension; viewed elsewhere it is locked")
    void qual10() {
        // The parent is the standard list, not a standard bill. In that case the title and
        // attachments show, unlike in qual10InStandard.
        HostView v = form("caqm_quastdrankconfig", OperationStatus.VIEW, Map.of("quaStdRankEntryConfig", rankConfig(),
            "showquastdranktitle", "1", "rankname", "P2", "quastdname", "Java工程师", "quastdId", 50700L),
            host.openList("caqm_qualistandard"));
        assertEquals("0", v.getModel().getValue("islimitexdate"));
        assertEquals(3, v.getModel().getValue("expirydate"));
        assertEquals("P2", v.getModel().getValue("rankname"));
        assertEquals(50600L, ((DynamicObject) v.getModel().getValue("assessform")).getLong("id"));
        assertEquals("caqm_conditionrule", shown(v, "filtergridap", "entityNumber"));
        assertTrue(v.isVisible("levelonegroup-50200"));
        assertFalse(v.isVisible("levelonegroup-50202"));
        // Two children: a capability page for each dimension, including the hidden unticked one.
        assertEquals(2, v.getChildren().size());
        assertTrue(v.isVisible("attachmentflex"));
        // View status passes down to the capability pages.
        assertEquals(OperationStatus.VIEW, host.card(v, "levelonegroup-50200").getFormShowParameter().getStatus());
        assertFalse(v.isEnabled("assessform"));
        // No description and no condition, so the empty variant shows.
        assertTrue(!v.isVisible("qualitycontent") && v.isVisible("qualitynocontent"), "no description, no condition");
        // The attachment comes from the seeded data of quastdId 50700.
        assertEquals("标准说明.pdf", ((AttachmentPanel) v.getControl("attachmentpanelap")).getAttachmentData().get(0).get("name"));
    }

    @Test
    @DisplayName("QUAL-10 opened from the standard the rank page hides the title and the attachments; a saved validity period is an integer")
    void qual10InStandard() {
        // Opened as a card of a standard, the rank page hides its title and attachment blocks.
        HostView p2 = host.card(rankedStandard(), "tabpageap50502");
        assertFalse(p2.isVisible("quastdranktitleflex"));
        assertFalse(p2.isVisible("attachmentflex"));
        // The rank page takes the creating organisation of its standard, 50001.
        assertEquals(50001L, ((DynamicObject) p2.getModel().getValue("createorg")).getLong("id"));
        HostView saved = standard(50700L, OperationStatus.EDIT, "useorgId", "50001");
        // Two Downs reach the grade tab, where the rank pages of the saved standard open.
        host.click(saved, "downbuttonap");
        host.click(saved, "downbuttonap");
        // The stored period 3 comes back as the integer 3, so assertEquals against an int passes.
        assertEquals(3, host.card(saved, "tabpageap50502").getModel().getValue("expirydate"), "the saved validity period, an integer");
        host.click(saved, "savebuttonap");
        // Saving writes the same integer back to row 0 of the requirements.
        assertEquals(3, Store.get().load("caqm_qualistandard", 50700L).getDynamicObjectCollection("qualirequireentity").get(0).get("expirydate"));
    }

    @Test
    @DisplayName("QUAL-11 the preview tip gets the assessment form; a picked form becomes its current version")
    void qual11() {
        HostView p2 = host.card(rankedStandard(), "tabpageap50502");
        // 50600 is a current version and is kept as picked.
        host.setValue(p2, "assessform", 50600L, -1);
        assertEquals(50600L, ((DynamicObject) p2.getModel().getValue("assessform")).getLong("id"), "a current version is kept");
        // 50601 is replaced by 50602, the current version of that form.
        host.setValue(p2, "assessform", 50601L, -1);
        assertEquals(50602L, ((DynamicObject) p2.getModel().getValue("assessform")).getLong("id"));
        // The guard flag that stops the replacement from firing the change handler again is reset
        // to 0 afterwards.
        assertEquals("0", p2.getPageCache().get("avoidAssessFormPropertyChange"));
        // The tip opens as the last shown form. It carries the control key and the assessment form
        // id as a string.
        host.showTips(p2, "vectorap1");
        FormShowParameter tip = p2.getShownForms().get(p2.getShownForms().size() - 1);
        assertEquals("vectorap1", tip.getCustomParam("ctlKey"));
        assertEquals(Map.of("assessFormId", "50602"), tip.getCustomParam("params"));
        // Clearing the form is accepted and leaves the field null.
        host.setValue(p2, "assessform", null, -1);
        assertNull(p2.getModel().getValue("assessform"));
    }

    @Test
    @DisplayName("QUAL-12 a dimension page lists its items with the short group path; a click expands and folds it")
    void qual12() {
        // The group id is passed as a string, and the items as Base64 of a serialised list.
        HostView v = form("caqm_quastdrankcapitem", OperationStatus.EDIT, Map.of("levelOneGroupId", "50200",
            "isselfassess", true, "capacityItems", SerializationUtils.serializeToBase64(new java.util.ArrayList<>(List.of(
                new CapItemInfo(50300L, 50310L, "50200-50201", "通用能力\n沟通"))))));
        assertEquals(50200L, ((DynamicObject) v.getModel().getValue("capacitygroup")).getLong("id"));
        assertEquals(true, v.getModel().getValue("isselfassess"));
        assertEquals("沟通", v.getModel().getValue("capacitygrouptxt", 0));
        assertEquals(50310L, ((DynamicObject) v.getModel().getValue("capaitementry", 0)).getLong("id"));
        assertFalse(v.isVisible("emptytipsflex"));
        // Each click on the group cell toggles between the short text and the full path. For
        // example, 通用能力\n沟通 shows 沟通 folded and 通用能力/沟通 expanded.
        host.cellClick(v, "entryentity", "capacitygrouptxt", 0);
        assertEquals("通用能力/沟通", v.getModel().getValue("capacitygrouptxt", 0));
        host.cellClick(v, "entryentity", "capacitygrouptxt", 0);
        assertEquals("沟通", v.getModel().getValue("capacitygrouptxt", 0));
    }

    @Test
    @DisplayName("QUAL-12 in view status the dimension page is locked")
    void qual12View() {
        // An empty item list in view status gives a disabled entry, a hidden operation column and
        // the empty tip.
        HostView v = form("caqm_quastdrankcapitem", OperationStatus.VIEW, Map.of("levelOneGroupId", "50202",
            "capacityItems", SerializationUtils.serializeToBase64(new java.util.ArrayList<CapItemInfo>())));
        assertFalse(v.isEnabled("entryentity"));
        assertFalse(v.isVisible("operationcolumnap"));
        assertTrue(v.isVisible("emptytipsflex"));
    }

    @Test
    @DisplayName("QUAL-13 picked items of the storage are inserted below the current row; levels come from the item")
    void qual13() {
        HostView group = host.card(rankedStandard(), "tabpageap50502/levelonegroup-50200");
        // Picking two items inserts one row each: row 0 gets 50300 with short text 沟通, and row 1
        // gets 50301 with 通用能力.
        host.setValue(group, "capacityitemf7", new Object[] {50300L, 50301L}, -1);
        assertEquals(2, group.getModel().getEntryRowCount("entryentity"));
        assertEquals(50300L, ((DynamicObject) group.getModel().getValue("capacityitem", 0)).getLong("id"));
        assertEquals("沟通", group.getModel().getValue("capacitygrouptxt", 0));
        assertEquals("通用能力", group.getModel().getValue("capacitygrouptxt", 1));
        // The multi-select picker is emptied after the insert, so the next pick starts blank.
        assertEquals(0, group.getModel().getEntryEntity("capacityitemf7").size());
        host.setValue(group, "capacityitemf7", new Object[] {50302L}, -1);
        assertTrue(group.getNotifications().contains("error: F7 capacityitemf7: 50302 is not among the choices"),
            "an item of another dimension is not offered");
        // Row 0 holds item 50300, so 50312 (a level of 50301 in qual8) is refused and 50311 is
        // offered.
        host.setValue(group, "capaitementry", 50312L, 0);
        assertTrue(group.getNotifications().contains("error: F7 capaitementry: 50312 is not among the choices"));
        host.setValue(group, "capaitementry", 50311L, 0);
        assertEquals(50311L, ((DynamicObject) group.getModel().getValue("capaitementry", 0)).getLong("id"));
    }

    @Test
    @DisplayName("QUAL-13 without a storage no item is offered")
    void qual13NoStorage() {
        // Opened alone, with no standard behind it, the page has no storage. The pick adds no row
        // and raises no error.
        HostView v = form("caqm_quastdrankcapitem", OperationStatus.EDIT, Map.of("levelOneGroupId", "50200",
            "capacityItems", SerializationUtils.serializeToBase64(new java.util.ArrayList<CapItemInfo>())));
        host.setValue(v, "capacityitemf7", new Object[] {50301L}, -1);
        assertEquals(0, v.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    @DisplayName("QUAL-14 viewdetail on a dimension card of the standard opens the current row's item for viewing")
    void qual14() {
        // The capability page of the middle rank, P3.
        HostView v = host.card(rankedStandard(), "tabpageap50503/levelonegroup-50200");
        host.setValue(v, "capacityitemf7", new Object[] {50300L, 50301L}, -1);
        // Row 1 holds 50301, the item viewdetail then opens.
        host.rowClick(v, "entryentity", 1);
        v.invokeOperation("viewdetail");
        FormShowParameter detail = v.getShownForms().get(0);
        assertEquals("hbss_capacityitemdetail", detail.getFormId());
        // The detail opens as a base data show parameter, whose pk id is that row's item.
        assertEquals(50301L, ((kd.bos.base.BaseShowParameter) detail).getPkId());
        assertEquals(OperationStatus.VIEW, detail.getStatus());
        assertEquals("能力素质详情", detail.getCaption());
    }

    /**
     * Reads the ids of the list rows in the order the list shows them.
     */
    private static List<Long> rows(HostView list) {
        return ((HostListView) list).getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    @DisplayName("QUAL-15 the standard F7 of an application with a plan also offers the plan's ended standard; closing a bill refreshes")
    void qual15() {
        // The application data is loaded on top of the qualification seed.
        Store.get().loadResource("apply.json");
        // Application 70004 has a plan, so the ended standard 70503 of that plan is accepted.
        HostView application = host.open("caqm_cerapplybill", 70004L);
        host.setValue(application, "cerstand", 70503L, -1);
        assertEquals(70503L, ((DynamicObject) application.getModel().getValue("cerstand")).getLong("id"));
        HostView list = host.openList("caqm_qualistandard");
        // A bill opened from the list refreshes the list once it closes, so row 0 shows the new
        // name.
        HostView bill = host.showBill(list, 50700L);
        host.setValue(bill, "name", "Java工程师(新)", -1);
        bill.invokeOperation("save");
        bill.close();
        assertEquals("Java工程师(新)", ((HostListView) list).getRows().get(0).getString("name"));
    }

    @Test
    @DisplayName("QUAL-15 without a plan the F7 keeps the data status filter")
    void qual15NoPlan() {
        Store.get().loadResource("apply.json");
        // A new application has no plan, and the data status filter rejects 70503.
        HostView application = host.open("caqm_cerapplybill", null);
        host.setValue(application, "cerstand", 70503L, -1);
        assertTrue(application.getNotifications().contains("error: F7 cerstand: 70503 is not among the choices"));
    }

    @Test
    @DisplayName("QUAL-16 the picker's tree groups current standards by job; a node filters the list")
    void qual16() {
        HostListView list = (HostListView) host.open("caqm_qualistandardf7", null);
        // The root carries the fixed id shown, then the job system 50100, then its sequences.
        assertTrue(nodes(list, "treeview").startsWith("[全部(8609760E-EF83-4775-A9FF-CCDEC7C0B689)[技术职位体系(50100)[研发序列(50100:jobseq50110)"));
        // Only the enabled standards are listed; 50702 needs show-disabled, and 50701 is in
        // neither list.
        assertEquals(List.of(50700L, 50703L, 50704L, 50705L), rows(list));
        ((TreeView) list.getControl("treeview")).treeNodeClick("50100", "50100:jobseq50110");
        assertEquals(List.of(50700L), rows(list));
        // Ticking show-disabled adds 50702 in its id order.
        host.setValue(list, "isshowdisabled", true, -1);
        assertEquals(List.of(50700L, 50702L, 50703L, 50704L, 50705L), rows(list));
    }

    @Test
    @DisplayName("QUAL-16 unticking show-disabled with no enabled standard leaves only the root")
    void qual16NoneEnabled() {
        // Disables every stored standard, so the picker has no enabled ones left.
        for (DynamicObject s : Store.get().query("caqm_qualistandard", null, null)) {
            s.set("enable", "0");
            Store.get().save(s);
        }
        HostListView list = (HostListView) host.open("caqm_qualistandardf7", null);
        host.setValue(list, "isshowdisabled", true, -1);
        // Ticking and then unticking rebuilds the tree from enabled standards only, and with none
        // left only the root remains.
        host.setValue(list, "isshowdisabled", false, -1);
        assertEquals("[全部(8609760E-EF83-4775-A9FF-CCDEC7C0B689)]", nodes(list, "treeview"));
    }

    @Test
    @DisplayName("QUAL-17 rank rows are numbered by position; save joins their names")
    void qual17() {
        HostView v = host.open("caqm_qualirankscheme", null);
        v.invokeOperation("newentry");
        v.invokeOperation("newentry");
        host.setValue(v, "ranknumber", "R1", 0);
        host.setValue(v, "rankname", "初级", 0);
        host.setValue(v, "ranknumber", "R2", 1);
        host.setValue(v, "rankname", "中级", 1);
        // Moving row 1 up swaps the two rows.
        host.rowClick(v, "qualirankentry", 1);
        v.invokeOperation("moveentryup");
        assertEquals("中级", v.getModel().getValue("rankname", 0));
        // rankindex is renumbered from 1 by position after the move, not kept with its row.
        assertEquals(1, v.getModel().getValue("rankindex", 0));
        assertEquals(2, v.getModel().getValue("rankindex", 1));
        v.invokeOperation("save");
        // On save the rank names are joined in row order with a full-width semicolon.
        assertEquals("中级；初级", v.getModel().getValue("rankinfo"));
        // The save clears the entity cache of the rank entry table.
        assertTrue(DataEntityCacheManager.CLEARED.contains("t_caqm_qualirankentry"));
    }

    @Test
    @DisplayName("QUAL-17 a row without code or name cancels the save")
    void qual17Empty() {
        HostView v = host.open("caqm_qualirankscheme", null);
        v.invokeOperation("newentry");
        // The rank name is left empty, so the save fails with a tip.
        host.setValue(v, "ranknumber", "R1", 0);
        assertFalse(v.invokeOperation("save").isSuccess());
        assertTrue(v.getNotifications().contains("tip: “等级名称”不能为空"));
        // The seed holds five rank schemes, and the failed save adds none.
        assertEquals(5, Store.get().query("caqm_qualirankscheme", null, null).size(), "nothing is saved");
    }

    @Test
    @DisplayName("QUAL-17 a scheme of 100 ranks still saves; a 101st row is refused")
    void qual17Full() {
        HostView v = host.open("caqm_qualirankscheme", null);
        // Each new row is row i, filled with code Ri and name Ni.
        for (int i = 0; i < 100; i++) {
            v.invokeOperation("newentry");
            host.setValue(v, "ranknumber", "R" + i, i);
            host.setValue(v, "rankname", "N" + i, i);
        }
        // A 101st row is refused, while the 100 filled rows still save.
        assertFalse(v.invokeOperation("newentry").isSuccess());
        assertTrue(v.invokeOperation("save").isSuccess());
    }

    @Test
    @DisplayName("QUAL-18 the rank-scheme list refreshes when an opened scheme closes")
    void qual18() {
        HostView list = host.openList("caqm_qualirankscheme");
        // Scheme 50516 is renamed in row 0. The list then shows the joined names, with M2 as the
        // second rank.
        HostView scheme = host.showBill(list, 50516L);
        host.setValue(scheme, "rankname", "经理", 0);
        scheme.invokeOperation("save");
        scheme.close();
        assertEquals("经理；M2", ((HostListView) list).getRows().stream().filter(r -> r.getLong("id") == 50516L)
            .findFirst().orElseThrow().getString("rankinfo"));
        // A new bill closed without saving leaves the list at its five seeded schemes.
        host.showBill(list, null).close();
        assertEquals(5, rows(list).size());
    }

    @Test
    @DisplayName("QUAL-19 a standard's job range is copied and each job path lists its storage's items")
    void qual19() {
        HostView v = host.open("caqm_checkqualistandard", null);
        // Picking standard 50704 copies its job scheme 50100 onto the check form.
        host.setValue(v, "qualistandard", 50704L, -1);
        assertEquals(50100L, ((DynamicObject) v.getModel().getValue("jobscm")).getLong("id"));
        // Sequence and family ids are stored as text, each followed by a semicolon.
        assertEquals("50110;", v.getModel().getValue("seqid"));
        assertEquals("50120;", v.getModel().getValue("familyid"));
        // Distinct p_class values in row order. A --split-- marker row sits between the blocks of
        // 50130 and 50131.
        List<Object> classes = v.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("p_class")).distinct()
            .collect(Collectors.toList());
        assertEquals(List.of(50130L, "--split--", 50131L), classes, "each class of the deeper path has its own block");
        // Row 0 lists the storage item 沟通能力.
        assertEquals("沟通能力", v.getModel().getValue("r_item", 0));
        // The right tree is cached on the page once a standard is picked.
        assertNotNull(v.getPageCache().get("rightTreeCache"));
    }

    @Test
    @DisplayName("QUAL-19 a standard without classes keeps the old class value")
    void qual19NoClass() {
        HostView v = host.open("caqm_checkqualistandard", null);
        host.setValue(v, "qualistandard", 50703L, -1);
        // 50703 has a sequence but no family or class, so those two fields show their no-data
        // texts.
        assertEquals("jobclass no data", v.getModel().getValue("classid"));
        assertEquals("jobfamily no data", v.getModel().getValue("familyid"));
        assertEquals("50110;", v.getModel().getValue("seqid"));
    }

    @Test
    @DisplayName("QUAL-19 a standard without families or classes after one with them lists no stale job paths")
    void qual19Reselect() {
        HostView v = host.open("caqm_checkqualistandard", null);
        host.setValue(v, "qualistandard", 50704L, -1);
        host.setValue(v, "qualistandard", 50703L, -1);
        // After switching from 50704 to 50703, no row of class 50130 from the first pick remains.
        assertTrue(v.getModel().getEntryEntity("entryentity").stream().noneMatch(r -> Long.valueOf(50130L).equals(r.get("p_class"))));
    }

    @Test
    @DisplayName("QUAL-19 a standard without a job scheme after one with it lists no rows")
    void qual19NoScheme() {
        // A copy of 50703 saved under the new id 50799 with no job scheme, so the picker can load
        // it.
        DynamicObject bare = Store.copy(Store.get().load("caqm_qualistandard", 50703L));
        bare.set("id", 50799L);
        bare.set("jobscm", null);
        Store.get().save(bare);
        HostView v = host.open("caqm_checkqualistandard", null);
        host.setValue(v, "qualistandard", 50704L, -1);
        host.setValue(v, "qualistandard", 50799L, -1);
        // Picking the scheme-less standard after 50704 leaves the entry with no rows.
        assertEquals(0, v.getModel().getEntryRowCount("entryentity"));
    }

    /**
     * Serialises one group with one item to Base64 for the groupBoList parameter of the mobile
     * form.
     */
    private static String groups() {
        CapacityGroupBo group = new CapacityGroupBo();
        group.setCapacityName("通用能力");
        CapacityItemBo item = new CapacityItemBo();
        item.setItemName("沟通能力");
        group.setCapacityItems(item);
        return SerializationUtils.serializeToBase64(new java.util.ArrayList<>(List.of(group)));
    }

    @Test
    @DisplayName("QUAL-20 the mobile table shows the standard and level; unfold and fold rebuild it")
    void qual20() {
        HostView v = form("caqm_qualistandard_mob", OperationStatus.VIEW, Map.of("standName", "Java工程师", "levelName", "P3",
            "groupBoList", groups()));
        // The label joins the standard name and the level name with a dash.
        assertEquals("Java工程师-P3", shown(v, "standlabelap", "text"));
        String html = (String) shown(v, "htmlap", "conent");
        // One item in the group gives a rowspan of 1. The html is a complete table page, ending
        // with the closing table, body and html tags.
        assertTrue(html.contains("<td rowspan=\"1\">通用能力</td><td>沟通能力</td>") && html.endsWith("</table></body></html>"));
        assertFalse(v.isVisible("fold"));
        host.click(v, "unfold");
        assertTrue(v.isVisible("fold") && !v.isVisible("unfold"));
        // Unfolding stores the string true and renders cells with white-space normal; folding
        // removes the key and renders nowrap.
        assertEquals("true", v.getPageCache().get("foldStatus"));
        assertTrue(((String) shown(v, "htmlap", "conent")).contains("white-space:normal"));
        host.click(v, "fold");
        assertNull(v.getPageCache().get("foldStatus"));
        assertTrue(((String) shown(v, "htmlap", "conent")).contains("white-space:nowrap"));
    }

    @Test
    @DisplayName("QUAL-20 without a group list the html stays empty; without a level the label says null")
    void qual20NoGroups() {
        HostView v = form("caqm_qualistandard_mob", OperationStatus.VIEW, Map.of("standName", "Java工程师"));
        // A missing levelName ends up in the label as null, and with no groupBoList the html
        // content is never set.
        assertEquals("Java工程师-null", shown(v, "standlabelap", "text"));
        assertNull(shown(v, "htmlap", "conent"));
    }
}
