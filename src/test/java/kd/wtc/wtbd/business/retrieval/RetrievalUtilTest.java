/*
 * Exercises RetrievalUtil's static helpers on test metadata: resolving an entity and a dotted
 * field path, reading a fetch field's key type, mapping field types to item types, and building
 * combo option maps per language. The error messages embed the unknown entity or field, and the
 * tests compare those messages as text. Every test starts from an emptied DataStore. The schedule
 * test adds ids to the process-wide ScheduleService and removes them in a finally block, so later
 * tests see it unchanged.
 */
package kd.wtc.wtbd.business.retrieval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.DataStore;
import kd.bos.schedule.server.ScheduleService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbd.common.constants.retrieval.WTCDataTypeEnum;

class RetrievalUtilTest {

    private static final String PERSON = "wtbd_rutest_person";

    @BeforeEach
    void setUp() {
        DataStore.get().clear();
    }

    @Test
    void entityTypeByNumberOrPath() {
        // An unknown entity number throws KDBizException, and the message quotes the number given.
        KDBizException e = assertThrows(KDBizException.class, () -> RetrievalUtil.getDataEntityType("nope"));
        assertEquals("元数据[nope]不存在。", e.getMessage());
        assertEquals(PERSON, RetrievalUtil.getDataEntityType(PERSON, "name").getName());
        // basedata switches to its base entity, an entry keeps the source, a plain field ends the walk
        assertEquals("wtbd_rutest_dept", RetrievalUtil.getDataEntityType(PERSON, "dept.name").getName());
        assertEquals("wtbd_rutest_dept", RetrievalUtil.getDataEntityType(PERSON, "entryentity.workdept.name").getName());
        // name is a plain field, so the trailing x has nothing to walk into, and the lookup
        // returns null rather than throwing.
        assertNull(RetrievalUtil.getDataEntityType(PERSON, "name.x"));
    }

    @Test
    void missingPropertyGivesItsMessage() {
        MainEntityType person = RetrievalUtil.getDataEntityType(PERSON);
        assertEquals("dept", RetrievalUtil.getProperty(person, "dept").getName());
        // An unknown property throws, with the message built from the entity's display name and
        // the missing field key.
        KDBizException e = assertThrows(KDBizException.class, () -> RetrievalUtil.getProperty(person, "nope"));
        assertEquals("元数据[取数测试人员]字段[nope]不存在。", e.getMessage());
    }

    @Test
    void keyDataTypeOfFetchField() {
        // a fetch configuration saved in the store, read back as a form would hand it in
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtbd_retrievalconfig");
        DynamicObject config = helper.generateEmptyDynamicObject();
        config.set("fetchsource", PERSON);
        DynamicObject entry = config.getDynamicObjectCollection("fetchfieldentry").addNew();
        entry.set("fetchitem", 7L);
        entry.set("field", "dept.number");
        helper.saveOne(config);
        // Reloading gives the stored form, where the single fetchfieldentry row links item 7 to
        // the path dept.number.
        DynamicObject loaded = helper.loadSingle(config.getPkValue());

        // Item 7 resolves through dept.number, and the key type there is numeric. Item 8 has no
        // fetch row, so the result is null.
        assertEquals(WTCDataTypeEnum.NUM, RetrievalUtil.getPkType(7L, loaded));
        assertNull(RetrievalUtil.getPkType(8L, loaded));
        // a basedata whose entity declares a text key
        assertEquals(WTCDataTypeEnum.TEXT, RetrievalUtil.getTypePropertyDataTypeByPath(PERSON, "org.number"));
        // an unresolved path also counts as NUM
        assertEquals(WTCDataTypeEnum.NUM, RetrievalUtil.getTypePropertyDataTypeByPath(PERSON, "name.x"));
    }

    @Test
    void itemTypesByFieldType() {
        // Each field type maps to a list of item types. Of the types checked here, only enum gives
        // two entries, with string first.
        assertEquals(List.of("date"), RetrievalUtil.getItemTypeList("date"));
        assertEquals(List.of("number"), RetrievalUtil.getItemTypeList("number"));
        assertEquals(List.of("dynamicObject"), RetrievalUtil.getItemTypeList("id"));
        assertEquals(List.of("boolean"), RetrievalUtil.getItemTypeList("boolean"));
        assertEquals(List.of("string", "enum"), RetrievalUtil.getItemTypeList("enum"));
    }

    @Test
    void comboMapsByLanguage() {
        // The locale map keys each option value to a LocaleString, so one lookup serves every
        // language the options carry.
        Map<String, LocaleString> locale = RetrievalUtil.getComboItemLocaleMap(PERSON, "status");
        assertEquals("在职", locale.get("A").get("zh_CN"));
        assertEquals("Left", locale.get("B").get("en_US"));
        // getComboItemMap and getComboItemMapByField both flatten the same options to plain text
        // in one language.
        assertEquals(Map.of("A", "Active", "B", "Left"), RetrievalUtil.getComboItemMap(PERSON, "status", "en_US"));
        assertEquals(Map.of("A", "在职", "B", "离职"), RetrievalUtil.getComboItemMapByField(PERSON, "status", "zh_CN"));
        // a combo inside an entry
        assertEquals("Day", RetrievalUtil.getComboItemLocaleMap(PERSON, "entryentity.shift").get("D").get("en_US"));
        // a field that is no combo, or an unknown entity, gives an empty map
        assertTrue(RetrievalUtil.getComboItemLocaleMap(PERSON, "dept.name").isEmpty());
        assertTrue(RetrievalUtil.getComboItemMapByField(PERSON, "name", "zh_CN").isEmpty());
        assertTrue(RetrievalUtil.getComboItemMap(PERSON, "dept.name", "zh_CN").isEmpty());
        // An unknown entity gives an empty map here, whereas getDataEntityType throws for the same
        // input.
        assertTrue(RetrievalUtil.getComboItemMapByField("nope", "status", "zh_CN").isEmpty());
    }

    @Test
    void upgradeFinishedWhenScheduleGoneAndJobThere() {
        // Both DAOs come from the process-wide ScheduleService, so the ids added here must be
        // removed whatever the outcome.
        ScheduleService.ScheduleDao schedules = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
        ScheduleService.JobDao jobs = ScheduleService.getInstance().getObjectFactory().getJobDao();
        schedules.add("rutest_s");
        jobs.add("rutest_j");
        try {
            // Finished means the schedule is gone while the job still exists. With the schedule
            // present the result is false. With the schedule removed it is true. With the job
            // removed too it is false again.
            assertFalse(RetrievalUtil.isUpgradeFinished("rutest_s", "rutest_j"));
            schedules.remove("rutest_s");
            assertTrue(RetrievalUtil.isUpgradeFinished("rutest_s", "rutest_j"));
            jobs.remove("rutest_j");
            assertFalse(RetrievalUtil.isUpgradeFinished("rutest_s", "rutest_j"));
        } finally {
            schedules.remove("rutest_s");
            jobs.remove("rutest_j");
        }
    }

    @Test
    void functionResultKey() {
        // The key is the function id, an underscore, and then the arguments in brackets without
        // spaces, so 12 with 1 and 2 gives 12_[1,2].
        assertEquals("12_[1,2]", RetrievalUtil.getFunctionResultKey(12L, Arrays.asList(1, 2)));
    }
}
