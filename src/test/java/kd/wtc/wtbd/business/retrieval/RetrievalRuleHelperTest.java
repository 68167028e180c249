/*
 * Tests RetrievalRuleHelper's preview tree, its reference checks and its rule lookups against
 * records saved into the DataStore, which is emptied before each test. The private helpers build
 * the inputs. rule saves a rule whose one use config applies to an attendance entity. extendedRule
 * saves one with assigntype "2" and one apply scope org. cond writes condition JSON holding one
 * param and an optional conditionRuleId. Item checks pass a map of param key to item id and read a
 * RetrievalRefCheckRes. Rule checks pass rule ids and apply orgs and get results keyed by rule id.
 */
package kd.wtc.wtbd.business.retrieval;

import static kd.testutil.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.id.ID;
import kd.bos.orm.impl.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalRule;
import kd.wtc.wtbd.common.vo.retrieval.RetrievalRefCheckRes;

class RetrievalRuleHelperTest {

    @BeforeEach
    void clearStore() {
        DataStore.get().clear();
    }

    // Formula rule -> parent > categories (by index) > fields (entry order), display names
    @Test
    void formulaRulePreviewIsSortedCategoryTree() {
        // Cat1 has index 2 and Cat2 index 1, so Cat2 is expected first whatever the entry order.
        // F0 hangs directly under Top.
        long top = save("wtbd_scenefieldcfg", "name", "Top", "category", "3", "index", 0).getLong("id");
        long cat1 = save("wtbd_scenefieldcfg", "name", "Cat1", "category", "2", "index", 2, "parent", top).getLong("id");
        long cat2 = save("wtbd_scenefieldcfg", "name", "Cat2", "category", "2", "index", 1, "parent", top).getLong("id");
        long f1 = save("wtbd_scenefieldcfg", "name", "F1", "category", "1", "parent", cat1).getLong("id");
        long f2 = save("wtbd_scenefieldcfg", "name", "F2", "category", "1", "parent", cat1).getLong("id");
        long f3 = save("wtbd_scenefieldcfg", "name", "F3", "category", "1", "parent", cat2).getLong("id");
        long f0 = save("wtbd_scenefieldcfg", "name", "F0", "category", "1", "parent", top).getLong("id");
        // The formula rule is not saved. It is passed straight to the preview, which needs only
        // its entries.
        DynamicObject rule = new HRBaseServiceHelper("wtbd_scenerulecfg").generateEmptyDynamicObject();
        rule.set("id", PreDataRetrievalRule.PD_1070_S);
        // F2 is shown as "Shown2" and F1, which has no display name, falls back to its item name.
        // Both are expected in entry order rather than by name.
        addEntry(rule, cat1, f2, "Shown2", f1, null);
        // This entry's input object is Cat2, but F0's parent is Top. F0 is therefore expected
        // under Top after the categories, and only F3 under Cat2.
        addEntry(rule, cat2, f0, null, f3, null);

        List<TreeNode> roots = RetrievalRuleHelper.getRetrievalRulePreviewTreeNodes(rule);
        assertEquals(List.of("Top"), texts(roots));
        TreeNode topNode = roots.get(0);
        assertEquals(List.of("Cat2", "Cat1", "F0"), texts(topNode.getChildren()));
        assertEquals(List.of("Shown2", "F1"), texts(topNode.getChildren().get(1).getChildren()));
        assertEquals(List.of("F3"), texts(topNode.getChildren().get(0).getChildren()));
        // Category nodes carry the parent item id as parent id.
        assertEquals(String.valueOf(top), topNode.getChildren().get(0).getParentid());
    }

    @Test
    void otherRulePreviewIsFlatEntryTreeAndNullIsEmpty() {
        HRBaseServiceHelper items = new HRBaseServiceHelper("wtbd_scenefieldcfg");
        long name = save("wtbd_scenefieldcfg", "name", "Name").getLong("id");
        long dept = save("wtbd_scenefieldcfg", "name", "Dept").getLong("id");
        DynamicObject rule = new HRBaseServiceHelper("wtbd_scenerulecfg").generateEmptyDynamicObject();
        // A rule other than PD_1070_S is expected to give one node per entry: id is the input
        // object, text is the input name, and there is one child per sub-entry.
        rule.set("id", PreDataRetrievalRule.PD_1010_S);
        DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
        entry.set("inputobject", "hrpi_person");
        entry.set("inputname", "Person");
        // This sub-entry has no display name, so the item name "Name" is shown. The next one shows
        // "Department" in place of "Dept", and its child id is the item id.
        entry.getDynamicObjectCollection("subentryentity").addNew().set("fieldid", items.loadSingle(name));
        DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
        sub.set("fieldid", items.loadSingle(dept));
        sub.set("fielddisplayname", "Department");

        List<TreeNode> nodes = RetrievalRuleHelper.getRetrievalRulePreviewTreeNodes(rule);
        assertEquals(List.of("Person"), texts(nodes));
        assertEquals("hrpi_person", nodes.get(0).getId());
        assertEquals(List.of("Name", "Department"), texts(nodes.get(0).getChildren()));
        assertEquals(String.valueOf(dept), nodes.get(0).getChildren().get(1).getId());
        // A null rule gives an empty list, not an exception.
        assertTrue(RetrievalRuleHelper.getRetrievalRulePreviewTreeNodes(null).isEmpty());
    }

    // Deleted item keys, then the wtp_otbaseset record (datastatus filtered) using one
    @Test
    void deletedItemKeysFoundInOtBaseSetCondition() {
        // The number "obj" of the belong object becomes the middle part of amt's key.
        DynamicObject belongObj = new DynamicObject(new DynamicObjectType("bos_entityobject"));
        belongObj.set("id", "obj");
        belongObj.set("number", "obj");
        long amt = save("wtbd_scenefieldcfg", "number", "amt", "type", "decimal", "belongobj", belongObj).getLong("id");
        long dept = save("wtbd_scenefieldcfg", "number", "dept", "type", "dynamicObject").getLong("id");
        // A decimal item with a belong object gives prefix.object.number. A dynamicObject item
        // gives prefix.number.id. Each value is the item id as a string.
        Map<String, String> keys = RetrievalRuleHelper.getDeletedParamKeyMap("inp", List.of(amt, dept));
        assertEquals(Map.of("inp.obj.amt", String.valueOf(amt), "inp.dept.id", String.valueOf(dept)), keys);

        rule(PreDataRetrievalRule.PD_1010_S, "wtp_otbaseset");
        // OT-0, with datastatus "-1", is skipped even though its condition matches. OT-1, with
        // status "1", is expected as the reference and supplies the number and the creating org
        // name.
        save("wtp_otbaseset", "number", "OT-0", "datastatus", "-1", "createorg", org(100L, "HQ"),
                "daterangecondition", cond(null, "inp.obj.amt"));
        save("wtp_otbaseset", "number", "OT-1", "datastatus", "1", "createorg", org(100L, "HQ"),
                "daterangecondition", cond(null, "inp.obj.amt"));
        RetrievalRefCheckRes res = RetrievalRuleHelper.checkRetrievalItemUsedByCt(keys, PreDataRetrievalRule.PD_1010_S);
        assertTrue(res.isRef());
        assertEquals("OT-1", res.getRefNumber());
        assertEquals("HQ", res.getRefOrgName());
        // The item id is looked up from the key map by the matched param.
        assertEquals(amt, res.getRefItemId());
        assertEquals("inp.obj.amt", res.getRefParam());
        // A key that appears in no condition gives no reference.
        assertFalse(RetrievalRuleHelper.checkRetrievalItemUsedByCt(Map.of("inp.other", "5"), PreDataRetrievalRule.PD_1010_S).isRef());
        // formula rules are never scanned
        assertFalse(RetrievalRuleHelper.checkRetrievalItemUsedByCt(keys, PreDataRetrievalRule.PD_1070_S).isRef());
    }

    @Test
    void vaBaseSetPersonInfoCountsAsItemForPd1040() {
        // personinfo is a comma-separated field list. For PD_1040_S, its listed field is expected
        // to count as a reference to the item id in the first map, and the param key is found by
        // that id. A different id in the second map gives no reference.
        save("wtp_vabaseset", "personinfo", "hrpi_x.other, hrpi_pernontspro.marriageregistdate");
        Map<String, String> keys = Map.of("inp.marriage", "1800047119101350912");
        RetrievalRefCheckRes res = RetrievalRuleHelper.checkRetrievalItemUsedByCt(keys, PreDataRetrievalRule.PD_1040_S);
        assertTrue(res.isRef());
        assertEquals(1800047119101350912L, res.getRefItemId());
        assertEquals("inp.marriage", res.getRefParam());
        assertFalse(RetrievalRuleHelper.checkRetrievalItemUsedByCt(Map.of("inp.b", "1827472773874839552"), PreDataRetrievalRule.PD_1040_S).isRef());
    }

    @Test
    void extendedRuleItemCheckNeedsItsOwnConditionRuleId() {
        // A generated id gives an extended rule, unlike the preset PD_ constants.
        long ext = ID.genLongId();
        rule(ext, "wtp_otbaseset");
        Map<String, String> keys = Map.of("inp.amt", "7");
        // For an extended rule, a condition without conditionRuleId does not count. Only OT-2,
        // which names the rule, is found.
        save("wtp_otbaseset", "number", "OT-1", "datastatus", "1", "daterangecondition", cond(null, "inp.amt"));
        assertFalse(RetrievalRuleHelper.checkRetrievalItemUsedByCt(keys, ext).isRef());
        save("wtp_otbaseset", "number", "OT-2", "datastatus", "1", "daterangecondition", cond(ext, "inp.amt"));
        assertEquals("OT-2", RetrievalRuleHelper.checkRetrievalItemUsedByCt(keys, ext).getRefNumber());
    }

    // each attendance entity branch: apply entity -> entity scanned, entry (blank: header), field
    @ParameterizedTest
    @CsvSource({
            "wtp_otcalculrule, wtp_overworkrule, overworkcalentry, limitscope",
            "wtp_swshiftruledialog, wtp_swshiftrule, entryentity, limitscope",
            "wtp_timecutconfig, wtp_timecut, timecutentry, afterdaycond",
            "wtp_qtgenconfigdetail, wtp_qtgenconfig, entryentity, conditionfilter",
            "wtp_travelmeter, wtp_travelmeter, , daterangecondition",
            "wtp_tripcalculrule, wtp_tarvelrule, entryentity, limitscope",
            "wtp_vabaseset, wtp_vabaseset, , daterangecondition",
            "wtp_vacalculrule, wtp_varule, entryentity, limitscope",
            "wtp_exconfig, wtp_exconfig, , limitfilter"})
    void eachAttendanceEntityBranchFindsItsCondition(String applyEntity, String entity, String entry, String field) {
        // Each row puts its apply entity on the use config, and the scan must find the condition
        // in the row's entity, entry and field. A blank CsvSource entry arrives as null, so the
        // condition is then set on the header.
        rule(PreDataRetrievalRule.PD_1020_S, applyEntity);
        DynamicObject dy = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        dy.set("number", "C-1");
        dy.set("datastatus", "1");
        dy.set("createorg", org(100L, "HQ"));
        (entry == null ? dy : dy.getDynamicObjectCollection(entry).addNew()).set(field, cond(null, "inp.amt"));
        new HRBaseServiceHelper(entity).saveOne(dy);
        RetrievalRefCheckRes res = RetrievalRuleHelper.checkRetrievalItemUsedByCt(Map.of("inp.amt", "7"), PreDataRetrievalRule.PD_1020_S);
        assertTrue(res.isRef(), applyEntity);
        assertEquals("C-1", res.getRefNumber());
        assertEquals("HQ", res.getRefOrgName());
    }

    // a rule used by two attendance entities is scanned in the second one too
    @Test
    void ruleOnTwoEntitiesFindsConditionInTheSecond() {
        // The first use config applies to wtp_swshiftruledialog. The second, added here, applies
        // to wtp_timecutconfig.
        rule(PreDataRetrievalRule.PD_1020_S, "wtp_swshiftruledialog");
        long useCfg = save("wtbd_sceneusecfg", "applyentity", "wtp_timecutconfig", "number", "UC2").getLong("id");
        HRBaseServiceHelper rules = new HRBaseServiceHelper("wtbd_scenerulecfg");
        DynamicObject rule = rules.loadSingle(PreDataRetrievalRule.PD_1020_S);
        rule.getDynamicObjectCollection("usecfg").addNew().set("fbasedataid", useCfg);
        rules.saveOne(rule);
        DynamicObject timeCut = new HRBaseServiceHelper("wtp_timecut").generateEmptyDynamicObject();
        timeCut.set("number", "TC-1");
        // Only wtp_timecut holds the condition, in daycond rather than the afterdaycond of the
        // other test. TC-1 has no datastatus or createorg and is still expected as the reference.
        timeCut.getDynamicObjectCollection("timecutentry").addNew().set("daycond", cond(null, "inp.amt"));
        new HRBaseServiceHelper("wtp_timecut").saveOne(timeCut);
        RetrievalRefCheckRes res = RetrievalRuleHelper.checkRetrievalItemUsedByCt(Map.of("inp.amt", "7"), PreDataRetrievalRule.PD_1020_S);
        assertEquals("TC-1", res.getRefNumber());
    }

    @Test
    void dateRangeFormBranchTakesNumberAndOrgFromExConfig() {
        // For wtbd_daterangeform, the condition lives in a wtbd_daterange record whose metanumber
        // and basedataid point at the exconfig. The number and org are expected to come from EX-1.
        rule(PreDataRetrievalRule.PD_1020_S, "wtbd_daterangeform");
        long ex = save("wtp_exconfig", "number", "EX-1", "datastatus", "1", "createorg", org(100L, "HQ")).getLong("id");
        save("wtbd_daterange", "metanumber", "wtp_exconfig", "basedataid", ex, "conditions", cond(null, "inp.amt"));
        RetrievalRefCheckRes res = RetrievalRuleHelper.checkRetrievalItemUsedByCt(Map.of("inp.amt", "7"), PreDataRetrievalRule.PD_1020_S);
        assertEquals("EX-1", res.getRefNumber());
        assertEquals("HQ", res.getRefOrgName());
    }

    // Extended rule referenced in an apply org or org 0; org 300 or a preset rule is not
    @Test
    void extendedRuleUsedByConditionInApplyOrgOrOrgZero() {
        long ext = ID.genLongId();
        rule(ext, "wtp_otbaseset");
        rule(PreDataRetrievalRule.PD_1010_S, "wtp_otbaseset");
        // OT-P names the preset rule and sits in org 100. OT-1 names the extended rule and sits in
        // org 300.
        save("wtp_otbaseset", "number", "OT-P", "datastatus", "1", "createorg", org(100L, "HQ"),
                "daterangecondition", cond(PreDataRetrievalRule.PD_1010_S, "inp.amt"));
        DynamicObject ot = save("wtp_otbaseset", "number", "OT-1", "datastatus", "1", "createorg", org(300L, "Branch"),
                "daterangecondition", cond(ext, "inp.amt"));
        List<Long> rules = List.of(ext, PreDataRetrievalRule.PD_1010_S);
        // Apply org 100 gives no result: the preset rule is not reported, and OT-1's org 300 is
        // not an apply org.
        assertTrue(RetrievalRuleHelper.checkRetrievalRuleUsedByCt(rules, List.of(100L)).isEmpty());

        // With OT-1 moved to org 100 and then given no creating org, the extended rule is expected
        // each time, with its name and OT-1's number.
        for (DynamicObject org : new DynamicObject[] {org(100L, "HQ"), null}) {
            ot.set("createorg", org);
            new HRBaseServiceHelper("wtp_otbaseset").saveOne(ot);
            Map<Long, RetrievalRefCheckRes> res = RetrievalRuleHelper.checkRetrievalRuleUsedByCt(rules, List.of(100L));
            assertEquals(Set.of(ext), res.keySet());
            assertEquals("Rule " + ext, res.get(ext).getRuleName());
            assertEquals("OT-1", res.get(ext).getRefNumber());
        }
    }

    // Another extended rule with the same use config and apply org
    @Test
    void sameOrgExtendedRuleConflicts() {
        // Two extended rules share the use config and the apply org HQ. The check on a is expected
        // to return b's id keyed by the org name.
        long useCfg = save("wtbd_sceneusecfg", "applyentity", "wtp_otbaseset", "number", "UC").getLong("id");
        DynamicObject a = extendedRule(useCfg, org(100L, "HQ"));
        DynamicObject b = extendedRule(useCfg, org(100L, "HQ"));
        assertEquals(Map.of("HQ", b.getLong("id")), RetrievalRuleHelper.checkRetrievalRuleUsedBySameOrg(a));

        // Once b's apply org is moved to 200, the orgs no longer match and no conflict is
        // expected.
        b.getDynamicObjectCollection("applyscope").get(0).set("applyorg", org(200L, "Branch"));
        new HRBaseServiceHelper("wtbd_scenerulecfg").saveOne(b);
        assertTrue(RetrievalRuleHelper.checkRetrievalRuleUsedBySameOrg(a).isEmpty());
    }

    // Use configs of a rule, all grouped by rule, the whole rule
    @Test
    void ruleLookups() {
        long r1 = ID.genLongId();
        long r2 = ID.genLongId();
        // Use configs are linked to rules through scenerule. r1 gets two and r2 one, and r1's are
        // expected in save order.
        save("wtbd_sceneusecfg", "number", "U1", "scenerule", r1);
        save("wtbd_sceneusecfg", "number", "U2", "scenerule", r1);
        save("wtbd_sceneusecfg", "number", "U3", "scenerule", r2);
        DynamicObject rule = new HRBaseServiceHelper("wtbd_scenerulecfg").generateEmptyDynamicObject();
        rule.set("id", r1);
        addEntry(rule, 5L, 6L, "Six");
        new HRBaseServiceHelper("wtbd_scenerulecfg").saveOne(rule);

        assertEquals(List.of("U1", "U2"), numbers(RetrievalRuleHelper.getRelatedUseCfgDyList(r1)));
        // Rule id 0 gives an empty list.
        assertTrue(RetrievalRuleHelper.getRelatedUseCfgDyList(0L).isEmpty());
        Map<Long, List<DynamicObject>> all = RetrievalRuleHelper.getAllRelatedUseCfgMap();
        // Grouping by rule is expected to cover both rules.
        assertEquals(Set.of(r1, r2), all.keySet());
        assertEquals(List.of("U3"), numbers(all.get(r2)));
        DynamicObject loaded = RetrievalRuleHelper.queryRuleById(r1);
        DynamicObject sub = loaded.getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(0);
        assertEquals("Six", sub.getString("fielddisplayname"));
        // A use config names r2, but no r2 rule record was saved, so the lookup gives null.
        assertNull(RetrievalRuleHelper.queryRuleById(r2));
    }


    /** A rule (id given) whose one use config applies to the entity. */
    private static void rule(Long id, String applyEntity) {
        // The use config's number "UC" and the rule name "Rule " plus the id are what the tests
        // compare.
        long useCfg = save("wtbd_sceneusecfg", "applyentity", applyEntity, "number", "UC", "scenerule", id).getLong("id");
        DynamicObject rule = new HRBaseServiceHelper("wtbd_scenerulecfg").generateEmptyDynamicObject();
        rule.set("id", id);
        rule.set("name", "Rule " + id);
        rule.getDynamicObjectCollection("usecfg").addNew().set("fbasedataid", useCfg);
        new HRBaseServiceHelper("wtbd_scenerulecfg").saveOne(rule);
    }

    /**
     * Saves a rule with no id set, so the save assigns one. assigntype "2" makes the tests treat
     * it as extended.
     */
    private static DynamicObject extendedRule(long useCfg, DynamicObject applyOrg) {
        DynamicObject rule = new HRBaseServiceHelper("wtbd_scenerulecfg").generateEmptyDynamicObject();
        rule.set("assigntype", "2");
        rule.getDynamicObjectCollection("usecfg").addNew().set("fbasedataid", useCfg);
        rule.getDynamicObjectCollection("applyscope").addNew().set("applyorg", applyOrg);
        return new HRBaseServiceHelper("wtbd_scenerulecfg").saveOne(rule);
    }

    /** An entry of the input object with sub-entries given as pairs of field id and display name. */
    private static void addEntry(DynamicObject rule, long inputObject, Object... fields) {
        // fields must come in pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // fields[i + 1].
        DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
        entry.set("inputobject", inputObject);
        for (int i = 0; i < fields.length; i += 2) {
            DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
            sub.set("fieldid", fields[i]);
            sub.set("fielddisplayname", fields[i + 1]);
        }
    }

    private static DynamicObject org(long id, String name) {
        // The org object is not saved. It is set as an embedded value, and the checks read its
        // name.
        DynamicObject org = new DynamicObject(new DynamicObjectType("bos_org"));
        org.set("id", id);
        org.set("name", name);
        return org;
    }

    private static String cond(Long ruleId, String param) {
        // For example, cond(null, "inp.amt") gives a conditionList with one item whose param is
        // inp.amt and no conditionRuleId. A rule id is written as a string.
        JSONObject json = new JSONObject();
        if (ruleId != null) {
            json.put("conditionRuleId", String.valueOf(ruleId));
        }
        json.put("conditionList", List.of(Map.of("param", param)));
        return JSON.toJSONString(json);
    }

    private static List<String> texts(List<TreeNode> nodes) {
        // Node texts in child order, for order-sensitive assertions.
        return nodes.stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    private static List<String> numbers(List<DynamicObject> dys) {
        // Record numbers in list order, so the assertions also check order.
        return dys.stream().map(dy -> dy.getString("number")).collect(Collectors.toList());
    }
}
