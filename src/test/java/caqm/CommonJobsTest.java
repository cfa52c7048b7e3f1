/*
 * Tests the shared pieces used by certification bills: the examination's self and examiner card
 * caches, the standard and item detail dialogs, embedded headers, the person card with its history
 * timeline, result panels, examiner lists, history-version lists and the confirm dialogs of
 * FormCommonService. Each test reloads common.json into a cleared store. Some tests edit seeded
 * records and save them first, so the next open of the bill reads the change. Forms are opened
 * through FormHost alone, with custom parameters built by params, or inside a parent container
 * through embed. Results are read from page caches, model values, rendered control entries and the
 * forms a view has shown.
 */
package caqm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormHost;
import host.HostListView;
import host.HostView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.tdc.caqm.formplugin.web.common.FormCommonService;

/** Jobs COMMON-1..21: the shared cards, headers, detail forms and dialogs. */
class CommonJobsTest {

    /**
     * A fresh host per test method keeps the views and shown forms of one test out of the next.
     */
    private final FormHost host = new FormHost();

    @BeforeEach
    void seed() {
        Store.get().clear();
        // Only common.json is seeded here; common9FromBill adds qualexam.json on top for its
        // review bill.
        Store.get().loadResource("common.json");
    }

    /**
     * Reads one rendered entry of a control, such as "text", "caption", "url" or "data"; an entry
     * never rendered reads as null.
     */
    private static Object shown(HostView view, String key, String what) {
        return ((Control) view.getControl(key)).getShown().get(what);
    }

    private static Object text(HostView view, String key) {
        return shown(view, key, "text");
    }

    /**
     * Builds a mutable map from alternating keys and values: params("a", 1, "b", 2) gives {a=1,
     * b=2}. Unlike Map.of it accepts null values and more than ten pairs; an odd argument count
     * throws ArrayIndexOutOfBoundsException and a non-string key ClassCastException.
     */
    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** The last form of the id that the view showed, or null. */
    private static FormShowParameter form(HostView view, String formId) {
        FormShowParameter found = null;
        // The loop never stops early, so a later match replaces an earlier one and a view that
        // showed the form twice yields the second show parameter.
        for (FormShowParameter p : view.getShownForms()) {
            found = formId.equals(p.getFormId()) ? p : found;
        }
        return found;
    }

    /** Opens a form embedded in a container of the parent, as showForm with ShowType.InContainer does. */
    private HostView embed(HostView parent, String formId, String target) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(ShowType.InContainer);
        // The target key names the parent container the embedded form fills, which the embedded
        // plugins use to find their parent.
        p.getOpenStyle().setTargetKey(target);
        return host.open(p, parent);
    }

    /** The timeline card that the person card holds in its history panel. */
    private static HostView timeline(HostView card) {
        // Matches on the show parameter's form id; orElseThrow fails the test if the card embedded
        // no timeline.
        return card.getChildren().stream().filter(c -> "caqm_cerrecordtimeline".equals(c.getFormShowParameter().getFormId()))
            .findFirst().orElseThrow();
    }

    /**
     * An application id of 0 stands for none; common16 shows that the card then uses the current
     * org instead of the one at application time.
     */
    private HostView personCard(long personId, long employeeId, long applyId) {
        return host.open("caqm_certificatebaseinfo", null, params("personid", personId, "employeeId", employeeId, "cerapply", applyId));
    }

    @SuppressWarnings("unchecked")
    private static <T> T json(HostView view, String cacheKey) {
        return (T) kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(view.getPageCache().get(cacheKey), Object.class);
    }

    @Test
    @DisplayName("COMMON-1 opening an examination builds the self and examiner card caches")
    void common1() {
        // Opening examination 30701 caches the assess form, the first root group and the first
        // item, each as id text.
        HostView view = host.open("caqm_cerexamine", 30701L);
        assertEquals("30402", view.getPageCache().get("assessFormId"));
        assertEquals("30501", view.getPageCache().get("currRootGroupId"));
        assertEquals("30601", view.getPageCache().get("currItemId"));
        // dataExamine lists the top groups in order with their type; an item with no exam row is
        // left out of the examiner list.
        List<Map<String, Object>> exam = json(view, "dataExamine");
        assertEquals(List.of("专业能力", "通用能力"), exam.stream().map(g -> g.get("topGroupName")).toList());
        assertEquals("1", exam.get(0).get("topGroupType"));
        assertEquals(1, ((List<?>) exam.get(0).get("capItems")).size(), "item 设计 has no exam row and is dropped");
        // dataSelf keeps both items of the first group, and the second group's item carries the
        // text id "0L".
        List<Map<String, Object>> self = json(view, "dataSelf");
        assertEquals(2, ((List<?>) self.get(0).get("capItems")).size());
        assertEquals("0L", ((Map<String, Object>) ((List<?>) self.get(1).get("capItems")).get(0)).get("itemId"));
        // itemCacheSelf is keyed by item id text; values are written with two decimals (87.45 and
        // 90.00), the group path joins group names with a slash, and attachment ids are text.
        Map<String, Map<String, Object>> items = json(view, "itemCacheSelf");
        Map<String, Object> a = items.get("30601");
        assertEquals("87.45", a.get("valueText"));
        assertEquals("90.00", a.get("examValueText"));
        assertEquals("专业能力/编程", a.get("longgroupname"));
        assertEquals("高级", a.get("applyLevel"));
        assertEquals(List.of("30901"), a.get("attachIds"));
    }

    @Test
    @DisplayName("COMMON-1 a bill without exam rows (no examiner-assessed item) skips the examiner cache silently")
    void common1NoExamRows() {
        // Clearing the exam rows and every examiner-assess flag leaves nothing for the examiner
        // card.
        DynamicObject bill = Store.get().load("caqm_cerexamine", 30701L);
        bill.getDynamicObjectCollection("examentry").clear();
        Store.get().save(bill);
        DynamicObject standard = Store.get().load("caqm_qualistandard", 30301L);
        standard.getDynamicObjectCollection("qualicaprankentry").forEach(row -> row.set("isexaminerassess", false));
        Store.get().save(standard);
        HostView view = host.open("caqm_cerexamine", 30701L);
        // No dataExamine entry is written, yet dataSelf is still built and no message is shown.
        assertNull(view.getPageCache().get("dataExamine"));
        assertTrue(view.getPageCache().get("dataSelf") != null && view.getNotifications().isEmpty());
    }

    @Test
    @DisplayName("COMMON-1 a level without a requirement row has no assess form: the bill opens with no card data")
    void common1NoAssessForm() {
        // With no requirement rows the level has no assess form: assessFormId is cached as "0" and
        // no self data is built.
        DynamicObject standard = Store.get().load("caqm_qualistandard", 30301L);
        standard.getDynamicObjectCollection("qualirequireentity").clear();
        Store.get().save(standard);
        HostView view = host.open("caqm_cerexamine", 30701L);
        assertEquals("0", view.getPageCache().get("assessFormId"));
        assertNull(view.getPageCache().get("dataSelf"));
    }

    @Test
    @DisplayName("COMMON-1 two exam rows for one ability item: the last one counts")
    void common1TwoExamRows() {
        DynamicObject bill = Store.get().load("caqm_cerexamine", 30701L);
        // The copy of the first exam row gets its own id 30729 and option 60 before being
        // appended, so two rows point at item 30601.
        DynamicObject twin = Store.copy(bill.getDynamicObjectCollection("examentry").get(0));
        twin.set("id", 30729L);
        twin.set("option", "60");
        bill.getDynamicObjectCollection("examentry").add(twin);
        Store.get().save(bill);
        HostView view = host.open("caqm_cerexamine", 30701L);
        Map<String, Map<String, Object>> items = json(view, "itemCacheExamine");
        // The examiner item cache holds 60, the value of the appended, later row.
        assertEquals("60", items.get("30601").get("examValue"));
    }

    @Test
    @DisplayName("COMMON-2 the standard detail shows the rank configuration of the bill's standard and level")
    void common2() {
        HostView view = host.open("caqm_cerexamine", 30701L);
        // viewstddetail opens the rank configuration modally with the bill's level name and
        // standard name as custom parameters.
        view.invokeOperation("viewstddetail");
        FormShowParameter config = form(view, "caqm_quastdrankconfig");
        assertEquals("caqm_quastdrankconfig", config.getFormId());
        assertEquals("L2", config.getCustomParam("rankname"));
        assertEquals("Java开发", config.getCustomParam("quastdname"));
        assertEquals(ShowType.Modal, config.getOpenStyle().getShowType());
    }

    @Test
    @DisplayName("COMMON-2 no level gives the tip; an unsaved resolution returns silently")
    void common2Errors() {
        // A new resolution without standard and level gets the choose-first tip.
        HostView reso = host.open("caqm_cerresolution", null);
        reso.invokeOperation("viewstddetail");
        assertEquals(List.of("tip: 请先选择认证标准和等级。"), reso.getNotifications());
        // With standard and level set on the still unsaved resolution, the operation opens no
        // configuration.
        host.setValue(reso, "cerstand", 30301L, -1);
        host.setValue(reso, "cerlevel", 30312L, -1);
        reso.invokeOperation("viewstddetail");
        assertNull(form(reso, "caqm_quastdrankconfig"));
        // The saved resolution 30741 opens the configuration for its standard.
        HostView saved = host.open("caqm_cerresolution", 30741L);
        saved.invokeOperation("viewstddetail");
        assertEquals("Java开发", form(saved, "caqm_quastdrankconfig").getCustomParam("quastdname"));
    }

    @Test
    @DisplayName("COMMON-3 the examiner panel embeds one examine view per group; the self panel follows the application")
    void common3() {
        HostView view = host.open("caqm_cerexamine", 30701L);
        // changeexamine embeds one examine view per examiner group, targeting a container named by
        // the group id (30501, 30503) and passing the examiner item cache.
        view.invokeOperation("changeexamine");
        List<FormShowParameter> shown = view.getShownForms().stream().filter(p -> "caqm_examineview".equals(p.getFormId())).toList();
        assertEquals(List.of("30501", "30503"), shown.stream().map(p -> p.getOpenStyle().getTargetKey()).toList());
        assertEquals(ShowType.InContainer, shown.get(0).getOpenStyle().getShowType());
        assertEquals(view.getPageCache().get("itemCacheExamine"), shown.get(0).getCustomParam("itemCache"));
        // The examiner flex's items metadata holds one entry per embedded view, here two.
        assertEquals(2, ((List<?>) view.getMetadata().get("examdetailviewflex").get("items")).size());
        // changeselfinfo shows the self panel and embeds the self-assessment view with the bill's
        // application 30201.
        view.invokeOperation("changeselfinfo");
        assertTrue(view.isVisible("selfviewflex"));
        assertEquals(30201L, (Long) form(view, "caqm_empselfassview").getCustomParam("applyId"));
    }

    @Test
    @DisplayName("COMMON-3 without examiner data the panel is pushed empty, without a message")
    void common3Empty() {
        HostView view = host.open("caqm_cerexamine", 30701L);
        // Removing dataExamine after opening: the panel's items are emptied and neither a view nor
        // a message appears.
        view.getPageCache().remove("dataExamine");
        view.invokeOperation("changeexamine");
        assertTrue(((List<?>) view.getMetadata().get("examdetailviewflex").get("items")).isEmpty());
        assertTrue(form(view, "caqm_examineview") == null && view.getNotifications().isEmpty());
    }

    @Test
    @DisplayName("COMMON-4 the item detail opens for the current item; viewcerinfo opens the application")
    void common4() {
        HostView view = host.open("caqm_cerexamine", 30701L);
        // viewitemdetail opens the item detail for the cached current item 30601.
        view.invokeOperation("viewitemdetail");
        kd.bos.base.BaseShowParameter item = (kd.bos.base.BaseShowParameter) form(view, "hbss_capacityitemdetail");
        assertEquals(30601L, item.getPkId());
        // viewempinfo opens application 30201 read-only in a main-window tab.
        view.invokeOperation("viewempinfo");
        kd.bos.bill.BillShowParameter bill = (kd.bos.bill.BillShowParameter) form(view, "caqm_empapplybill");
        assertEquals(30201L, bill.getPkId());
        assertEquals(kd.bos.bill.OperationStatus.VIEW, bill.getStatus());
        assertEquals(ShowType.MainNewTabPage, bill.getOpenStyle().getShowType());
    }

    @Test
    @DisplayName("COMMON-4 viewitemdetail without a current item throws NumberFormatException")
    void common4NoItem() {
        // The resolution caches no current item, and the operation is expected to let
        // NumberFormatException escape.
        HostView reso = host.open("caqm_cerresolution", 30741L);
        org.junit.jupiter.api.Assertions.assertThrows(NumberFormatException.class, () -> reso.invokeOperation("viewitemdetail"));
    }

    @Test
    @DisplayName("COMMON-7 a click on the level runs the parent's standard detail; on an appeal bill the number opens the application")
    void common7Parent() {
        HostView bill = host.open("caqm_cerexamine", 30701L);
        // The application header embedded into the examination's panel forwards a level click to
        // its parent, which opens the standard detail for level L2.
        HostView head = embed(bill, "caqm_cerapplyinfo", "cerapplyinfopaneledit");
        host.click(head, "cerlevel_value");
        assertEquals("L2", form(bill, "caqm_quastdrankconfig").getCustomParam("rankname"));
        // Appeal resolution 30731 embeds the header itself; the number opens application 30201 and
        // the level again opens the rank configuration.
        HostView appeal = host.open("caqm_appealresobill", 30731L);
        HostView card = appeal.getChildren().stream().filter(c -> "caqm_cerapplyinfo".equals(c.getFormShowParameter().getFormId()))
            .findFirst().orElseThrow();
        host.click(card, "cerapply_value");
        assertEquals(30201L, ((kd.bos.bill.BillShowParameter) form(appeal, "caqm_cerapplybill")).getPkId());
        host.click(card, "cerlevel_value");
        assertEquals("L2", form(appeal, "caqm_quastdrankconfig").getCustomParam("rankname"));
    }

    @Test
    @DisplayName("COMMON-12 the standard detail defaults to the first rank; the picker keeps to the standard's ranks")
    void common12() {
        // Without a cerlevel parameter the first rank 30311 of standard 30301 is chosen, cached as
        // levelId text and its configuration embedded in rankconfigflex.
        HostView view = host.open("caqm_cerstddetail", null, params("standId", 30301L));
        assertEquals(30311L, ((DynamicObject) view.getModel().getValue("standlevel")).getPkValue());
        assertEquals("30311", view.getPageCache().get("levelId"));
        assertEquals("L1", view.getShownForms().get(0).getCustomParam("rankname"));
        assertEquals("rankconfigflex", view.getShownForms().get(0).getOpenStyle().getTargetKey());
        // Picking rank 30312 updates levelId to "30312".
        host.setValue(view, "standlevel", 30312L, -1);
        assertEquals("30312", view.getPageCache().get("levelId"));
        // Rank 30313 is not one of the standard's ranks, so the picker rejects it with an error
        // notification.
        host.setValue(view, "standlevel", 30313L, -1);
        assertEquals("error: F7 standlevel: 30313 is not among the choices", view.getNotifications().get(0));
        // A cerlevel parameter fixes the level: the field is disabled and the embedded
        // configuration shows L2 from the start.
        HostView locked = host.open("caqm_cerstddetail", null, params("standId", 30301L, "cerlevel", 30312L));
        assertFalse(locked.isEnabled("standlevel"));
        assertEquals("L2", locked.getShownForms().get(0).getCustomParam("rankname"));
    }

    @Test
    @DisplayName("COMMON-12 without standId nothing is filled and the picker is empty")
    void common12NoStand() {
        // Without standId the stand stays unset, nothing is embedded, no message appears and the
        // picker offers no choices at all.
        HostView view = host.open("caqm_cerstddetail", null);
        assertNull(view.getModel().getValue("stand"));
        assertTrue(view.getShownForms().isEmpty() && view.getNotifications().isEmpty());
        host.setValue(view, "standlevel", 30311L, -1);
        assertEquals("error: F7 standlevel: 30311 is not among the choices", view.getNotifications().get(0));
    }

    @Test
    @DisplayName("COMMON-13 a finished examination: judge, pass tag, opinion and the embedded ratings")
    void common13() {
        // exdetail_tag_apply with examination 30701 fills the judge name and number, shows only
        // the pass tag and the opinion, and embeds the ratings in examassview.
        HostView view = host.open("caqm_arrangedetail", null, params("exdetail_tag", "exdetail_tag_apply", "id", 30701L));
        assertEquals("李评委", view.getModel().getValue("examername"));
        assertEquals("J01", view.getModel().getValue("examernum"));
        assertTrue(view.isVisible("pass"));
        assertFalse(view.isVisible("nopass") || view.isVisible("noresult"));
        assertEquals("good", view.getModel().getValue("examineopinion"));
        FormShowParameter ratings = form(view, "caqm_empselfassview");
        assertEquals("examassview", ratings.getOpenStyle().getTargetKey());
        // The ratings travel as a Base64-serialized CapGroupInfo list in the data parameter; the
        // first item's currentValue is "90".
        List<kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo> groups =
            kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64((String) ratings.getCustomParam("data"));
        assertEquals("90", groups.get(0).getCapItemInfos().get(0).getEntityValue().get("currentValue"));
        // A viewItemDetail custom event from the control carries the item id as text and opens
        // that item's detail by primary key 30602.
        host.customEvent(view, "customcontrolap", "viewItemDetail", "30602");
        assertEquals(30602L, ((kd.bos.base.BaseShowParameter) form(view, "hbss_capacityitemdetail")).getPkId());
    }

    @Test
    @DisplayName("COMMON-13 an appeal resolution fills the control and the resolution labels")
    void common13Reso() {
        // reso_detail_tag_appeal with resolution 30731 renders the control in view status with two
        // entries and relabels labelap2 and labelap3 for a resolution.
        HostView view = host.open("caqm_arrangedetail", null, params("exdetail_tag", "reso_detail_tag_appeal", "id", 30731L));
        Map<String, Object> data = (Map<String, Object>) shown(view, "customcontrolap", "data");
        assertEquals("view", data.get("pageStatus"));
        assertEquals(2, ((List<?>) data.get("data")).size());
        assertEquals("决议结果:", text(view, "labelap2"));
        assertEquals("综合意见:", text(view, "labelap3"));
        // The resolution result shows the fail tag and its opinion text.
        assertTrue(view.isVisible("nopass"));
        assertEquals("需改进", view.getModel().getValue("examineopinion"));
    }

    @Test
    @DisplayName("COMMON-13 an examination still waiting shows no result and opinion -")
    void common13Waiting() {
        // Examination 30702 has no result yet: all three result tags are hidden and the opinion
        // shows -.
        HostView view = host.open("caqm_arrangedetail", null, params("exdetail_tag", "exdetail_tag_apply", "id", 30702L));
        assertFalse(view.isVisible("pass") || view.isVisible("nopass") || view.isVisible("noresult"));
        assertEquals("-", view.getModel().getValue("examineopinion"));
    }

    @Test
    @DisplayName("COMMON-5 the timeline shows one card per record; an appeal result replaces the result")
    void common5() {
        // Person 30001 with no application has two records, giving two timeline rows; the second
        // shows its appeal result in place of the certification result.
        HostView timeline = timeline(personCard(30001L, 30061L, 0L));
        List<DynamicObject> rows = timeline.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("L2", rows.get(0).getString("level"));
        assertEquals("认证通过", rows.get(0).getString("cerresult"));
        assertEquals("申诉通过", rows.get(1).getString("cerresult"));
        assertEquals("", rows.get(1).get("cerabledate"), "a missing date becomes empty text");
        // The first row hides its upper connector line and the last row its lower one, so the line
        // only runs between cards.
        assertEquals(List.of("0:lineup=false", "1:linedown=false"), shown(timeline, "entryentity", "childVisible"));
    }

    @Test
    @DisplayName("COMMON-5 an employee without records gets an empty timeline and no message")
    void common5NoRecords() {
        // Employee 30062 has no records: the timeline is empty and nothing is reported.
        HostView timeline = timeline(personCard(30002L, 30062L, 0L));
        assertEquals(0, timeline.getModel().getEntryRowCount("entryentity"));
        assertTrue(timeline.getNotifications().isEmpty());
    }

    @Test
    @DisplayName("COMMON-6 the dialog shows tips and caption; OK returns the reason and closes")
    void common6() {
        // The tips parameter fills tertips, and tittle sets both the field caption and the field's
        // display name.
        HostView view = host.open("caqm_batchallright", null, params("tips", "终止选中的3条认证申请流程后将无法撤销", "tittle", "终止原因"));
        assertEquals("终止选中的3条认证申请流程后将无法撤销", text(view, "tertips"));
        assertEquals("终止原因", shown(view, "details", "caption"));
        assertEquals("终止原因", view.getModel().getDataEntityType().getProperty("details").getDisplayName().getLocaleValue());
        // OK returns iscofirm true together with the entered details and closes the dialog.
        host.setValue(view, "details", "duplicate", -1);
        host.click(view, "btnok");
        assertEquals(Map.of("iscofirm", true, "details", "duplicate"), view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    @DisplayName("COMMON-7 the application header shows its texts; without a parent a click does nothing")
    void common7() {
        // Each label shows its parameter unchanged.
        HostView view = host.open("caqm_cerapplyinfo", null, params("cerApplyNo", "CA-0001", "cerStandName", "Java",
            "cerLevelName", "L2", "cerApplyDate", "2024-03-01", "applyResultName", "通过"));
        assertEquals("CA-0001", text(view, "cerapply_value"));
        assertEquals("Java", text(view, "cerstand_value"));
        assertEquals("L2", text(view, "cerlevel_value"));
        assertEquals("2024-03-01", text(view, "submittime_value"));
        assertEquals("通过", text(view, "applyresult_value"));
        // With no parent view a click on the number opens nothing; a header opened without
        // parameters shows empty text rather than null.
        host.click(view, "cerapply_value");
        assertTrue(view.getShownForms().isEmpty());
        assertEquals("", text(host.open("caqm_cerapplyinfo", null), "cerapply_value"), "a missing param shows empty text");
    }

    @Test
    @DisplayName("COMMON-8 appeal header: in-process tag joins the activity; terminated shows the third line")
    void common8() {
        // statusTip 20 joins status and activity with a dash and keeps the pass tag hidden.
        HostView view = host.open("caqm_appealhead", null, params("statusTip", "20", "status", "处理中", "actvstatus", "申诉处理",
            "billno", "AP-01"));
        assertEquals("处理中-申诉处理", view.getModel().getValue("status"));
        assertTrue(view.isVisible("status"));
        assertFalse(view.isVisible("pass"));
        assertEquals("AP-01", view.getModel().getValue("billno"));
        // Inside appeal resolution 30731 the head shows the activity's name rather than its code.
        HostView bill = host.open("caqm_appealresobill", 30731L);
        HostView head = bill.getChildren().stream().filter(c -> "caqm_appealhead".equals(c.getFormShowParameter().getFormId()))
            .findFirst().orElseThrow();
        assertEquals("申诉中-申诉决议", head.getModel().getValue("status"), "the activity's name, not its code");
        // statusTip 40 moves the handler name and time into the terminate fields of a third line
        // and hides the handler row.
        HostView ter = host.open("caqm_appealhead", null, params("statusTip", "40", "status", "已终止", "handlername", "Li",
            "handletime", "2024-03-02"));
        assertEquals("Li", ter.getModel().getValue("terminater"));
        assertEquals("2024-03-02", ter.getModel().getValue("tertime"));
        assertTrue(ter.isVisible("thridline") && ter.isVisible("terminate"));
        assertFalse(ter.isVisible("handlername") || ter.isVisible("cersublab"));
    }

    @Test
    @DisplayName("COMMON-8 a waiting bill with status - shows no tag")
    void common8NoTag() {
        // statusTip 10 with status - leaves the will tag hidden and unset.
        HostView view = host.open("caqm_appealhead", null, params("statusTip", "10", "status", "-"));
        assertFalse(view.isVisible("will"));
        assertNull(view.getModel().getValue("will"));
    }

    @Test
    @DisplayName("COMMON-9 bill header: pass tag and handler labels; terminated shows the third line")
    void common9() {
        // statusTip 30 shows the pass tag holding the status text; the two label parameters set
        // the handler and time labels.
        HostView view = host.open("caqm_headbillinfo", null, params("statusTip", "30", "status", "审批通过",
            "personLabelTxt", "提交人", "timeLabelTxt", "提交时间", "handlername", "Zhang"));
        assertTrue(view.isVisible("pass"));
        assertEquals("审批通过", view.getModel().getValue("pass"));
        assertEquals("提交人", text(view, "cersublab"));
        assertEquals("提交时间", text(view, "cersubtimelab"));
        // A missing billno becomes the four-letter text "null", not empty text.
        assertEquals("null", view.getModel().getValue("billno"), "a missing param is the text null");
        // statusTip 40 shows the third line with the terminate time and hides the handler name.
        HostView ter = host.open("caqm_headbillinfo", null, params("statusTip", "40", "status", "已终止", "terminater", "Wang",
            "terminatetime", "2024-03-05", "personLabelTxt", "提交人"));
        assertEquals("2024-03-05", ter.getModel().getValue("tertime"));
        assertTrue(ter.isVisible("thridline") && ter.isVisible("terminate"));
        assertFalse(ter.isVisible("handlername"));
    }

    @Test
    @DisplayName("COMMON-9 the examination and the review bill embed their header with status tag and handler")
    void common9FromBill() {
        // Examination 30701 embeds a head showing the evaluated status, its number EX-01 and the
        // handler label.
        HostView bill = host.open("caqm_cerexamine", 30701L);
        HostView head = bill.getChildren().stream().filter(c -> "caqm_headbillinfo".equals(c.getFormShowParameter().getFormId()))
            .findFirst().orElseThrow();
        assertEquals("已考评", head.getModel().getValue("pass"));
        assertEquals("EX-01", head.getModel().getValue("billno"));
        assertEquals("处理人", text(head, "cersublab"));
        // Review 90403 from qualexam.json reads its handler from qualhandler; a missing
        // termination reason shows as empty text.
        Store.get().loadResource("qualexam.json");
        HostView review = host.open("caqm_qualexamine", 90403L).getChildren().stream()
            .filter(c -> "caqm_headbillinfo".equals(c.getFormShowParameter().getFormId())).findFirst().orElseThrow();
        assertEquals("审查甲", review.getModel().getValue("handlername"), "the review keeps its handler in qualhandler");
        assertEquals("2026-03-05 10:00:00", review.getModel().getValue("handletime"));
        assertEquals("", review.getModel().getValue("terreason"), "a missing value shows as nothing");
    }

    @Test
    @DisplayName("COMMON-9 without personLabelTxt the handler row is hidden")
    void common9NoPersonLabel() {
        // Without personLabelTxt the handler label and name are hidden while the status stays
        // visible.
        HostView view = host.open("caqm_headbillinfo", null, params("statusTip", "20", "status", "审批中"));
        assertFalse(view.isVisible("cersublab") || view.isVisible("handlername"));
        assertTrue(view.isVisible("status"));
    }

    @Test
    @DisplayName("COMMON-10 application header: in-process with activity, pass adjusted by appeal, draft shows the status name")
    void common10() {
        // cerstatus 1 joins the status name with the activity; an empty submiter is shown as -.
        HostView in = host.open("caqm_applyhead", null, params("cerstatus", "1", "actvstatus", "资格审查", "submiter", ""));
        assertEquals("认证中-资格审查", in.getModel().getValue("processin"));
        assertTrue(in.isVisible("processin"));
        assertEquals("-", in.getModel().getValue("submiter"), "an empty value shows -");
        // cerstatus 2 with result 10 and resulticon 1 shows the pass text marked as adjusted by
        // appeal.
        HostView pass = host.open("caqm_applyhead", null, params("cerstatus", "2", "cerresult", "10", "resulticon", "1"));
        assertEquals("认证通过（已根据申诉调整）", pass.getModel().getValue("pass"));
        assertTrue(pass.isVisible("pass"));
        // Draft cerstatus 0 writes the status name and activity into submitno, translating the
        // code.
        HostView draft = host.open("caqm_applyhead", null, params("cerstatus", "0", "actvstatus", "资质审核"));
        assertEquals("待提交-资质审核", draft.getModel().getValue("submitno"), "the status name, not the raw code");
    }

    @Test
    @DisplayName("COMMON-10 activity - shows only the status name")
    void common10NoActivity() {
        // Activity - drops the dash suffix, leaving only the status name.
        HostView view = host.open("caqm_applyhead", null, params("cerstatus", "1", "actvstatus", "-"));
        assertEquals("认证中", view.getModel().getValue("processin"));
    }

    @Test
    @DisplayName("COMMON-10 a bill awaiting audit shows the audit status, a done audit the pass tag")
    void common10Audit() {
        // cerauditstatus 0 shows the awaiting-approval text in submitno; 1 shows the pass tag
        // instead.
        HostView toAudit = host.open("caqm_applyhead", null, params("cerstatus", "1", "cerauditstatus", "0"));
        assertEquals("待审批", toAudit.getModel().getValue("submitno"));
        assertTrue(toAudit.isVisible("submitno"));
        assertTrue(host.open("caqm_applyhead", null, params("cerstatus", "1", "cerauditstatus", "1")).isVisible("pass"));
    }

    @Test
    @DisplayName("COMMON-11 a passed resolution shows the pass panel; the detail link opens the appeal resolution detail")
    void common11() {
        // Result 10 shows only the pass panel with its values; hideLabel 1 hides labelap.
        HostView view = host.open("caqm_showresoinfo", null, params("cerResultStr", "10", "resoerStr", "Zhang 001",
            "opinionStr", "ok", "type", "APP", "billId", 7001L, "hideLabel", "1"));
        assertTrue(view.isVisible("showresoinfo_pass"));
        assertFalse(view.isVisible("showresoinfo_nopass") || view.isVisible("showresoinfo_wait"));
        assertEquals("通过", text(view, "cerresult_passvalue"));
        assertEquals("Zhang 001", text(view, "resoer_passvalue"));
        assertFalse(view.isVisible("labelap"));
        // The detail link opens the arrange detail with the appeal-resolution tag and billId
        // passed on as id.
        host.click(view, "showresodetail");
        FormShowParameter detail = view.getShownForms().get(0);
        assertEquals("caqm_arrangedetail", detail.getFormId());
        assertEquals("reso_detail_tag_appeal", detail.getCustomParam("exdetail_tag"));
        assertEquals(7001L, (Long) detail.getCustomParam("id"));
    }

    @Test
    @DisplayName("COMMON-11 an unknown result shows the waiting panel")
    void common11Unknown() {
        // Result 99 matches no known result and falls through to the waiting panel, which still
        // shows the resolver.
        HostView view = host.open("caqm_showresoinfo", null, params("cerResultStr", "99", "resoerStr", "Li"));
        assertTrue(view.isVisible("showresoinfo_wait"));
        assertFalse(view.isVisible("showresoinfo_pass"));
        assertEquals("Li", text(view, "resoer_waitvalue"));
    }

    @Test
    @DisplayName("COMMON-14 the examiner list gets one row per examiner and the summary labels")
    void common14() {
        // Two examiner maps become two rows in order, and the summary labels show passrate and the
        // counts.
        List<Map<String, Object>> rows = List.of(params("examinename", "Zhang", "examineresult", "10"),
            params("examinename", "Li", "examineresult", "20"));
        HostView view = host.open("caqm_examineinfo", null, params("examineParams", rows, "passrate", "50%", "examinenum", "2",
            "passer", "1"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("Li", view.getModel().getValue("examinename", 1));
        assertEquals("50%", text(view, "passrate"));
        // The caqm_cerapplybill parameter hides the summary labels; an empty examiner list gives
        // no rows.
        HostView fromApply = host.open("caqm_examineinfo", null, params("examineParams", rows, "caqm_cerapplybill", "1"));
        assertFalse(fromApply.isVisible("passrate") || fromApply.isVisible("examinenum"));
        assertEquals(0, host.open("caqm_examineinfo", null, params("examineParams", List.of())).getModel()
            .getEntryRowCount("entryentity"));
    }

    @Test
    @DisplayName("COMMON-15 resolution info is copied in")
    void common15() {
        // Resolution parameters are copied into model fields of the same names.
        HostView view = host.open("caqm_resolutioninfo", null, params("resoresult", "1", "opinion", "ok", "handler", "Zhao"));
        assertEquals("ok", view.getModel().getValue("opinion"));
        assertEquals("Zhao", view.getModel().getValue("handler"));
    }

    @Test
    @DisplayName("COMMON-16 the person card: profile, historical org of the application, supervisor")
    void common16() {
        // With application 30201 the company and department are those at application time; an
        // empty position shows -, and service age is years with one decimal.
        HostView view = personCard(30001L, 30061L, 30201L);
        assertEquals("张三", view.getModel().getValue("name"));
        assertEquals("E001", view.getModel().getValue("empnumber"));
        assertEquals("男", view.getModel().getValue("gender"));
        assertEquals(30061L, ((DynamicObject) view.getModel().getValue("employee")).getPkValue());
        assertEquals("旧公司", text(view, "company"));
        assertEquals("部门A", text(view, "adminorg"));
        assertEquals("-", text(view, "position"));
        assertEquals("3.3年", text(view, "companyage"));
        assertEquals("王五", text(view, "supname"));
        assertEquals("本科", view.getModel().getValue("education"));
        assertTrue(view.isVisible("directorsupflex") && view.isVisible("viewhispanel"));
        // The photo URL ends with the person's stored image path.
        assertTrue(shown(view, "imageap", "url").toString().endsWith("photo/zs.png"));
        // Without an application the card shows the current company.
        assertEquals("远帆软件", text(personCard(30001L, 30061L, 0L), "company"), "no application: the current org");
    }

    @Test
    @DisplayName("COMMON-16 person id 0 sets nothing; a person without record and superior hides them")
    void common16NoPerson() {
        // Person 0 loads nothing; person 30002 has no record, superior or gender, so the history
        // panel, supervisor flex and gender are hidden.
        HostView none = personCard(0L, 0L, 0L);
        assertNull(none.getModel().getValue("name"));
        HostView bare = personCard(30002L, 30062L, 0L);
        assertFalse(bare.isVisible("viewhispanel") || bare.isVisible("directorsupflex") || bare.isVisible("vgender"));
    }

    @Test
    @DisplayName("COMMON-16 a person id given as text and no application id still fill the card")
    void common16TextId() {
        // A person id given as text is accepted, and the missing cerapply key counts as no
        // application.
        HostView view = host.open("caqm_certificatebaseinfo", null, params("personid", "30001", "employeeId", 30061L));
        assertEquals("张三", view.getModel().getValue("name"));
    }

    @Test
    @DisplayName("COMMON-17 the person header reads the parent's person")
    void common17() {
        // The head embedded in headflex reads the person of its parent card, with the current
        // department, service age and superior.
        HostView head = embed(personCard(30001L, 30061L, 0L), "caqm_personinfohead", "headflex");
        assertEquals("张三", head.getModel().getValue("name"));
        assertEquals("人力资源部", head.getModel().getValue("adminorg"));
        assertEquals("3.3年", head.getModel().getValue("companyage"));
        assertEquals("王五", head.getModel().getValue("superiorname"));
        assertTrue(shown(head, "superiorimageap", "url").toString().endsWith("photo/ww.png"));
        // For a person without position or superior the matching flexes and their splitter are
        // hidden.
        HostView bare = embed(personCard(30002L, 30062L, 0L), "caqm_personinfohead", "headflex");
        assertFalse(bare.isVisible("positionflex") || bare.isVisible("superierflex") || bare.isVisible("splitflex"));
    }

    @Test
    @DisplayName("COMMON-17 a parent without person loads nothing and hides nothing")
    void common17NoPerson() {
        // A parent with person 0 leaves the name unset and changes no visibility at all.
        HostView head = embed(personCard(0L, 0L, 0L), "caqm_personinfohead", "headflex");
        assertNull(head.getModel().getValue("name"));
        assertTrue(head.getVisibleKeys().isEmpty());
    }

    @Test
    @DisplayName("COMMON-18 the history-version list drops the row operations; other options keep them")
    void common18() {
        // showhisversion removes the row operation column and hides insertdatabtn; any other
        // option keeps the column.
        HostListView his = (HostListView) host.open("caqm_hisversionlist", null, params("option", "showhisversion"));
        assertFalse(his.getColumns().stream().anyMatch(c -> "listoperatecol".equals(c.getListFieldKey())));
        assertFalse(his.isVisible("insertdatabtn"));
        HostListView other = (HostListView) host.open("caqm_hisversionlist", null, params("option", "other"));
        assertTrue(other.getColumns().stream().anyMatch(c -> "listoperatecol".equals(c.getListFieldKey())));
    }

    @Test
    @DisplayName("COMMON-19 a new version starts today at midnight")
    void common19() {
        // The new version's bsed must have hour, minute and second at zero; the sum is zero only
        // if each part is, since none is negative.
        Date bsed = (Date) host.open("caqm_hisversionedit", null).getModel().getValue("bsed");
        Calendar c = Calendar.getInstance();
        c.setTime(bsed);
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND));
        // Both dates are formatted as yyyy-MM-dd so only the day is compared with today.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date()),
            new java.text.SimpleDateFormat("yyyy-MM-dd").format(bsed));
    }

    @Test
    @DisplayName("COMMON-20 the info dialog shows the text; any operation answers iknow and closes")
    void common20() {
        // textContent fills textfield; btnok, like any operation, returns iknow as the text "true"
        // and closes.
        HostView view = host.open("caqm_datachange", null, params("textContent", "数据已变更"));
        assertEquals("数据已变更", view.getModel().getValue("textfield"));
        view.invokeOperation("btnok");
        assertEquals(Map.of("iknow", "true"), view.getReturnData());
        assertTrue(view.isClosed());
        // Without textContent the field stays null.
        assertNull(host.open("caqm_datachange", null).getModel().getValue("textfield"));
    }

    @Test
    @DisplayName("COMMON-21 the default confirm has switch/back buttons; the notice confirm only 我知道了")
    void common21() {
        HostView view = host.open("caqm_datachange", null);
        // The default confirm uses OKCancel with custom button labels keyed 2 and 3; getConfirm
        // keeps the message at index 0, options at 1 and labels at 3.
        FormCommonService.showDefaultConfirm(view.getPlugins().get(0), "切换将清空数据", "switch_cb");
        assertEquals("切换将清空数据", view.getConfirm()[0]);
        assertEquals(MessageBoxOptions.OKCancel, view.getConfirm()[1]);
        assertEquals(Map.of(2, "返回编辑", 3, "确认切换"), view.getConfirm()[3]);
        // The cancel-only confirm uses MessageBoxOptions.None with a single label keyed 2.
        FormCommonService.showDefaultCancelConfirm(view.getPlugins().get(0), "无法操作", "info_cb");
        assertEquals(MessageBoxOptions.None, view.getConfirm()[1]);
        assertEquals(Map.of(2, "我知道了"), view.getConfirm()[3]);
    }
}
