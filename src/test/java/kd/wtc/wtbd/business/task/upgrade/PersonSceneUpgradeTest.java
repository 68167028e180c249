/*
 * Tests PersonSceneUpgrade, which removes properties from the attperson inputs of scene
 * wtc_scene_peoplefilter and records each change in a PERSON_SCENE upgrade record. It skips the
 * scene when existing rule or filter data still depends on those properties. setUp clears the
 * store, saves preset rows for three rule entities and a filter config naming org, then saves a
 * scene with two attperson entries and one dept entry. The first test runs on that seed; the
 * parameterized test first adds one row that blocks the upgrade.
 */
package kd.wtc.wtbd.business.task.upgrade;

import static kd.testutil.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PersonSceneUpgradeTest {

    /**
     * The upgrade is expected to reduce this list to org alone.
     */
    private static final String PERSON_PROPS = "[{\"Name\":\"name\"},{\"Name\":\"org\"}]";

    private long sceneId;

    @BeforeEach
    void setUp() {
        DataStore.get().clear();
        // untouched preset rows in the three rule entities, a filter config on a property that stays
        save("wtp_attconfirmgenrule", "issyspreset", true, "oristatus", "0");
        save("wtp_attconfirmpushrule", "issyspreset", true);
        // The first test shows the upgrade still going ahead while these preset rows exist,
        // whether oristatus is "0" or empty.
        save("wtp_expushrule", "issyspreset", true, "oristatus", "");
        save("wtbd_perfilterconfig", "conditions",
                "{\"conditionList\":[{\"param\":\"attperson.wtp_attendperson.org\"}]}");

        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
        DynamicObject scene = sceneHelper.generateEmptyDynamicObject();
        // The upgrade is expected to act on the scene with this number.
        scene.set("number", "wtc_scene_peoplefilter");
        DynamicObjectCollection entries = scene.getDynamicObjectCollection("sceneinputparams");
        addEntry(entries, "attperson", "wtp_attendperson", PERSON_PROPS);
        // This entry holds only properties the upgrade removes, so it is expected to disappear,
        // with its change logged as afterModify [].
        addEntry(entries, "attperson", "wtp_attendperson", "[{\"Name\":\"birthday\"},{\"Name\":\"person\"}]");
        // The dept entry is expected to survive unchanged, showing that only attperson inputs are
        // trimmed.
        addEntry(entries, "dept", "haos_adminorghr", "[{\"Name\":\"name\"}]");
        // The saved id is kept so each test can reload the scene after the upgrade.
        sceneId = sceneHelper.saveOne(scene).getLong("id");
    }


    private static void addEntry(DynamicObjectCollection entries, String inputNumber, String entity, String props) {
        // Both id and number are set to the entity name to form the reference stored as
        // inputobject.
        DynamicObject inputObject = new DynamicObject(new DynamicObjectType("bos_entityobject"));
        inputObject.set("id", entity);
        inputObject.set("number", entity);
        DynamicObject entry = entries.addNew();
        entry.set("inputnumber", inputNumber);
        entry.set("inputobject", inputObject);
        entry.set("inputdynprop", props);
    }

    private DynamicObjectCollection sceneEntries() {
        return new HRBaseServiceHelper("brm_scene").loadSingle(sceneId).getDynamicObjectCollection("sceneinputparams");
    }

    private static DynamicObject[] upgradeRecords() {
        // Only records numbered PERSON_SCENE count; their remark_tag holds a JSON array with one
        // change per modified entry.
        return new HRBaseServiceHelper("wtbd_bizupgrade")
                .loadDynamicObjectArray(new QFilter[] {new QFilter("number", "=", "PERSON_SCENE")});
    }

    @Test
    void removedPropertiesLeaveAttPersonInput() {
        // Captured before the run so the change log can be checked to name the entry that was
        // edited.
        long firstEntryId = sceneEntries().get(0).getLong("id");

        assertTrue(new PersonSceneUpgrade().execute());

        DynamicObjectCollection entries = sceneEntries();
        assertEquals(2, entries.size());
        assertEquals("[{\"Name\":\"org\"}]", entries.get(0).getString("inputdynprop"));
        assertEquals("dept", entries.get(1).getString("inputnumber"));
        assertEquals("[{\"Name\":\"name\"}]", entries.get(1).getString("inputdynprop"));

        DynamicObject[] records = upgradeRecords();
        assertEquals(1, records.length);
        // Each change carries scene id and entry id as strings, the original inputdynprop as ori
        // and the new value as afterModify; the second change belongs to the entry that was
        // removed.
        JSONArray changes = JSON.parseArray(records[0].getString("remark_tag"));
        assertEquals(2, changes.size());
        JSONObject first = changes.getJSONObject(0);
        assertEquals(String.valueOf(sceneId), first.getString("id"));
        assertEquals(String.valueOf(firstEntryId), first.getString("entryid"));
        assertEquals(PERSON_PROPS, first.getString("ori"));
        assertEquals("[{\"Name\":\"org\"}]", first.getString("afterModify"));
        assertEquals("[]", changes.getJSONObject(1).getString("afterModify"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"wtp_attconfirmgenrule", "wtbd_perfilterconfig"})
    void usedDataLeavesSceneAsItWas(String blocker) {
        // Either a non-preset confirm-gen rule or a filter config naming name is enough to leave
        // the scene as it was. In both cases no record is written, yet execute still returns true.
        if ("wtp_attconfirmgenrule".equals(blocker)) {
            save(blocker, "issyspreset", false);
        } else {
            save(blocker, "conditions", "{\"conditionList\":[{\"param\":\"attperson.wtp_attendperson.name\"}]}");
        }

        assertTrue(new PersonSceneUpgrade().execute());

        DynamicObjectCollection entries = sceneEntries();
        assertEquals(3, entries.size());
        assertEquals(PERSON_PROPS, entries.get(0).getString("inputdynprop"));
        assertEquals(0, upgradeRecords().length);
    }
}
