/*
 * Pins down RetrievalMatchUtil's condition matching by calling it directly with a data type, a
 * left value, an operator, a value type and a right value. Numbers and ids compare by numeric
 * value whatever their Java class, and dates compare by instant, with fixed text parsed first.
 * Text compares by equality, by ';' list membership and by substring operators. The null checks
 * treat blank text and numeric zero as empty. The last two tests cover how a compare value is
 * picked from a dimension for each value type, and how a context field is read and converted for
 * its type.
 */
package kd.wtc.wtbd.business.retrieval.service;

import static kd.wtc.wtbd.business.retrieval.service.RetrievalMatchUtil.doMatchOneRelationEntry;
import static kd.wtc.wtbd.common.enums.retrieval.ConditionValueTypeEnum.TYPE_FIXED;
import static kd.wtc.wtbd.common.enums.retrieval.ConditionValueTypeEnum.TYPE_FTITEM;
import static kd.wtc.wtbd.common.enums.retrieval.ConditionValueTypeEnum.TYPE_PERSON;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;

/**
 * The matching rules both retrievals rest on.
 */
class RetrievalMatchUtilTest {

    @Test
    void numbersAndIdsCompareByValue() {
        // A Long 30 equals the fixed text "30.00", so numbers compare by value, not by scale or
        // string form.
        assertTrue(doMatchOneRelationEntry("number", 30L, "=", TYPE_FIXED, "30.00"));
        // Mixed classes still compare numerically: BigDecimal 30 against Integer 29. A person
        // value is used as given, not parsed from text.
        assertTrue(doMatchOneRelationEntry("number", new BigDecimal("30"), ">=", TYPE_PERSON, 29));
        assertFalse(doMatchOneRelationEntry("number", 9, ">", TYPE_FIXED, "10"));
        assertTrue(doMatchOneRelationEntry("number", 9, "<", TYPE_FIXED, "10"));
        assertTrue(doMatchOneRelationEntry("id", 5L, "!=", TYPE_PERSON, 6));
        // For in, a person value may already be a list. A fixed value is split on ';', so "1;2"
        // holds 1 and 2, and 3 is not in it.
        assertTrue(doMatchOneRelationEntry("id", 2L, "in", TYPE_PERSON, List.of(1L, 2L)));
        assertTrue(doMatchOneRelationEntry("id", 3L, "not in", TYPE_FIXED, "1;2"));
    }

    @Test
    void datesCompareByTimeAndFixedTextIsParsed() {
        Date day = new GregorianCalendar(2026, Calendar.JANUARY, 2, 10, 0).getTime();
        // Fixed text with no time parses as the start of the day, so a 10:00 instant is later than
        // it. When the time is given, the two are equal.
        assertTrue(doMatchOneRelationEntry("date", day, ">", TYPE_FIXED, "2026-01-02"));
        assertTrue(doMatchOneRelationEntry("date", day, "=", TYPE_FIXED, "2026-01-02 10:00:00"));
        // Person dates are compared as Date objects, so an instant one millisecond later still
        // satisfies <=.
        assertTrue(doMatchOneRelationEntry("date", day, "<=", TYPE_PERSON, new Date(day.getTime() + 1)));
        // A date in any other text format cannot be parsed. Instead of returning false, the call
        // raises KDBizException with code ERR_CONTEXT_008.
        KDBizException e = assertThrows(KDBizException.class,
                () -> doMatchOneRelationEntry("date", day, "=", TYPE_FIXED, "02/01/2026"));
        assertEquals("ERR_CONTEXT_008", e.getErrorCode().getCode());
    }

    @Test
    void textListsBooleansAndPatterns() {
        assertTrue(doMatchOneRelationEntry("text", "b", "in", TYPE_FIXED, "a;b"));
        // only a fixed value is a ';' list
        assertFalse(doMatchOneRelationEntry("text", "b", "in", TYPE_PERSON, "a;b"));
        assertTrue(doMatchOneRelationEntry("enum", "A", "=", TYPE_FIXED, "A"));
        // A boolean true matches the fixed text "1". The pair false and "true" gives no match.
        assertTrue(doMatchOneRelationEntry("boolean", true, "=", TYPE_FIXED, "1"));
        assertFalse(doMatchOneRelationEntry("boolean", false, "=", TYPE_FIXED, "true"));
        // The pattern operators test the text as substring, prefix and suffix: rti lies inside
        // overtime, and over is its prefix but not its suffix.
        assertTrue(doMatchOneRelationEntry("text", "overtime", "contains", TYPE_FIXED, "rti"));
        assertFalse(doMatchOneRelationEntry("text", "overtime", "not contains", TYPE_FIXED, "rti"));
        assertTrue(doMatchOneRelationEntry("text", "overtime", "starts with", TYPE_FIXED, "over"));
        assertFalse(doMatchOneRelationEntry("text", "overtime", "ends with", TYPE_FIXED, "over"));
    }

    @Test
    void nullsAndEmptyValues() {
        // is null needs no right side. Zero counts as empty for a number and blank text counts as
        // empty for text, but the text "0" does not.
        assertTrue(doMatchOneRelationEntry("number", 0, "is null", null, null));
        assertTrue(doMatchOneRelationEntry("text", " ", "is null", null, null));
        assertFalse(doMatchOneRelationEntry("text", "0", "is null", null, null));
        assertTrue(doMatchOneRelationEntry("id", 7L, "is not null", null, null));
        // any other operator fails on a missing side, "not equal" too
        assertFalse(doMatchOneRelationEntry("text", null, "!=", TYPE_FIXED, "a"));
        assertFalse(doMatchOneRelationEntry("text", "a", "!=", TYPE_PERSON, null));
        // The operator like gives false even for equal text.
        assertFalse(doMatchOneRelationEntry("text", "a", "like", TYPE_FIXED, "a"));
    }

    @Test
    void compareValueOfEachKind() {
        // The dimension holds the person key and one item's value under its unique code. The items
        // map links item id 11 to that code.
        RetrievalAttFileDateDimension dim = new RetrievalAttFileDateDimension();
        dim.getUnicodeValues().put("person", 1L);
        dim.getUnicodeValues().put("u_name", "Ann");
        Map<Long, String> items = Map.of(11L, "u_name");
        // A fixed type returns the compare text itself, and a person type reads the dimension
        // under that key. An ftitem type accepts either an item id, translated through items, or
        // the unique code directly, and both resolve to "Ann".
        assertEquals("person", RetrievalMatchUtil.getCompareValueResult(dim, TYPE_FIXED, "person", items));
        assertEquals(1L, RetrievalMatchUtil.getCompareValueResult(dim, TYPE_PERSON, "person", items));
        assertEquals("Ann", RetrievalMatchUtil.getCompareValueResult(dim, TYPE_FTITEM, "11", items));
        assertEquals("Ann", RetrievalMatchUtil.getCompareValueResult(dim, TYPE_FTITEM, "u_name", items));
    }

    @Test
    void contextValuesAsTheirTypeHasThem() {
        DynamicObject dept = new DynamicObject(null);
        dept.set("id", 8L);
        DynamicObject bill = new DynamicObject(null);
        bill.set("dept", dept);
        bill.set("qty", 3);
        LocaleString name = new LocaleString();
        name.put("zh_CN", "名称");
        name.put("en_US", "Name");
        bill.set("name", name);
        // A basedata field read with type id returns the nested object's id, 8L. A number field
        // comes back as BigDecimal even when stored as an int. A LocaleString text gives the entry
        // for the requested language.
        assertEquals(8L, RetrievalMatchUtil.doRetrieveFromContext(bill, "dept", "id", "id", "zh_CN"));
        assertEquals(new BigDecimal(3), RetrievalMatchUtil.doRetrieveFromContext(bill, "qty", "number", "number", "zh_CN"));
        assertEquals("Name", RetrievalMatchUtil.doRetrieveFromContext(bill, "name", "text", "text", "en_US"));
    }
}
