/*
 * Checks one run of RetrievalRuleUpgradeService.upgrade() against an in-memory store that is
 * emptied before each test. Scene rules are saved through HRBaseServiceHelper and permission rows
 * are inserted with raw SQL on the sys route. After the single upgrade call, both are read back:
 * the rules' enable flags and the permission rows that remain.
 */
package kd.wtc.wtbd.business.retrieval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class RetrievalRuleUpgradeServiceTest {

    private static final DBRoute SYS = new DBRoute("sys");

    @BeforeEach
    void setUp() {
        // Emptying the shared store stops rows from other tests showing up in permRows, whose
        // expected list is compared exactly.
        DataStore.get().clear();
    }

    /**
     * Saves one scene rule with the given preset flag and enable text. It returns the id the save
     * assigned, so the test can reload that rule after the upgrade.
     */
    private static long rule(boolean preset, String enable) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtbd_scenerulecfg");
        DynamicObject rule = helper.generateEmptyDynamicObject();
        rule.set("issyspreset", preset);
        rule.set("enable", enable);
        return helper.saveOne(rule).getLong("id");
    }

    private static void permRow(String entity, String permItem) {
        DB.execute(SYS, "insert into T_PERM_ROLEPERMDETIAL(fentitytypeid, fpermitemid) values(?, ?)",
                new Object[] {entity, permItem});
    }

    private static List<String> permRows() {
        // The filter reads back only the two entities and five items this test seeds. Rows come
        // sorted and formatted as entity/item, so the assertion can compare one ordered list.
        return DB.query(SYS, "select fentitytypeid, fpermitemid from T_PERM_ROLEPERMDETIAL "
                + "where fentitytypeid in ('wtbd_scenerulecfg', 'wtbd_rrutest') and fpermitemid in ('47156aff000000ac', "
                + "'4715e1f1000000ac', '47J1XOE1MT/M', '47J2/9PR5GVM', 'rrutest_keep') order by fentitytypeid, fpermitemid",
                new Object[0], rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getString(1) + "/" + rs.getString(2));
                    }
                    return rows;
                });
    }

    @Test
    void disablesCustomRulesAndDeletesListedPermissionRows() {
        long preset = rule(true, "1");
        long custom = rule(false, "1");
        long disabled = rule(false, "0");
        for (String item : new String[] {"47156aff000000ac", "4715e1f1000000ac", "47J1XOE1MT/M", "47J2/9PR5GVM",
                "rrutest_keep"}) {
            permRow("wtbd_scenerulecfg", item);
        }
        // Puts the same item under another entity, to show that deletion depends on the entity as
        // well as the item.
        permRow("wtbd_rrutest", "47156aff000000ac");

        new RetrievalRuleUpgradeService().upgrade();

        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtbd_scenerulecfg");
        // The preset rule keeps "1" and the custom enabled rule drops to "0". The rule that was
        // already disabled stays "0".
        assertEquals("1", helper.loadSingle(preset).getString("enable"));
        assertEquals("0", helper.loadSingle(custom).getString("enable"));
        assertEquals("0", helper.loadSingle(disabled).getString("enable"));
        // Of the six seeded rows, only the other entity's row and the rrutest_keep item survive
        // the upgrade.
        assertEquals(List.of("wtbd_rrutest/47156aff000000ac", "wtbd_scenerulecfg/rrutest_keep"), permRows());
    }
}
