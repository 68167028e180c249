/*
 * Checks that QTQualificationRetrievalItemUpgradeTask turns a qualification variable condition
 * into a retrieval item under the qualification group, attaches that item to a preset rule, and
 * rewrites condition JSON only on qualification rows of type B. setUp clears the DataStore and
 * seeds the group, the rule and one variable condition whose id 1001 is the param in CONDITION.
 * Each test saves qualification rows, runs the task once, then reads items, rule entries,
 * conditions and log rows back. The log mark taken in setUp lets the first test count only the log
 * rows written during its own run.
 */
package kd.wtc.wtbd.business.scenecfg.upgrade;

import static kd.testutil.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalGroup;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalRule;

class QTQualificationRetrievalItemUpgradeTaskTest {

    /**
     * A single condition whose param is the id of the variable condition saved in setUp; type B
     * rows are expected to have it rewritten and type A rows to keep it unchanged.
     */
    private static final String CONDITION = "{\"conditionList\":[{\"param\":\"1001\",\"value\":\"18\"}]}";

    private long logMark;

    @BeforeEach
    void setUp() {
        // Clearing the store stops rows from an earlier test from matching the uniquecode and
        // numberx lookups below.
        DataStore.get().clear();
        // The log query keeps only rows with fid greater than this mark, so it must be taken
        // before the task writes anything.
        logMark = ID.genLongId();
        // This is the group the new item goes under; its numberx QTG becomes the prefix of the
        // rewritten param.
        save("wtbd_retrievalgroup", "id", PreDataRetrievalGroup.CT_1308_S, "number", "QTG", "numberx", "QTG",
                "name", "Qualification", "level", 1, "longnumber", "QTG", "fullname", "Qualification");
        save("wtbd_scenerulecfg", "id", PreDataRetrievalRule.PD_1180_S, "number", "PD_1180_S");
        // The assertions expect number Q01 to become part of the item numberx RC_Q01 and name Age
        // to become the displayParam.
        save("wtbd_qtvarcondition", "id", 1001L, "number", "Q01", "name", "Age");
    }


    @Test
    void variableConditionBecomesItemAndQualificationConditionsMove() {
        // Both rows get identical JSON, so the quality type is the only thing that can make their
        // outcomes differ.
        DynamicObject typeB = save("wtp_qtqualification", "qualitytypem", "B", "conditionstr", CONDITION);
        DynamicObject typeA = save("wtp_qtqualification", "qualitytypem", "A", "conditionstr", CONDITION);

        assertTrue(new QTQualificationRetrievalItemUpgradeTask().execute());

        DynamicObject[] items = new HRBaseServiceHelper("wtbd_scenefieldcfg")
                .loadDynamicObjectArray(new QFilter[] {new QFilter("uniquecode", "=", "CT$A$A$QT$RC_Q01")});
        assertEquals(1, items.length);
        DynamicObject item = items[0];
        assertEquals("RC_Q01", item.getString("numberx"));
        assertEquals("number", item.getString("type"));
        assertEquals(PreDataRetrievalGroup.CT_1308_S, item.getLong("parent"));
        // The created item is expected to be a number field with scale "6".
        assertEquals("6", item.getString("scale"));

        DynamicObject rule = new HRBaseServiceHelper("wtbd_scenerulecfg").loadSingle(PreDataRetrievalRule.PD_1180_S);
        // The rule's first entry is expected to point at the group, and its first sub-entry at the
        // new item, with the old param 1001 kept in param1.
        DynamicObject entry = rule.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(PreDataRetrievalGroup.CT_1308_S, entry.getLong("inputobject.id"));
        DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(item.getLong("id"), sub.getLong("fieldid.id"));
        assertEquals("1001", sub.getString("param1"));

        HRBaseServiceHelper qtHelper = new HRBaseServiceHelper("wtp_qtqualification");
        // For type B the param becomes group numberx and item numberx joined by a dot
        // (QTG.RC_Q01); param1 keeps 1001 and displayParam takes the condition name.
        JSONObject moved = JSON.parseObject(qtHelper.loadSingle(typeB.getLong("id")).getString("conditionstr"))
                .getJSONArray("conditionList").getJSONObject(0);
        assertEquals("QTG.RC_Q01", moved.getString("param"));
        assertEquals("1001", moved.getString("param1"));
        assertEquals("Age", moved.getString("displayParam"));
        // A type A row must still hold exactly the original CONDITION string.
        assertEquals(CONDITION, qtHelper.loadSingle(typeA.getLong("id")).getString("conditionstr"));

        // Rows are matched by the new item id, the type B row id or the variable condition entity
        // name, and are ordered by ftype so the result does not depend on write order.
        List<String> logTypes = DB.query(new DBRoute("wtc"),
                "select ftype from t_wtbd_sceneinputlog where fid > ? and (fentryid in (?, ?) or fnumber = ?) order by ftype",
                new Object[] {logMark, item.getLong("id"), typeB.getLong("id"), "wtbd_qtvarcondition"}, rs -> {
                    List<String> types = new ArrayList<>();
                    while (rs.next()) {
                        types.add(rs.getString(1));
                    }
                    return types;
                });
        assertEquals(List.of("rtvlrule_upgrade", "rulecondition_upgrade", "scenejson_upgrade"), logTypes);
    }

    // another item already holds RC_Q01, so the new item's suffixed numberx is what the condition names
    @Test
    void conditionNamesTheSuffixedItem() {
        // Taking numberx RC_Q01 first forces the task to choose another value; the test accepts
        // RC_Q01 followed by an underscore and four digits.
        save("wtbd_scenefieldcfg", "numberx", "RC_Q01");
        DynamicObject typeB = save("wtp_qtqualification", "qualitytypem", "B", "conditionstr", CONDITION);

        new QTQualificationRetrievalItemUpgradeTask().execute();

        String numberx = new HRBaseServiceHelper("wtbd_scenefieldcfg")
                .loadDynamicObject(new QFilter("uniquecode", "=", "CT$A$A$QT$RC_Q01")).getString("numberx");
        // The actual numberx is passed as the failure message so a mismatch shows the value the
        // task chose.
        assertTrue(numberx.matches("RC_Q01_\\d{4}"), numberx);
        assertEquals("QTG." + numberx, JSON.parseObject(new HRBaseServiceHelper("wtp_qtqualification")
                .loadSingle(typeB.getLong("id")).getString("conditionstr")).getJSONArray("conditionList")
                .getJSONObject(0).getString("param"));
    }
}
