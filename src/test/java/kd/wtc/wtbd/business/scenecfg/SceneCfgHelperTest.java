/*
 * Checks SceneCfgHelper's queries over scene field, rule and use configurations held in the
 * emptied in-memory store. setUp builds a small tree: three category 2 input entities, and a
 * category 1 group of wtp_a holding two leaf fields and a non-leaf subgroup. It also adds a
 * category 3 item and a field of another entity, which receive unique codes in a second save. The
 * tests compare the helper's maps and lists with what that tree implies.
 */
package kd.wtc.wtbd.business.scenecfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class SceneCfgHelperTest {

    private final HRBaseServiceHelper fieldCfg = new HRBaseServiceHelper("wtbd_scenefieldcfg");

    private long objA;
    private long parent;

    @BeforeEach
    void setUp() {
        DataStore.get().clear();
        // input entities (category 2); the later wtp_a row loses to the first one
        objA = field("objA", "人员A", "2", "wtp_a", null, false, 0, null).getLong("id");
        field("objA2", "人员A2", "2", "wtp_a", null, false, 0, null);
        field("objB", "人员B", "2", "wtp_b", null, false, 0, null);
        // fields (category 1) of wtp_a under one parent
        parent = field("grp", "分组", "1", "wtp_a", null, false, 0, null).getLong("id");
        field("age", "年龄", "1", "wtp_a", parent, true, 2, "number");
        field("name", "姓名", "1", "wtp_a", parent, true, 1, "string");
        field("sub", "子组", "1", "wtp_a", parent, false, 3, null);
        // This category 3 leaf of wtp_a, later given code u1, appears in the leaf key list but not
        // in the category 1 field map.
        DynamicObject item = field("item", "取数项", "3", "wtp_a", null, true, 0, "date");
        DynamicObject other = field("other", "他", "1", "wtp_c", parent, false, 0, "string");
        item.set("uniquecode", "u1");
        other.set("uniquecode", "u2");
        // The unique codes are set after the first save and written by a second save.
        fieldCfg.save(new DynamicObject[] {item, other});
    }

    /**
     * Saves one field configuration, where a null parentId means top level and way is always "1".
     */
    private DynamicObject field(String number, String name, String category, String belongObj, Long parentId,
                                boolean leaf, int index, String type) {
        DynamicObject obj = fieldCfg.generateEmptyDynamicObject();
        obj.set("number", number);
        obj.set("name", name);
        obj.set("category", category);
        obj.set("belongobj", belongObj);
        obj.set("parent", parentId);
        obj.set("isleaf", leaf);
        obj.set("index", index);
        obj.set("type", type);
        obj.set("way", "1");
        return fieldCfg.saveOne(obj);
    }

    @Test
    void fieldConfigQueries() {
        // Excluding wtp_b leaves wtp_a, named by its first row objA rather than by objA2.
        assertEquals(Map.of("wtp_a", "人员A"), SceneCfgHelper.queryInputEntityNumber(List.of("wtp_b")));
        // leaf fields of category 1 only, number to type
        assertEquals(Map.of("age", "number", "name", "string"), SceneCfgHelper.queryCfgFieldByObj("wtp_a"));
        // every leaf of the entity, by index
        assertEquals(List.of("item", "name", "age"), SceneCfgHelper.queryCfgFieldKeysByObj("wtp_a"));
        // the parent itself and its leaf fields, not the sub group
        assertEquals(List.of("grp", "age", "name"), SceneCfgHelper.queryCfgFieldByParentId(parent).stream()
                .map(o -> o.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void lookupsByIdAndCode() {
        HRBaseServiceHelper ruleCfg = new HRBaseServiceHelper("wtbd_scenerulecfg");
        DynamicObject rule = ruleCfg.generateEmptyDynamicObject();
        rule.set("number", "R1");
        rule.set("name", "规则");
        rule.set("issyspreset", true);
        ruleCfg.saveOne(rule);
        HRBaseServiceHelper useCfg = new HRBaseServiceHelper("wtbd_sceneusecfg");
        DynamicObject use = useCfg.generateEmptyDynamicObject();
        use.set("number", "U1");
        useCfg.saveOne(use);

        // A lookup by id returns the rule with its number and preset flag filled in.
        DynamicObject ruleRow = SceneCfgHelper.querySceneRuleCfgById(rule.getLong("id"));
        assertEquals("R1", ruleRow.getString("number"));
        assertTrue(ruleRow.getBoolean("issyspreset"));
        assertEquals("U1", SceneCfgHelper.querySceneUseCfgById(use.getLong("id")).getString("number"));
        DynamicObject fieldRow = SceneCfgHelper.queryFieldCfgById(objA);
        assertEquals("wtp_a", fieldRow.getString("belongobj"));
        assertEquals("2", fieldRow.getString("category"));

        // Code u9 matches nothing and is left out, without an error.
        List<DynamicObject> items = SceneCfgHelper.queryRetrievalItemByCode(List.of("u1", "u2", "u9"));
        assertEquals(List.of("u1", "u2"), items.stream().map(o -> o.getString("uniquecode")).collect(Collectors.toList()));
        // Returned rows carry the way field, which this test sets to "1" on every field.
        assertEquals("1", items.get(0).getString("way"));
    }
}
