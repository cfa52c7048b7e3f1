/*
 * Tests the assessment form editor and its preview form through a FormHost over a Store seeded
 * from assess.json. Stored form 60001 uses the option entry, 60002 the score ranges with the
 * "2"-suffixed fields, and 60003 the star entry. A new form uses reviewtype 30 for stars and 20
 * for scores with the "0"-suffixed fields. Tests change header or entry values and answer
 * confirmations, then read entry columns, control visibility, page cache and stored entryentity
 * rows. The preview tests open caqm_assessformpreview as a child of an editor and check that
 * values it accepts are written into the parent's page cache keys itemCache and data.
 */
package caqm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormHost;
import host.HostView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

/** Jobs ASSESS-1..7: assessment forms (caqm_assessform) and the preview or answer of one item (caqm_assessformpreview). */
class AssessJobsTest {

    /**
     * JUnit builds a new instance per test method, so each test starts with its own host.
     */
    private final FormHost host = new FormHost();

    /**
     * Only the Store is reset here; the test that needs applications loads emp.json itself and
     * sets the current user.
     */
    @BeforeEach
    void seed() {
        Store.get().clear();
        Store.get().loadResource("assess.json");
    }

    /**
     * Walks indices 0 to row count minus one and calls getValue(field, i) for each, so an empty
     * entry gives an empty list. Collectors.toList keeps null cells, which assess3Grow needs.
     */
    private static List<Object> col(HostView view, String entry, String field) {
        return java.util.stream.IntStream.range(0, view.getModel().getEntryRowCount(entry))
            .mapToObj(i -> view.getModel().getValue(field, i)).collect(Collectors.toList());
    }

    /**
     * Reads one property, such as "caption", "rateTexts" or "rateScore", from the map of values a
     * control currently displays.
     */
    private static Object shown(HostView view, String key, String what) {
        return ((Control) view.getControl(key)).getShown().get(what);
    }

    /**
     * Opens the preview as a child of parent with a HashMap copy of params under "params"; the
     * callers pass immutable Map.of maps.
     */
    private HostView preview(HostView parent, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("caqm_assessformpreview");
        p.setCustomParam("params", new java.util.HashMap<>(params));
        return host.open(p, parent);
    }

    @Test
    @DisplayName("ASSESS-1 opening stored forms of the three types fills their editing entries")
    void assess1() {
        // Opening 60001 puts the form name into the title after "认证考核形式-", fills the option tags,
        // shows only the option controls and caches skipValidateVersionChange as "1".
        HostView view = host.open("caqm_assessform", 60001L);
        assertEquals("认证考核形式-Three grades", view.getTitle());
        assertEquals(List.of("Good", "OK", "Poor"), col(view, "entryoption", "optiontag"));
        assertFalse(view.isVisible("ratebutton4") || view.isVisible("radiofield2") || view.isVisible("scoreflex"));
        assertTrue(view.isVisible("optionflex") && view.isVisible("labelpreview") && view.isVisible("low0"));
        assertEquals("1", view.getPageCache().get("skipValidateVersionChange"));

        // 60002 has two rows, 0–60 and 60–100. The "#1" suffix addresses row 1, whose high is
        // locked because it is the last row, and that last row's expression is "20".
        view = host.open("caqm_assessform", 60002L);
        assertEquals(List.of(BigDecimal.ZERO, new BigDecimal(60)), col(view, "entryscore", "low2"));
        assertEquals(List.of(new BigDecimal(60), new BigDecimal(100)), col(view, "entryscore", "high2"));
        assertEquals(List.of("fails", "passes"), col(view, "entryscore", "scoreins"));
        assertFalse(view.isEnabled("high2#1"));
        assertEquals("20", view.getModel().getValue("expression", 1));
        assertTrue(view.isVisible("low2") && !view.isVisible("low0"));

        view = host.open("caqm_assessform", 60003L);
        assertEquals(List.of("1颗", "2颗", "3颗"), col(view, "entrystaroption", "staroptionnum"));
        assertEquals("Excellent performance!", view.getModel().getValue("staroptiontag", 0));
        // A form opened with a null id is new; its title is left null.
        assertNull(host.open("caqm_assessform", null).getTitle(), "a plain new form keeps its title");
    }

    @Test
    @DisplayName("ASSESS-2 a first choice applies directly; a switch asks and, on Yes, clears the old settings")
    void assess2() {
        // A first choice on a new form applies directly, with no confirm and no cached old type,
        // and the star entry gets its 3 default rows.
        HostView view = host.open("caqm_assessform", null);
        host.setValue(view, "reviewtype", "30", -1);
        assertNull(view.getConfirm());
        assertNull(view.getPageCache().get("oldreviewtype"));
        assertEquals(List.of("1颗", "2颗", "3颗"), col(view, "entrystaroption", "staroptionnum"));
        assertTrue(view.isVisible("staroptionflex") && view.isVisible("labelpreview"));

        // Switching 60001 from type 10 to 20 asks first. Yes resets the range to 0, decimal to "0"
        // and partition to 1, leaving a single score row with expression "20". It empties the
        // options and removes both cached type keys.
        view = host.open("caqm_assessform", 60001L);
        host.setValue(view, "reviewtype", "20", -1);
        assertEquals("切换后，将清空已填写的选项，是否确认切换？", view.getConfirm()[0]);
        host.answer(view, true);
        assertEquals(0, view.getModel().getValue("rangelow"));
        assertEquals(0, view.getModel().getValue("rangehigh"));
        assertEquals("0", view.getModel().getValue("decimal"));
        assertEquals(1, view.getModel().getValue("partition"));
        assertEquals(List.of("20"), col(view, "entryscore", "expression"));
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("high0", 0));
        assertTrue(view.getModel().getEntryEntity("entryoption").isEmpty());
        assertFalse(view.isVisible("optionflex") || view.isVisible("labelnotscore"));
        assertTrue(view.isVisible("scoreflex"));
        assertNull(view.getPageCache().get("oldreviewtype"));
        assertNull(view.getPageCache().get("newreviewtype"));
    }

    @Test
    @DisplayName("ASSESS-2 declining the switch restores the old type and keeps its options")
    void assess2Declined() {
        // No restores reviewtype "10" and keeps the three stored options, and the cached old type
        // is removed as well.
        HostView view = host.open("caqm_assessform", 60001L);
        host.setValue(view, "reviewtype", "20", -1);
        host.answer(view, false);
        assertEquals("10", view.getModel().getValue("reviewtype"));
        assertEquals(3, view.getModel().getEntryEntity("entryoption").size());
        assertNull(view.getPageCache().get("oldreviewtype"));
    }

    @Test
    @DisplayName("ASSESS-3 range and partition build contiguous rows; a row's high becomes the next row's low")
    void assess3() {
        // Range 0..100 split into 3 rows gives expressions "10", "10", "20": only the last row
        // gets "20". Row 0 starts at rangelow 0, row 2 ends at rangehigh 100, and the last high is
        // locked.
        HostView view = host.open("caqm_assessform", null);
        host.setValue(view, "reviewtype", "20", -1);
        host.setValue(view, "rangelow", 0, -1);
        host.setValue(view, "rangehigh", 100, -1);
        host.setValue(view, "partition", 3, -1);
        assertEquals(List.of("10", "10", "20"), col(view, "entryscore", "expression"));
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("low0", 0));
        assertEquals(new BigDecimal(100), view.getModel().getValue("high0", 2));
        assertFalse(view.isEnabled("high0#2"));
        // Setting row 0's high to 60 copies 60 into row 1's low, which keeps the rows contiguous.
        host.setValue(view, "high0", "60", 0);
        assertEquals(new BigDecimal(60), view.getModel().getValue("low0", 1));
        // Partition 11 falls outside 1..10 and leaves 3 rows; partition 2 then shrinks to two
        // rows, the last ending at 100.
        host.setValue(view, "partition", 11, -1);
        assertEquals(3, view.getModel().getEntryRowCount("entryscore"), "a partition outside 1..10 is ignored");
        host.setValue(view, "partition", 2, -1);
        assertEquals(List.of("10", "20"), col(view, "entryscore", "expression"));
        assertEquals(new BigDecimal(100), view.getModel().getValue("high0", 1));
    }

    @Test
    @DisplayName("ASSESS-3 growing the partition reopens the old last row and chains the new rows")
    void assess3Grow() {
        // Growing 60002 from 2 to 4 rows gives lows 0, 60, 0, null. Old last row 1 gets high 0 and
        // is unlocked, and new last row 3 ends at 100.
        HostView view = host.open("caqm_assessform", 60002L);
        host.setValue(view, "partition", 4, -1);
        // Arrays.asList is needed because List.of rejects the null low of row 3.
        assertEquals(Arrays.asList(BigDecimal.ZERO, new BigDecimal(60), BigDecimal.ZERO, null), col(view, "entryscore", "low2"));
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("high2", 1));
        assertTrue(view.isEnabled("high2#1"));
        assertEquals(new BigDecimal(100), view.getModel().getValue("high2", 3));
    }

    @Test
    @DisplayName("ASSESS-3 a high not above its row's low is refused and cleared")
    void assess3HighBelowLow() {
        // Partition 3 gives three rows. Row 0's high 60 becomes row 1's low, so a high of 50 on
        // row 1 is refused (reported as 第2行) and cleared, and row 2's low stays 0.
        HostView view = host.open("caqm_assessform", 60002L);
        host.setValue(view, "partition", 3, -1);
        host.setValue(view, "high2", "60", 0);
        host.setValue(view, "high2", "50", 1);
        assertEquals("详细配置第2行：“最高分”需大于“最低分”。", view.getConfirm()[0]);
        assertNull(view.getModel().getValue("high2", 1));
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("low2", 2), "the refused high does not reach the next row");
    }

    @Test
    @DisplayName("ASSESS-3 a range whose high is not above its low is refused and the high cleared")
    void assess3RangeInverted() {
        // rangehigh 50 is not above rangelow 100, so a tip is raised and rangehigh is cleared to
        // null.
        HostView view = host.open("caqm_assessform", 60002L);
        host.setValue(view, "rangelow", 100, -1);
        host.setValue(view, "rangehigh", 50, -1);
        assertTrue(view.getNotifications().contains("tip: 能力素质项的最高分应大于最低分。"));
        assertNull(view.getModel().getValue("rangehigh"));
    }

    @Test
    @DisplayName("ASSESS-4 options are added up to 10, an 11th is refused; star rows follow starnum 3..10")
    void assess4() {
        // 60001 starts with 3 options: one newentry makes 4 and six more make 10, so the next call
        // fails and raises the tip.
        HostView view = host.open("caqm_assessform", 60001L);
        assertTrue(view.invokeOperation("newentry").isSuccess());
        assertEquals(4, view.getModel().getEntryRowCount("entryoption"));
        for (int i = 0; i < 6; i++) {
            view.invokeOperation("newentry");
        }
        assertFalse(view.invokeOperation("newentry").isSuccess(), "an 11th option is refused");
        assertEquals(10, view.getModel().getEntryRowCount("entryoption"));
        assertTrue(view.getNotifications().contains("tip: 最多可配置10个选项。"));

        // starnum 5 builds 1颗 to 5颗; 11 is ignored and keeps 5 rows, while 4 shrinks the entry to
        // 4.
        view = host.open("caqm_assessform", 60003L);
        host.setValue(view, "starnum", 5, -1);
        assertEquals(List.of("1颗", "2颗", "3颗", "4颗", "5颗"), col(view, "entrystaroption", "staroptionnum"));
        host.setValue(view, "starnum", 11, -1);
        assertEquals(5, view.getModel().getEntryRowCount("entrystaroption"));
        host.setValue(view, "starnum", 4, -1);
        assertEquals(4, view.getModel().getEntryRowCount("entrystaroption"));
    }

    @Test
    @DisplayName("ASSESS-5 saving writes the editing entry of the type back to entryentity")
    void assess5() {
        // Saving 60002 copies each score row into entryentity: scorelow 0 and 60, scorehigh 100 on
        // the last row, the edited description "low" and entryboid 60201 for row 0. Afterwards the
        // model is no longer marked changed.
        HostView view = host.open("caqm_assessform", 60002L);
        host.setValue(view, "scoreins", "low", 0);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertFalse(view.getModel().getDataChanged());
        DynamicObjectCollection rows = Store.get().load("caqm_assessform", 60002L).getDynamicObjectCollection("entryentity");
        assertEquals(List.of("0", "60"), rows.stream().map(r -> r.getBigDecimal("scorelow").toPlainString()).collect(Collectors.toList()));
        assertEquals(new BigDecimal(100), rows.get(1).getBigDecimal("scorehigh"));
        assertEquals("low", rows.get(0).getString("scoredescription"));
        assertEquals(60201L, rows.get(0).getLong("entryboid"));

        // An edited option tag reaches the stored entryentity after save.
        view = host.open("caqm_assessform", 60001L);
        host.setValue(view, "optiontag", "Great", 0);
        view.invokeOperation("save");
        assertEquals("Great", Store.get().load("caqm_assessform", 60001L).getString("entryentity.scoretag"));

        // Saving with the star entry emptied still writes 3 rows to entryentity.
        view = host.open("caqm_assessform", 60003L);
        view.getModel().deleteEntryData("entrystaroption");
        view.invokeOperation("save");
        assertEquals(3, Store.get().load("caqm_assessform", 60003L).getDynamicObjectCollection("entryentity").size(),
            "an empty star entry gets its 3 default rows");
    }

    @Test
    @DisplayName("ASSESS-6 hovering a preview button opens the tip with the settings of the type")
    void assess6() {
        // The tip view opened on hover receives the hovered control key and, for options, the tags
        // as a JSON array.
        HostView view = host.open("caqm_assessform", 60001L);
        host.showTips(view, "btn_previewoption");
        FormShowParameter tip = host.current().getFormShowParameter();
        assertEquals("btn_previewoption", tip.getCustomParam("ctlKey"));
        assertEquals("[\"Good\",\"OK\",\"Poor\"]", ((Map<?, ?>) tip.getCustomParam("params")).get("optionTags"));

        // For stars the tip gets starnum 3 and the texts as a JSON array; the first is a shortened
        // form of the stored tag "Excellent performance!".
        host.showTips(host.open("caqm_assessform", 60003L), "btn_previewscore");
        Map<?, ?> params = host.current().getFormShowParameter().getCustomParam("params");
        assertEquals(3, params.get("starnum"));
        assertEquals("[\"Excellent ...\",\"Fine\",\"Top\"]", params.get("starTexts"));

        // For scores the tip gets decimal as the string "2" and the range bounds as numbers 0 and
        // 100.
        host.showTips(host.open("caqm_assessform", 60002L), "btn_previewscore");
        params = host.current().getFormShowParameter().getCustomParam("params");
        assertEquals(List.of("2", 0, 100), List.of(params.get("decimal"), params.get("rangelow"), params.get("rangehigh")));
    }

    @Test
    @DisplayName("ASSESS-7 a score inside the range reaches the parent's cache; one outside only marks the item unfinished")
    void assess7() {
        // The parent's cache mimics an item being answered: the current item 7001 in group G1, its
        // itemCache entry and the data tree holding that item.
        HostView parent = host.open("caqm_assessform", 60001L);
        parent.getPageCache().put("currItemId", "7001");
        parent.getPageCache().put("currRootGroupId", "G1");
        parent.getPageCache().put("itemCache", "{\"7001\":{\"itemId\":\"7001\"}}");
        parent.getPageCache().put("data", "[{\"topGroupId\":\"G1\",\"capItems\":[{\"itemId\":\"7001\"}]}]");
        // A score preview with 2 decimals over 0..100 builds one DecimalField item with scale 2,
        // precision 15 and data scope "[0,100]", and hides flexpanelap1 and flexpanelap3.
        HostView view = preview(parent, Map.of("reviewtype", "20", "decimal", "2", "rangelow", 0, "rangehigh", 100));
        Map<?, ?> field = (Map<?, ?>) ((List<?>) view.getMetadata().get("previewscore").get("items")).get(0);
        assertEquals("得分：", field.get("name"));
        assertEquals(Map.of("type", "DecimalField", "name", "", "scale", 2, "precision", 15, "dataScope", "[0,100]", "zeroShow", true),
            field.get("field"));
        assertFalse(view.isVisible("flexpanelap1") || view.isVisible("flexpanelap3"));

        // 85 lies inside 0..100, so it is stored as item 7001's value and the item is marked
        // finished in data.
        host.setValue(view, "decimalfield", "85", -1);
        assertEquals("85", value(parent));
        assertEquals("[{\"topGroupId\":\"G1\",\"capItems\":[{\"itemId\":\"7001\",\"finished\":true}]}]", parent.getPageCache().get("data"));
        // 120 lies outside the range: the stored value stays "85" and the item is marked finished
        // false.
        host.setValue(view, "decimalfield", "120", -1);
        assertEquals("85", value(parent));
        assertTrue(parent.getPageCache().get("data").contains("\"finished\":false"));
    }

    /**
     * Parses the parent's itemCache JSON and returns the value stored for item 7001.
     */
    private static Object value(HostView parent) {
        Map<?, ?> items = SerializationUtils.fromJsonString(parent.getPageCache().get("itemCache"), Map.class);
        return ((Map<?, ?>) items.get("7001")).get("value");
    }

    @Test
    @DisplayName("ASSESS-7 in the preview embedded in an application: stored options are preset; 2.5 stars are saved as 2 and preset again")
    void assess7StarsAndOptions() {
        // emp.json is loaded on top of assess.json, and user 80001 opens employee application
        // 80001 with its embedded self-assessment card.
        Store.get().loadResource("emp.json");
        kd.bos.context.RequestContext.get().setCurrUserId(80001L);
        HostView bill = host.open("caqm_empapplybill", 80001L);
        HostView view = host.card(bill, "selfassessflex");
        // The stored option answer is preset: the second radio is captioned "OK", radiogroupfield
        // holds "1" and no fourth radio shows.
        assertEquals("OK", shown(view, "radiofield2", "caption"));
        assertEquals("1", view.getModel().getValue("radiogroupfield"));
        assertFalse(view.isVisible("radiofield4"));
        // Choosing level 80515 makes the card show three star buttons with the texts of the star
        // form.
        host.setValue(bill, "cerlevel", 80515L, -1);
        view = host.card(bill, "selfassessflex");
        assertTrue(view.isVisible("ratebutton3") && !view.isVisible("ratebutton4"));
        assertEquals(List.of("Excellent performance!", "Fine", "Top"), shown(view, "ratebutton3", "rateTexts"));
        // Entering 2.5 stars stores "2" as item 80401's value in the bill's itemCache.
        host.setValue(view, "ratebutton3", "2.5", -1);
        assertEquals("2", ((Map<?, ?>) SerializationUtils.fromJsonString(bill.getPageCache().get("itemCache"), Map.class)
            .get("80401")).get("value"));
        // Switching the menu back to item 80401 rebuilds the card, and the star control is preset
        // to 2.
        host.customEvent(bill, "customcontrolap", "changeMenu", "{\"itemId\":\"80401\",\"topGroupId\":\"80301\"}");
        assertEquals(new BigDecimal(2), shown(host.card(bill, "selfassessflex"), "ratebutton3", "rateScore"));
    }
}
