/*
 * Runs RetrievalService over two attendance persons against database-mode configurations built in
 * the store, and checks the item values each dimension receives. Seeding creates the persons and
 * two configurations. C1 fetches name and status, keyed by each dimension's person id. C2 fetches
 * age, keyed by the name that item 11 of C1 produced, so C2 can only resolve after C1 in a later
 * round. Individual tests add configurations for many-row output, an adjust function, broken
 * setups and a row limit. The system properties they set are cleared after each test.
 */
package kd.wtc.wtbd.business.retrieval.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbd.common.constants.retrieval.WTCDataTypeEnum;

/**
 * RetrievalService fetches items from the database in dependency rounds.
 */
class RetrievalServiceTest {

    private static final String PERSON = "wtp_attendperson";
    private final HRBaseServiceHelper configs = new HRBaseServiceHelper("wtbd_retrievalconfig");

    @BeforeEach
    void seed() {
        DataStore.get().clear();
        HRBaseServiceHelper persons = new HRBaseServiceHelper(PERSON);
        // Each row holds an id, a name, a status option and an age. The age is stored as
        // BigDecimal to suit a number field.
        Object[][] rows = {{1L, "Ann", "A", "30"}, {2L, "Bob", "B", "40"}};
        for (Object[] row : rows) {
            DynamicObject p = persons.generateEmptyDynamicObject();
            p.set("id", row[0]);
            p.set("name", row[1]);
            p.set("status", row[2]);
            p.set("age", new BigDecimal((String) row[3]));
            persons.saveOne(p);
        }
        item(11L, "u_name", "string", 101L);
        item(12L, "u_status", "enum", 101L);
        item(13L, "u_age", "number", 102L);
        DynamicObject c1 = config(101L, "C1", "ONE");
        fetch(c1, 11L, "name", "text");
        fetch(c1, 12L, "status", "text");
        // The relation id = person selects, for each dimension, the row whose id equals that
        // dimension's person key.
        relation(c1, "id", "id", "=", "person", "person");
        configs.saveOne(c1);
        DynamicObject c2 = config(102L, "C2", "ONE");
        fetch(c2, 13L, "age", "number");
        // ftitem 11 compares name with the value item 11 (u_name) already holds for the dimension.
        // This dependency is what places C2 after C1.
        relation(c2, "name", "text", "=", "ftitem", "11");
        configs.saveOne(c2);
    }

    @AfterEach
    void clearProperties() {
        // Clearing the properties stops the concurrency and size settings leaking into later
        // tests.
        System.clearProperty("kd.wtc.wtbd.retrieval.concurrent");
        System.clearProperty("kd.wtc.wtbd.retrieval.retrievalMaxSize");
    }

    @Test
    void fetchesEachPersonInRounds() {
        // The same assertions must pass under both values of the concurrency property.
        for (String concurrent : new String[] {"false", "true"}) {
            System.setProperty("kd.wtc.wtbd.retrieval.concurrent", concurrent);
            RetrievalService<RetrievalAttFileDateDimension> service = new RetrievalService<>();
            List<RetrievalAttFileDateDimension> dims = run(service, "u_name", "u_status", "u_age");
            Map<String, Object> ann = dims.get(0).getUnicodeValues();
            Map<String, Object> bob = dims.get(1).getUnicodeValues();
            // Status A also adds u_statuscombo_tag with the text Active. Ages are checked with
            // compareTo, so a different scale still passes.
            assertEquals(Arrays.asList("Ann", "A", "Active", 0), Arrays.asList(ann.get("u_name"),
                    ann.get("u_status"), ann.get("u_statuscombo_tag"), new BigDecimal("30").compareTo((BigDecimal) ann.get("u_age"))));
            assertEquals(Arrays.asList("Bob", "B", "Left", 0), Arrays.asList(bob.get("u_name"),
                    bob.get("u_status"), bob.get("u_statuscombo_tag"), new BigDecimal("40").compareTo((BigDecimal) bob.get("u_age"))));
            // getUnicodeTypes reports each requested item's key type: string and enum items as
            // TEXT, and the number item as NUM.
            assertEquals(Map.of("u_name", WTCDataTypeEnum.TEXT, "u_status", WTCDataTypeEnum.TEXT,
                    "u_age", WTCDataTypeEnum.NUM), service.getUnicodeTypes());
            assertEquals(Set.of("u_name", "u_status", "u_age"), service.getConfigRetrievalItem());
        }
        // the concurrent run went through the shared pool
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("wtc.retrievalservice")));
    }

    @Test
    void moreOutputGivesEveryMatchingRowSorted() {
        // An array item collects rows. The enum item in the same MORE configuration is folded into
        // each row and gets no key of its own.
        item(14L, "u_rows", "array", 103L);
        item(15L, "u_rowstatus", "enum", 103L);
        DynamicObject c3 = config(103L, "C3", "MORE");
        fetch(c3, 14L, "name", "text");
        fetch(c3, 15L, "status", "text");
        // Both persons pass age >= 30. With sort type 1 the rows come out with Bob's 40 before
        // Ann's 30.
        relation(c3, "age", "number", ">=", "fixed", "30");
        DynamicObject sort = c3.getDynamicObjectCollection("fetchsortentry").addNew();
        sort.set("sortfield", "age");
        sort.set("sorttype", "1");
        configs.saveOne(c3);
        List<RetrievalAttFileDateDimension> dims = run(new RetrievalService<>(), "u_rows", "u_rowstatus");
        for (RetrievalAttFileDateDimension dim : dims) {
            // Each row map uses the bare field keys, and the combo text is keyed statuscombo_tag.
            Map<?, ?>[] rows = (Map<?, ?>[]) dim.getUnicodeValues().get("u_rows");
            assertArrayEquals(new Object[] {
                Map.of("name", "Bob", "status", "B", "statuscombo_tag", "Left"),
                Map.of("name", "Ann", "status", "A", "statuscombo_tag", "Active")}, rows);
            assertFalse(dim.getUnicodeValues().containsKey("u_rowstatus"));
        }
    }

    @Test
    void adjustFunctionResultIsCompared() {
        DynamicObject c2 = configs.loadSingle(102L);
        c2.getDynamicObjectCollection("relationentry").clear();
        // age is now compared with the person value under agekey after ABS is applied. For Ann,
        // ABS(-30) = 30 equals her age of 30. For Bob, ABS(-41) = 41 does not equal 40, so only
        // Ann gets u_age.
        DynamicObject rel = relation(c2, "age", "number", "=", "person", "agekey");
        DynamicObject function = new DynamicObject(new DynamicObjectType("adjustfunction"));
        function.set("id", 901L);
        function.set("define", "ABS");
        function.set("name", "ABS");
        rel.set("adjustfunction", function);
        configs.saveOne(c2);
        List<RetrievalAttFileDateDimension> dims = run(new RetrievalService<>(), "u_age");
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) dims.get(0).getUnicodeValues().get("u_age")));
        assertNull(dims.get(1).getUnicodeValues().get("u_age"));
    }

    @Test
    void errorsNameTheirConfigurationOrItem() {
        // An item with config id 0 has no configuration, and the message names it as number_name.
        item(16L, "u_free", "string", 0L);
        assertEquals("取数项目【u_free_u_free】未关联取数配置。", fail("u_free"));

        item(20L, "u_z", "string", 106L);
        DynamicObject c8 = config(106L, "C8", "ONE");
        fetch(c8, 20L, "name", "text");
        // ftitem 99 names no item, so C8's relation cannot be resolved.
        relation(c8, "name", "text", "=", "ftitem", "99");
        configs.saveOne(c8);
        assertEquals("取数配置【C8_C8】中关联取数项目可能不存在。", fail("u_z"));

        item(17L, "u_x", "string", 104L);
        item(18L, "u_y", "string", 105L);
        // C4 needs item 18 from C5, and C5 needs item 17 from C4, so neither can ever run. The
        // message lists both configurations.
        DynamicObject c4 = config(104L, "C4", "ONE");
        fetch(c4, 17L, "name", "text");
        relation(c4, "name", "text", "=", "ftitem", "18");
        configs.saveOne(c4);
        DynamicObject c5 = config(105L, "C5", "ONE");
        fetch(c5, 18L, "name", "text");
        relation(c5, "name", "text", "=", "ftitem", "17");
        configs.saveOne(c5);
        String dead = fail("u_x");
        assertTrue(dead.startsWith("取数服务异常，请检查取数配置【") && dead.contains("C4_C4") && dead.contains("C5_C5"), dead);

        // xml is not an accepted item type, so the run is rejected and the message names the item.
        item(19L, "u_bad", "xml", 101L);
        assertEquals("取数项目【u_bad_u_bad】为无效数据类型。", fail("u_bad"));

        DynamicObject c1 = configs.loadSingle(101L);
        // The first fetch row is pointed at a missing property, and then at age. Age is a number
        // field, while the row still declares the data type text.
        c1.getDynamicObjectCollection("fetchfieldentry").get(0).set("field", "nofield");
        configs.saveOne(c1);
        assertEquals("取数配置【C1_C1】中的字段【nofield】不存在。", fail("u_name"));
        c1.getDynamicObjectCollection("fetchfieldentry").get(0).set("field", "age");
        configs.saveOne(c1);
        assertEquals("取数配置【C1_C1】中的字段【age】数据类型已调整。", fail("u_name"));
    }

    @Test
    void moreRowsThanTheMaximumFail() {
        // With a limit of 1 row, C1's query returns two persons, exceeds the limit and stops the
        // run. The message names C1 by number and name.
        System.setProperty("kd.wtc.wtbd.retrieval.retrievalMaxSize", "1");
        assertEquals("取数数量过大，任务中止。请检查取数配置：C1，C1。", fail("u_name"));
    }

    private String fail(String... unicodes) {
        return assertThrows(KDBizException.class, () -> run(new RetrievalService<>(), unicodes)).getMessage();
    }

    private static List<RetrievalAttFileDateDimension> run(RetrievalService<RetrievalAttFileDateDimension> service,
                                                           String... unicodes) {
        // Each dimension carries its person key, plus an agekey that only the adjust function test
        // reads.
        RetrievalAttFileDateDimension ann = new RetrievalAttFileDateDimension();
        ann.getUnicodeValues().put("person", 1L);
        ann.getUnicodeValues().put("agekey", new BigDecimal("-30"));
        RetrievalAttFileDateDimension bob = new RetrievalAttFileDateDimension();
        bob.getUnicodeValues().put("person", 2L);
        bob.getUnicodeValues().put("agekey", new BigDecimal("-41"));
        List<RetrievalAttFileDateDimension> dims = Arrays.asList(ann, bob);
        service.addRetrievalDimension(dims);
        service.addRetrievalUnicode(new HashSet<>(Arrays.asList(unicodes)));
        service.retrievalData();
        return dims;
    }

    /**
     * Saves a retrieval item whose unique code, number and name share one text, which is why
     * messages show code_code. config links the item to a configuration id. The method is
     * package-visible because RetrievalRuleMatchServiceTest reuses it.
     */
    static void item(long id, String code, String type, long configId) {
        HRBaseServiceHelper items = new HRBaseServiceHelper("wtbd_scenefieldcfg");
        DynamicObject item = items.generateEmptyDynamicObject();
        item.set("id", id);
        item.set("uniquecode", code);
        item.set("number", code);
        item.set("name", code);
        item.set("way", "1");
        item.set("type", type);
        item.set("config", configId);
        items.saveOne(item);
    }

    /**
     * Builds a database-mode configuration over the attendance person entity, without saving it.
     * With ONE, each item gets one value per dimension; with MORE, an array item gets all matching
     * rows.
     */
    private DynamicObject config(long id, String number, String outputMode) {
        DynamicObject config = configs.generateEmptyDynamicObject();
        config.set("id", id);
        config.set("number", number);
        config.set("name", number);
        config.set("fetchmode", "database");
        config.set("fetchsource", PERSON);
        config.set("outputmode", outputMode);
        return config;
    }

    /**
     * Adds a fetch row linking an item id to a field path and the data type the configuration
     * declares for it. RetrievalRuleMatchServiceTest shares this helper.
     */
    static void fetch(DynamicObject config, long itemId, String field, String dataType) {
        DynamicObject entry = config.getDynamicObjectCollection("fetchfieldentry").addNew();
        entry.set("fetchitem", itemId);
        entry.set("field", field);
        entry.set("datatype", dataType);
    }

    /**
     * Returns the relation entry so a caller can attach more to it, such as an adjust function.
     */
    private static DynamicObject relation(DynamicObject config, String field, String dataType, String condition,
                                          String valueType, String compareValue) {
        DynamicObject entry = config.getDynamicObjectCollection("relationentry").addNew();
        entry.set("filterfield", field);
        entry.set("filterdatatype", dataType);
        entry.set("condition", condition);
        entry.set("valuetype", valueType);
        entry.set("comparevalue", compareValue);
        return entry;
    }
}
