/*
 * Drives RetrievalRuleMatchService with bills loaded from the store, wrapped as header or entry
 * dimensions. Each test checks which bills pass a configuration's fixed-value relations and which
 * item values land on each dimension. Before each test, two context-mode configurations are
 * seeded: C6 fetches bill number and type and is gated on type A, and C7 fetches the entry
 * quantity. The item and fetch helpers come from RetrievalServiceTest, so both suites build
 * configurations the same way.
 */
package kd.wtc.wtbd.business.retrieval.service;

import static kd.wtc.wtbd.business.retrieval.service.RetrievalServiceTest.fetch;
import static kd.wtc.wtbd.business.retrieval.service.RetrievalServiceTest.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * RetrievalRuleMatchService fetches from the context objects its dimensions carry.
 */
class RetrievalRuleMatchServiceTest {

    private final HRBaseServiceHelper configs = new HRBaseServiceHelper("wtbd_retrievalconfig");
    private final HRBaseServiceHelper bills = new HRBaseServiceHelper("wtbd_rmtest_bill");

    @BeforeEach
    void seed() {
        DataStore.get().clear();
        item(21L, "u_billno", "string", 201L);
        item(22L, "u_type", "enum", 201L);
        item(23L, "u_qty", "number", 202L);
        DynamicObject c6 = configs.generateEmptyDynamicObject();
        c6.set("id", 201L);
        c6.set("number", "C6");
        c6.set("name", "C6");
        c6.set("fetchmode", "context");
        fetch(c6, 21L, "billno", "text");
        fetch(c6, 22L, "type", "text");
        // Only bills whose type equals A pass C6, and a bill that fails gets none of C6's items.
        relation(c6, "type", "enum", "=", "A");
        configs.saveOne(c6);
        DynamicObject c7 = configs.generateEmptyDynamicObject();
        c7.set("id", 202L);
        c7.set("number", "C7");
        c7.set("name", "C7");
        c7.set("fetchmode", "context");
        // The entry path is read from the row an entry dimension points at.
        fetch(c7, 23L, "entryentity.qty", "number");
        configs.saveOne(c7);
    }

    @Test
    void billOfMatchingTypeGetsItsFields() {
        RetrievalRuleMatchDimension a = header(bill("B-1", "A", 1, 5));
        RetrievalRuleMatchDimension b = header(bill("B-2", "B", 1, 5));
        run(Arrays.asList(a, b), "u_billno", "u_type");
        // Besides the two items, the enum item adds a companion key ending in combo_tag, which
        // holds the option's display text. Bill B fails the relation and receives nothing.
        assertEquals(Map.of("u_billno", "B-1", "u_type", "A", "u_typecombo_tag", "TypeA"), a.getUnicodeValues());
        assertTrue(b.getUnicodeValues().isEmpty());
    }

    @Test
    void entryRelationHoldsOnAnyRowAndEntryDimensionReadsItsRow() {
        DynamicObject c6 = configs.loadSingle(201L);
        // This relation is added beside C6's type relation, so both must hold. An entry relation
        // holds if any row satisfies it: B-1 has a row of 5, which is above 4, while B-3's rows of
        // 1 and 2 both fail.
        relation(c6, "entryentity.qty", "number", ">", "4");
        configs.saveOne(c6);
        DynamicObject big = bill("B-1", "A", 1, 5);
        RetrievalRuleMatchDimension withBigRow = header(big);
        RetrievalRuleMatchDimension smallRows = header(bill("B-3", "A", 1, 2));
        // This entry dimension points at index 1 of the same bill, the second row, whose quantity
        // is 5.
        RetrievalRuleMatchDimension secondRow = new RetrievalRuleMatchDimension(big, RetrievalRuleMatchType.entry,
                "entryentity", 1);
        run(Arrays.asList(withBigRow, smallRows, secondRow), "u_billno", "u_qty");
        assertEquals("B-1", withBigRow.getUnicodeValues().get("u_billno"));
        assertTrue(!smallRows.getUnicodeValues().containsKey("u_billno"));
        // Comparing with compareTo accepts the stored BigDecimal whatever its scale.
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) secondRow.getUnicodeValues().get("u_qty")));
    }

    @Test
    void relationFieldTheBillLacksFailsTheParse() {
        DynamicObject c6 = configs.loadSingle(201L);
        // A relation field the bill type lacks makes the whole run throw. The message names the
        // configuration as number_name.
        relation(c6, "nofield", "text", "=", "A");
        configs.saveOne(c6);
        KDBizException e = assertThrows(KDBizException.class,
                () -> run(List.of(header(bill("B-1", "A", 1, 5))), "u_billno"));
        assertEquals("取数配置“C6_C6”关联信息解析异常，请检查取数配置。", e.getMessage());
    }

    /**
     * Calls run in this order: dimensions, then the requested unique codes, then retrievalData.
     * The last call writes its results into each dimension's unicode values.
     */
    private static void run(List<RetrievalRuleMatchDimension> dims, String... unicodes) {
        RetrievalRuleMatchService service = new RetrievalRuleMatchService();
        service.addRetrievalDimension(dims);
        service.addRetrievalUnicode(new HashSet<>(Arrays.asList(unicodes)));
        service.retrievalData();
    }

    private static RetrievalRuleMatchDimension header(DynamicObject bill) {
        return new RetrievalRuleMatchDimension(bill, RetrievalRuleMatchType.header, null, 0);
    }

    /** A bill saved in the store and loaded back, with one entry row per quantity. */
    private DynamicObject bill(String billNo, String type, int... qtys) {
        DynamicObject bill = bills.generateEmptyDynamicObject();
        bill.set("billno", billNo);
        bill.set("type", type);
        for (int qty : qtys) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("qty", new BigDecimal(qty));
        }
        bills.saveOne(bill);
        // Loading the bill back lets the dimension see its stored form, entry rows included.
        return bills.loadSingle(bill.getPkValue());
    }



    /**
     * This variant always uses the value type fixed and does not return the new relation entry.
     */
    private static void relation(DynamicObject config, String field, String dataType, String condition,
                                 String fixedValue) {
        DynamicObject entry = config.getDynamicObjectCollection("relationentry").addNew();
        entry.set("filterfield", field);
        entry.set("filterdatatype", dataType);
        entry.set("condition", condition);
        entry.set("valuetype", "fixed");
        entry.set("comparevalue", fixedValue);
    }
}
