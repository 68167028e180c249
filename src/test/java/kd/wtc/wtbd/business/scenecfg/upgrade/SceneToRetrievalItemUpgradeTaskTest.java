/*
 * Tests SceneToRetrievalItemUpgradeTask, which turns scene input parameters into retrieval items
 * and groups, adds them as sub-entries to preset retrieval rules, and rewrites condition params on
 * business rules so they name the new items. seed clears the store, sets the current user and
 * default root org, and saves a scene-condition group, eight preset groups, scenes 1010 to 1090 in
 * steps of 10 (in seed only 1020 has inputs), rule PD_1100_S and a travel rule whose conditions
 * reference 1020's inputs. The tests cover the first run's output, a repeated run, colliding input
 * numbers across scenes, the dynprop copy, the CONFIG switch of listed fields, and rollback on
 * unparsable JSON. Shared helpers look up items by uniquecode, summarise rule entries by group,
 * and read the log rows written after logMark.
 */
package kd.wtc.wtbd.business.scenecfg.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbd.business.retrieval.RetrievalItemConfigUpgradeService;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalGroup;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalRule;
import kd.wtc.wtbd.common.constants.retrieval.PreDataScene;
import kd.wtc.wtbs.common.util.WTCOrgUnitServiceHelper;

/** SceneToRetrievalItemUpgradeTask over preset scenes, groups and rules in the stand-in store. */
class SceneToRetrievalItemUpgradeTaskTest {

    /**
     * This top group is the parent of groups made for dynamicObject inputs; its longnumber
     * scenecond and fullname Scene conditions become their prefixes.
     */
    private static final long SCENE_GROUP = 1925628769997948928L;

    /**
     * The assertions expect created items and groups to carry this id in org, and items also in
     * createorg and useorg.
     */
    private static final long ROOT_ORG = 100000L;

    private final HRBaseServiceHelper items = new HRBaseServiceHelper("wtbd_scenefieldcfg");

    private final HRBaseServiceHelper groups = new HRBaseServiceHelper("wtbd_retrievalgroup");

    private final HRBaseServiceHelper rules = new HRBaseServiceHelper("wtbd_scenerulecfg");

    private final HRBaseServiceHelper travelRules = new HRBaseServiceHelper("wtp_tarvelrule");

    /**
     * Taken before any row is written; logRows keeps only log rows with a larger fid.
     */
    private long logMark;

    @BeforeEach
    void seed() {
        DataStore.get().clear();
        // The assertions expect new items to record user 7 as creator.
        RequestContext.get().setCurrUserId(7L);
        WTCOrgUnitServiceHelper.setHRDefaultRootOrgId(ROOT_ORG);
        logMark = ID.genLongId();
        DynamicObject sceneGroup = groups.generateEmptyDynamicObject();
        fill(sceneGroup, "id", SCENE_GROUP, "numberx", "scenecond", "level", 1, "longnumber", "scenecond",
            "fullname", "Scene conditions");
        groups.saveOne(sceneGroup);
        // Walks consecutive group ids from CT_1300_S to CT_1307_S, which makes eight groups.
        // CT_1302_S and CT_1303_S get numberx tripbase and tripdata; each other group gets g
        // followed by id % 10000, so CT_1306_S becomes g1306.
        for (long id = PreDataRetrievalGroup.CT_1300_S; id <= PreDataRetrievalGroup.CT_1307_S; id++) {
            DynamicObject group = groups.generateEmptyDynamicObject();
            String numberx = id == PreDataRetrievalGroup.CT_1302_S ? "tripbase"
                : id == PreDataRetrievalGroup.CT_1303_S ? "tripdata" : "g" + id % 10000;
            fill(group, "id", id, "numberx", numberx, "name", numberx, "level", 2, "longnumber", "root." + numberx,
                "fullname", "Root." + numberx);
            groups.saveOne(group);
        }
        HRBaseServiceHelper scenes = new HRBaseServiceHelper("brm_scene");
        // Each scene's number is SCENE_, then id % 10000, then _S, which gives SCENE_1010_S for
        // the first scene. Only scene 1020 gets inputs: a string, a basedata pointing at bd_x, and
        // a dynamicObject with two dynamic properties.
        for (long id = PreDataScene.SCENE_1010_S; id <= PreDataScene.SCENE_1090_S; id += 10) {
            DynamicObject scene = scenes.generateEmptyDynamicObject();
            fill(scene, "id", id, "number", "SCENE_" + id % 10000 + "_S");
            if (id == PreDataScene.SCENE_1020_S) {
                DynamicObjectCollection inputs = scene.getDynamicObjectCollection("sceneinputparams");
                fill(inputs.addNew(), "inputnumber", "otType", "inputname", "OT type", "inputparamstype", "string",
                    "inputissyspreset", false);
                fill(inputs.addNew(), "inputnumber", "emp", "inputname", "Employee", "inputparamstype", "basedata",
                    "inputobject", entityObject("bd_x"), "inputissyspreset", false);
                // The tests expect this dynamicObject input to get its own group and each
                // inputdynprop element to become an item; fDName Full name is what step A copies
                // into the rule.
                fill(inputs.addNew(), "inputnumber", "attperson", "inputname", "Att person", "inputparamstype",
                    "dynamicObject", "inputobject", entityObject("wtbd_s2rtest_person"), "inputissyspreset", false,
                    "inputdynprop", "[{\"Name\":\"name\",\"fName\":\"Name\",\"fDName\":\"Full name\"},"
                        + "{\"Name\":\"dept\",\"fName\":\"Dept\"}]");
            }
            scenes.saveOne(scene);
        }
        DynamicObject rule = rules.generateEmptyDynamicObject();
        fill(rule, "id", PreDataRetrievalRule.PD_1100_S, "number", "PD_1100_S");
        // This entry has no inputobject, so ruleEntries ignores it; the step A test expects its
        // fDName Name to be replaced by the scene's Full name.
        fill(rule.getDynamicObjectCollection("entryentity").addNew(), "inputnumber", "person", "dynprop",
            "[{\"Name\":\"name\",\"fDName\":\"Name\"}]");
        rules.saveOne(rule);
        DynamicObject travelRule = travelRules.generateEmptyDynamicObject();
        // daterangecondition names the string input directly; limitscope names the basedata input
        // by the path emp.bd_x.id, and adds an unrelated param other that must stay without
        // param1.
        fill(travelRule.getDynamicObjectCollection("entryentity").addNew(), "daterangecondition",
            "{\"conditionList\":[{\"param\":\"otType\"}]}", "limitscope",
            "{\"conditionList\":[{\"param\":\"emp.bd_x.id\"},{\"param\":\"other\"}]}");
        travelRules.saveOne(travelRule);
    }

    @Test
    void taskTurnsSceneInputsIntoItemsGroupsRuleEntriesAndConditions() {
        assertEquals(true, new SceneToRetrievalItemUpgradeTask().execute());

        // A uniquecode joins fixed parts, a scene tag and the input number with $; items from
        // dynamic properties add $$, the input number, the entity and the property name.
        DynamicObject otType = item("CT$A$A$TP1$otType");
        // The string input lands in the tripbase group, so its fields extend that group's: level 2
        // + 1 = 3, root.tripbase + .otType, and Root.tripbase + .OT type.
        assertEquals(PreDataRetrievalGroup.CT_1302_S.longValue(), otType.getLong("parent"));
        assertEquals("string", otType.getString("type"));
        assertEquals("otType", otType.getString("numberx"));
        assertEquals(3, otType.getInt("level"));
        assertEquals("root.tripbase.otType", otType.getString("longnumber"));
        assertEquals("Root.tripbase.OT type", otType.getString("fullname"));
        assertEquals(ROOT_ORG, otType.getLong("org"));
        assertEquals(ROOT_ORG, otType.getLong("createorg"));
        assertEquals(ROOT_ORG, otType.getLong("useorg"));
        // Items are expected to be their own master (masterid equals id) with ctrlstrategy "5".
        assertEquals("5", otType.getString("ctrlstrategy"));
        assertEquals(otType.getLong("id"), otType.getLong("masterid"));
        assertEquals(7L, otType.getLong("creator"));
        // The basedata input is expected to become a dynamicObject item in the tripdata group,
        // with number id and belongobj bd_x.
        DynamicObject emp = item("CT$A$A$TP1$emp");
        assertEquals(PreDataRetrievalGroup.CT_1303_S.longValue(), emp.getLong("parent"));
        assertEquals("dynamicObject", emp.getString("type"));
        assertEquals("id", emp.getString("number"));
        assertEquals("bd_x", emp.getString("belongobj.id"));

        // The dynamicObject input's new group sits one level under SCENE_GROUP, so its longnumber
        // and fullname are the parent's joined with the input's number and name.
        DynamicObject group = groups.loadDynamicObject(new QFilter("numberx", "=", "attperson"));
        assertEquals(SCENE_GROUP, group.getLong("parent"));
        assertEquals(2, group.getInt("level"));
        assertEquals("scenecond.attperson", group.getString("longnumber"));
        assertEquals("Scene conditions.Att person", group.getString("fullname"));
        assertEquals(group.getLong("id"), group.getLong("masterid"));
        assertEquals(ROOT_ORG, group.getLong("org"));
        // Both dynamic properties become items under that group; name is expected as type string
        // and dept as type dynamicObject, and dept's path below also ends in .id.
        DynamicObject name = item("CT$A$A$TP1$$attperson$wtbd_s2rtest_person$name");
        DynamicObject dept = item("CT$A$A$TP1$$attperson$wtbd_s2rtest_person$dept");
        assertEquals(group.getLong("id"), name.getLong("parent"));
        assertEquals("string", name.getString("type"));
        assertEquals("dynamicObject", dept.getString("type"));
        assertEquals("scenecond.attperson.dept", dept.getString("longnumber"));

        // Each map key is a group id and each value maps item id to param1, the condition path
        // that item replaces, for example emp.bd_x.id for the basedata item.
        Map<Long, Map<Long, String>> entries = ruleEntries();
        assertEquals(Map.of(otType.getLong("id"), "otType"), entries.get(PreDataRetrievalGroup.CT_1302_S));
        assertEquals(Map.of(emp.getLong("id"), "emp.bd_x.id"), entries.get(PreDataRetrievalGroup.CT_1303_S));
        assertEquals(Map.of(name.getLong("id"), "attperson.wtbd_s2rtest_person.name",
            dept.getLong("id"), "attperson.wtbd_s2rtest_person.dept.id"), entries.get(group.getLong("id")));

        DynamicObject travelEntry = travelRules.loadDynamicObjectArray(null)[0]
            .getDynamicObjectCollection("entryentity").get(0);
        // The rewritten param is group numberx, then a dot, then item numberx (tripbase.otType);
        // the old path is kept in param1.
        JSONObject condition = condition(travelEntry.getString("daterangecondition"), 0);
        assertEquals("tripbase.otType", condition.getString("param"));
        assertEquals("otType", condition.getString("param1"));
        assertEquals("tripdata.bd_x.id", condition(travelEntry.getString("limitscope"), 0).getString("param"));
        assertNull(condition(travelEntry.getString("limitscope"), 1).getString("param1"));

        List<String> logTypes = logRows().stream().map(row -> row[0]).distinct().sorted().collect(Collectors.toList());
        assertEquals(List.of("rtvlrule_upgrade", "rulecondition_upgrade", "scenejson_upgrade"), logTypes);
        // Two log rows are expected to name the travel rule entity.
        assertEquals(2, logRows().stream().filter(row -> "wtp_tarvelrule".equals(row[1])).count());
        // four items, one group and the rule
        assertEquals(6, logRows().stream().filter(row -> "rtvlrule_upgrade".equals(row[0])).count());
    }

    @Test
    void secondRunAddsNoItemGroupOrSubEntry() {
        // The second run must leave item ids, group ids and rule sub-entries exactly as the first
        // run left them, and must not rename otType or add a second tripbase prefix to the
        // condition.
        new SceneToRetrievalItemUpgradeTask().execute();
        List<Long> itemIds = ids(items), groupIds = ids(groups);
        Map<Long, Map<Long, String>> entries = ruleEntries();

        new SceneToRetrievalItemUpgradeTask().execute();

        assertEquals(itemIds, ids(items));
        assertEquals(groupIds, ids(groups));
        assertEquals(entries, ruleEntries());
        assertEquals("otType", item("CT$A$A$TP1$otType").getString("numberx"));
        assertEquals("tripbase.otType", condition(travelRules.loadDynamicObjectArray(null)[0]
            .getDynamicObjectCollection("entryentity").get(0).getString("daterangecondition"), 0).getString("param"));
    }

    // otType of 1030 and of 1070 (1040's inputs) is taken by 1020, so their items get suffixed numberx values
    @Test
    void conditionsNameEachScenesOwnItemInItsOwnGroup() {
        HRBaseServiceHelper scenes = new HRBaseServiceHelper("brm_scene");
        // Gives scenes 1030 and 1040 an otType input, the same input number as scene 1020 already
        // uses.
        for (long sceneId : new long[] {PreDataScene.SCENE_1030_S, PreDataScene.SCENE_1040_S}) {
            DynamicObject scene = scenes.loadSingle(sceneId);
            fill(scene.getDynamicObjectCollection("sceneinputparams").addNew(), "inputnumber", "otType",
                "inputname", "OT type", "inputparamstype", "string", "inputissyspreset", false);
            scenes.saveOne(scene);
        }
        for (long ruleId : new long[] {PreDataRetrievalRule.PD_1110_S, PreDataRetrievalRule.PD_1150_S}) {
            DynamicObject rule = rules.generateEmptyDynamicObject();
            fill(rule, "id", ruleId, "number", "rule");
            rules.saveOne(rule);
        }
        // The same bare otType condition is stored on a travel meter and on a va rule; each is
        // expected to resolve to its own scene's item in its own group, not to 1020's item.
        String json = "{\"conditionList\":[{\"param\":\"otType\"}]}";
        HRBaseServiceHelper travelMeters = new HRBaseServiceHelper("wtp_travelmeter");
        DynamicObject travelMeter = travelMeters.generateEmptyDynamicObject();
        travelMeter.set("daterangecondition", json);
        travelMeters.saveOne(travelMeter);
        HRBaseServiceHelper vaRules = new HRBaseServiceHelper("wtp_varule");
        DynamicObject vaRule = vaRules.generateEmptyDynamicObject();
        vaRule.getDynamicObjectCollection("entryentity").addNew().set("daterangecondition", json);
        vaRules.saveOne(vaRule);

        new SceneToRetrievalItemUpgradeTask().execute();

        String tripNumberx = item("CT$A$A$TP2$otType").getString("numberx");
        // A colliding item keeps the input number and adds an underscore and four digits.
        assertTrue(tripNumberx.matches("otType_\\d{4}"), tripNumberx);
        assertEquals("tripbase." + tripNumberx, condition(travelMeters.loadDynamicObjectArray(null)[0]
            .getString("daterangecondition"), 0).getString("param"));
        DynamicObject vaItem = item("CT$A$A$VA3$otType");
        // The va rule item is expected in group CT_1306_S, whose seeded numberx g1306 becomes the
        // prefix of the rewritten param.
        assertEquals(PreDataRetrievalGroup.CT_1306_S.longValue(), vaItem.getLong("parent"));
        assertEquals("g1306." + vaItem.getString("numberx"), condition(vaRules.loadDynamicObjectArray(null)[0]
            .getDynamicObjectCollection("entryentity").get(0).getString("daterangecondition"), 0).getString("param"));
    }

    @Test
    void stepACopiesSceneDisplayNameIntoRuleDynprop() {
        new SceneToRetrievalItemUpgradeTask().execute();

        DynamicObject rule = rules.loadSingle(PreDataRetrievalRule.PD_1100_S);
        DynamicObject person = rule.getDynamicObjectCollection("entryentity").stream()
            .filter(entry -> "person".equals(entry.getString("inputnumber"))).findFirst().get();
        assertEquals("Full name", JSON.parseArray(person.getString("dynprop")).getJSONObject(0).getString("fDName"));
    }

    /** A rule whose sub-entry field is the listed item 1807888947171322880 (inp.obj.amt, uniquecode U1). */
    private void ruleOnListedField(long ruleId) {
        // The field has a fixed id and uniquecode U1. The rule's sub-entry is filled from a reload
        // so that fieldid holds the stored row.
        DynamicObject field = items.generateEmptyDynamicObject();
        DynamicObject belongObj = entityObject("obj");
        fill(field, "id", 1807888947171322880L, "number", "amt", "belongobj", belongObj, "uniquecode", "U1",
            "type", "number");
        items.saveOne(field);
        DynamicObject rule = rules.generateEmptyDynamicObject();
        fill(rule, "id", ruleId, "number", "rule");
        DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
        entry.set("inputnumber", "inp");
        entry.getDynamicObjectCollection("subentryentity").addNew().set("fieldid", items.loadSingle(field.getPkValue()));
        rules.saveOne(rule);
    }

    @Test
    void stepCSwitchesListedFieldConditionsToConfig() {
        // The listed field is reachable as input inp, entity obj, number amt, so a condition param
        // inp.obj.amt matches it; the bare amt param in the second condition does not.
        ruleOnListedField(PreDataRetrievalRule.PD_1010_S);
        HRBaseServiceHelper otBaseSets = new HRBaseServiceHelper("wtp_otbaseset");
        DynamicObject otBaseSet = otBaseSets.generateEmptyDynamicObject();
        otBaseSet.set("daterangecondition", "{\"conditionList\":[{\"param\":\"inp.obj.amt\"},{\"param\":\"amt\"}]}");
        otBaseSets.saveOne(otBaseSet);

        new SceneToRetrievalItemUpgradeTask().execute();

        String stored = otBaseSets.loadDynamicObjectArray(null)[0].getString("daterangecondition");
        // The matching condition keeps its param and gains retrievalWay CONFIG plus the field's
        // uniquecode.
        assertEquals("CONFIG", condition(stored, 0).getString("retrievalWay"));
        assertEquals("U1", condition(stored, 0).getString("uniqueCode"));
        assertEquals("inp.obj.amt", condition(stored, 0).getString("param"));
        assertNull(condition(stored, 1).getString("retrievalWay"));
    }

    @Test
    void stepCSwitchesEachDayConditionOfTimeCut() {
        // Same setup on rule PD_1060_S, but run through RetrievalItemConfigUpgradeService
        // directly; each of the three day-condition fields of a time-cut entry is expected to
        // switch.
        ruleOnListedField(PreDataRetrievalRule.PD_1060_S);
        HRBaseServiceHelper timeCuts = new HRBaseServiceHelper("wtp_timecut");
        DynamicObject timeCut = timeCuts.generateEmptyDynamicObject();
        String json = "{\"conditionList\":[{\"param\":\"inp.obj.amt\"}]}";
        fill(timeCut.getDynamicObjectCollection("timecutentry").addNew(), "beforedaycond", json, "daycond", json,
            "afterdaycond", json);
        timeCuts.saveOne(timeCut);

        new RetrievalItemConfigUpgradeService().upgrade();

        DynamicObject row = timeCuts.loadDynamicObjectArray(null)[0].getDynamicObjectCollection("timecutentry").get(0);
        for (String field : new String[] {"beforedaycond", "daycond", "afterdaycond"}) {
            assertEquals("U1", condition(row.getString(field), 0).getString("uniqueCode"));
        }
    }

    @Test
    void conditionThatIsNotJsonFailsAndRollsBackTheScene() {
        // Making the travel rule's condition unparsable makes scene 1020 fail, because that rule
        // references 1020's inputs.
        DynamicObject travelRule = travelRules.loadDynamicObjectArray(null)[0];
        travelRule.getDynamicObjectCollection("entryentity").get(0).set("daterangecondition", "not json");
        travelRules.saveOne(travelRule);

        assertThrows(KDBizException.class, () -> new SceneToRetrievalItemUpgradeTask().execute());

        // Nothing from the failing scene survives: no items, the nine seeded groups (the scene
        // group plus eight presets), and PD_1100_S still with its one entry and no sub-entries.
        assertEquals(0, items.loadDynamicObjectArray(null).length);
        assertEquals(9, groups.loadDynamicObjectArray(null).length);
        DynamicObjectCollection entries = rules.loadSingle(PreDataRetrievalRule.PD_1100_S)
            .getDynamicObjectCollection("entryentity");
        assertEquals(1, entries.size());
        assertEquals(0, entries.get(0).getDynamicObjectCollection("subentryentity").size());
        // only the scene handled before the failing one keeps its log row
        List<String[]> logs = logRows();
        assertEquals(1, logs.size());
        assertEquals("SCENE_1010_S", logs.get(0)[1]);
    }

    private DynamicObject item(String uniqueCode) {
        // Exactly one item must match; the uniquecode is the failure message so a missing or
        // duplicated item is named.
        DynamicObject[] found = items.loadDynamicObjectArray(new QFilter("uniquecode", "=", uniqueCode).toArray());
        assertEquals(1, found.length, uniqueCode);
        return found[0];
    }

    /** inputobject id of each rule entry -> (fieldid -> param1) of its sub-entries. */
    private Map<Long, Map<Long, String>> ruleEntries() {
        // Entries with no inputobject, like the seeded person entry, are filtered out.
        // Collectors.toMap throws on a duplicate key, so two entries for one group, or two
        // sub-entries for one item, would fail the calling test.
        return rules.loadSingle(PreDataRetrievalRule.PD_1100_S).getDynamicObjectCollection("entryentity").stream()
            .filter(entry -> entry.getLong("inputobject.id") != 0L)
            .collect(Collectors.toMap(entry -> entry.getLong("inputobject.id"),
                entry -> entry.getDynamicObjectCollection("subentryentity").stream()
                    .collect(Collectors.toMap(sub -> sub.getLong("fieldid.id"), sub -> sub.getString("param1")))));
    }

    private static List<Long> ids(HRBaseServiceHelper helper) {
        // Sorting makes the lists comparable across runs whatever order the rows load in.
        return Arrays.stream(helper.loadDynamicObjectArray(null)).map(dy -> dy.getLong("id")).sorted()
            .collect(Collectors.toList());
    }

    private static JSONObject condition(String json, int index) {
        // Returns the condition at the given index of conditionList; getString on it gives null
        // for a key the condition lacks.
        return JSON.parseObject(json).getJSONArray("conditionList").getJSONObject(index);
    }

    /** {ftype, fnumber} of the log rows written since this test began. */
    private List<String[]> logRows() {
        return DB.query(new DBRoute("wtc"), "select ftype, fnumber from t_wtbd_sceneinputlog where fid > ? order by fid",
            new Object[] {logMark}, rs -> {
                List<String[]> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new String[] {rs.getString(1), rs.getString(2)});
                }
                return rows;
            });
    }

    private static DynamicObject entityObject(String number) {
        // Both id and number are set to the entity name, which is how inputobject and belongobj
        // references are built in these tests.
        DynamicObject dy = new DynamicObject(new DynamicObjectType("bos_entityobject"));
        fill(dy, "id", number, "number", number);
        return dy;
    }

    private static void fill(DynamicObject dy, Object... pairs) {
        // Reads arguments as key/value pairs, so the count must be even or the last key has no
        // value and indexing fails.
        for (int i = 0; i < pairs.length; i += 2) {
            dy.set((String) pairs[i], pairs[i + 1]);
        }
    }
}
