/*
 * Tests RetrievalItemUpgradeService and RetrievalUpgradeUService against records saved into the
 * DataStore, which is emptied before each test. upgrade is fed old retrieval items, wtp_calelement
 * records and two rules. The tests then check the filled item fields, the elements copied as
 * items, and the preset flags and field ids written into the rules. A second upgrade test reads
 * the result back through RetrievalRuleHelper's preview. upgradeCtrlStrategy is checked for the
 * org, long number and control strategy fields it fills, and the upgrade result for which id lists
 * it names.
 */
package kd.wtc.wtbd.business.retrieval;

import static kd.testutil.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.impl.DataStore;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCOrgUnitServiceHelper;

class RetrievalItemUpgradeServiceTest {

    /**
     * Both old items and elements copied by the upgrade are read back by id through this helper,
     * so element ids double as item ids.
     */
    private static final HRBaseServiceHelper ITEMS = new HRBaseServiceHelper("wtbd_scenefieldcfg");
    private static final HRBaseServiceHelper RULES = new HRBaseServiceHelper("wtbd_scenerulecfg");

    @BeforeEach
    void setUp() {
        DataStore.get().clear();
    }

    @AfterEach
    void tearDown() {
        // Restores the default root org id that upgradeCtrlStrategyFillsMissingOrgFields changes,
        // because the result test expects 100000 as the assigned org.
        WTCOrgUnitServiceHelper.setHRDefaultRootOrgId(100000L);
    }


    /**
     * Saves a rule whose one entry has item 10 as input object and two sub-entries. The first
     * names field X1 by number only, and the tests expect the upgrade to turn it into field id 11.
     * The second already points at element 104, and the tests expect it to be left as it is.
     */
    private static DynamicObject rule(long id, boolean preset, String groupType) {
        DynamicObject rule = RULES.generateEmptyDynamicObject();
        rule.set("id", id);
        rule.set("issyspreset", preset);
        rule.set("grouptype", groupType);
        DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
        entry.set("inputobject", 10L);
        entry.getDynamicObjectCollection("subentryentity").addNew().set("fieldnumber", "X1");
        entry.getDynamicObjectCollection("subentryentity").addNew().set("fieldid", 104L);
        return RULES.saveOne(rule);
    }

    @Test
    void upgradeFillsOldItemsCopiesElementsAndMarksRules() {
        // Item 10 is the parent of X1, and its numberx P01 is the fourth part of the expected
        // unique code CT$A$A$P01$X1.
        save("wtbd_scenefieldcfg", "id", 10L, "number", "P01", "numberx", "P01", "category", "1");
        save("wtbd_scenefieldcfg", "id", 11L, "number", "X1", "name", "Old", "category", "1", "type", "number",
                "issyspreset", true, "parent", 10L);
        // Of the eletype "1" records, the two without a parent are expected at index 1 and 2 in
        // place of 5 and 6. AE1, which sits under 102, is expected to keep index 7 and to get
        // category "3".
        save("wtp_calelement", "id", 101L, "eletype", "1", "number", "BI", "index", 5);
        save("wtp_calelement", "id", 102L, "eletype", "1", "number", "AE", "index", 6);
        save("wtp_calelement", "id", 103L, "eletype", "1", "number", "AE1", "index", 7, "parent", 102L);
        // The eletype "2" records map to a way by flags. Preset E1 with datatype "1" is expected
        // as way "3", type number and scale "6". Preset E2 with datatype "2" is expected as way
        // "1" and type string. Non-preset E3 is expected as way "2".
        save("wtp_calelement", "id", 104L, "eletype", "2", "number", "E1", "datatype", "1", "issyspreset", true,
                "parent", 103L);
        save("wtp_calelement", "id", 105L, "eletype", "2", "number", "E2", "datatype", "2", "issyspreset", true,
                "parent", 101L);
        save("wtp_calelement", "id", 106L, "eletype", "2", "number", "E3", "issyspreset", false, "parent", 101L);
        // This element shares id 11 with the old item X1, and the test expects X1's name "Old" to
        // survive, so an existing item is not overwritten by the copy.
        save("wtp_calelement", "id", 11L, "eletype", "2", "number", "E4", "name", "Element", "parent", 101L);
        // The preset rule has no group type. The custom rule already has group type "2".
        rule(201L, true, null);
        rule(202L, false, "2");

        new RetrievalItemUpgradeService().upgrade();

        // X1 had only number, name, category, type, preset flag and parent. The rest is expected
        // to be filled, with numberx taken from number.
        DynamicObject x1 = ITEMS.loadSingle(11L);
        assertEquals("1", x1.getString("grouptype"));
        assertEquals("3", x1.getString("way"));
        assertEquals("CT$A$A$P01$X1", x1.getString("uniquecode"));
        assertEquals("6", x1.getString("scale"));
        assertEquals("1", x1.getString("tailprocessing"));
        assertEquals("X1", x1.getString("numberx"));
        assertEquals("Old", x1.getString("name"));

        assertEquals(1, ITEMS.loadSingle(101L).getInt("index"));
        assertEquals(2, ITEMS.loadSingle(102L).getInt("index"));
        DynamicObject ae1 = ITEMS.loadSingle(103L);
        assertEquals(7, ae1.getInt("index"));
        assertEquals("3", ae1.getString("category"));
        assertEquals(102L, ae1.getLong("parent"));
        DynamicObject e1 = ITEMS.loadSingle(104L);
        assertEquals("3", e1.getString("way"));
        assertEquals("number", e1.getString("type"));
        assertEquals("6", e1.getString("scale"));
        assertEquals("1", ITEMS.loadSingle(105L).getString("way"));
        assertEquals("string", ITEMS.loadSingle(105L).getString("type"));
        assertEquals("2", ITEMS.loadSingle(106L).getString("way"));

        // The preset rule is expected to get group type "1" and true preset flags on its entry and
        // first sub-entry.
        DynamicObject preset = RULES.loadSingle(201L);
        assertEquals("1", preset.getString("grouptype"));
        DynamicObject entry = preset.getDynamicObjectCollection("entryentity").get(0);
        assertTrue(entry.getBoolean("entryispreset"));
        DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").get(0);
        assertTrue(sub.getBoolean("fieldissyspreset"));
        assertEquals(11L, sub.getLong("fieldid.id"));
        assertEquals(104L, entry.getDynamicObjectCollection("subentryentity").get(1).getLong("fieldid.id"));

        // The custom rule is expected to keep group type "2" and to get false flags. Its X1
        // sub-entry still resolves to item 11.
        DynamicObject custom = RULES.loadSingle(202L);
        assertEquals("2", custom.getString("grouptype"));
        DynamicObject customEntry = custom.getDynamicObjectCollection("entryentity").get(0);
        assertFalse(customEntry.getBoolean("entryispreset"));
        assertFalse(customEntry.getDynamicObjectCollection("subentryentity").get(0).getBoolean("fieldissyspreset"));
        assertEquals(11L, customEntry.getDynamicObjectCollection("subentryentity").get(0).getLong("fieldid.id"));
    }

    // the field ids filled in by the upgrade show their item names in the rule preview
    @Test
    void upgradedFieldIdsShowItemNamesInPreview() {
        save("wtbd_scenefieldcfg", "id", 10L, "number", "G1", "category", "2");
        save("wtbd_scenefieldcfg", "id", 11L, "number", "X1", "name", "Night hours", "category", "1", "parent", 10L);
        rule(201L, false, "1");

        new RetrievalItemUpgradeService().upgrade();

        // After the upgrade, the sub-entry that named X1 only by number is expected to show as
        // item 11 with that item's name in the preview.
        List<TreeNode> nodes = RetrievalRuleHelper.getRetrievalRulePreviewTreeNodes(RetrievalRuleHelper.queryRuleById(201L));
        assertEquals("11", nodes.get(0).getChildren().get(0).getId());
        assertEquals("Night hours", nodes.get(0).getChildren().get(0).getText());
    }

    @Test
    void upgradeCtrlStrategyFillsMissingOrgFields() {
        // Org fields left empty are expected to take this root org: createorg and org of child
        // items, and useorg of configs and rules.
        WTCOrgUnitServiceHelper.setHRDefaultRootOrgId(1234L);
        // The group already has a long number, a createorg, a control strategy and a masterid. The
        // only change expected on it is useorg set to 0.
        save("wtbd_scenefieldcfg", "id", 301L, "number", "G", "numberx", "G", "longnumber", "G", "createorg", 5L,
                "ctrlstrategy", "1", "masterid", 301L);
        save("wtbd_scenefieldcfg", "id", 302L, "numberx", "B", "parent", 301L);
        // a child saved before its parent, both without long number
        save("wtbd_scenefieldcfg", "id", 303L, "numberx", "C", "parent", 304L);
        // Item 303 was saved before its parent 304, and neither has a long number. The expected
        // "G.P.C" therefore shows long numbers built down from the root rather than in save order.
        save("wtbd_scenefieldcfg", "id", 304L, "numberx", "P", "parent", 301L);
        save("wtbd_retrievalconfig", "id", 401L, "createorg", 7L, "ctrlstrategy", "1");
        save("wtbd_scenerulecfg", "id", 501L);

        new RetrievalItemUpgradeService().upgradeCtrlStrategy();

        assertEquals(0L, ITEMS.loadSingle(301L).getLong("useorg"));
        DynamicObject child = ITEMS.loadSingle(302L);
        assertEquals("G.B", child.getString("longnumber"));
        assertEquals("G.P.C", ITEMS.loadSingle(303L).getString("longnumber"));
        assertEquals("G.P", ITEMS.loadSingle(304L).getString("longnumber"));
        // A child item is expected to take its number from numberx, control strategy "5" and its
        // own id as masterid. Its assigntype is expected to stay null.
        assertEquals("B", child.getString("number"));
        assertEquals(1234L, child.getLong("createorg"));
        assertEquals(1234L, child.getLong("org"));
        assertEquals("5", child.getString("ctrlstrategy"));
        assertEquals(302L, child.getLong("masterid"));
        assertNull(child.getString("assigntype"));

        // The config is expected to keep its createorg 7 and strategy "1", but to get the root org
        // as useorg and its own id as masterid.
        DynamicObject config = new HRBaseServiceHelper("wtbd_retrievalconfig").loadSingle(401L);
        assertEquals(7L, config.getLong("createorg"));
        assertEquals(1234L, config.getLong("useorg"));
        assertEquals("1", config.getString("ctrlstrategy"));
        assertEquals(401L, config.getLong("masterid"));

        // A rule is expected to get the root org as useorg, strategy "5", assigntype "1" and its
        // own id as masterid.
        DynamicObject rule = RULES.loadSingle(501L);
        assertEquals(1234L, rule.getLong("useorg"));
        assertEquals("5", rule.getString("ctrlstrategy"));
        assertEquals("1", rule.getString("assigntype"));
        assertEquals(501L, rule.getLong("masterid"));
    }

    @Test
    void upgradeResultNamesOnlyNonEmptyLists() {
        // The first and third lists hold item and rule ids, and each id is expected to map to org
        // 100000 under its entity. The empty second list adds no entity.
        UpgradeResult result = new RetrievalUpgradeUService(List.of(1L, 2L), Collections.emptyList(), List.of(3L))
                .afterExecuteSqlWithResult("", "", "wtc", "");

        assertTrue(result.isSuccess());
        assertEquals(Map.of("wtbd_scenefieldcfg", Map.of(1L, 100000L, 2L, 100000L),
                "wtbd_scenerulecfg", Map.of(3L, 100000L)), result.getAssignedOrgs());
        // With all three lists empty, no assigned orgs are expected.
        assertTrue(new RetrievalUpgradeUService(List.of(), List.of(), List.of())
                .afterExecuteSqlWithResult("", "", "wtc", "").getAssignedOrgs().isEmpty());
    }
}
