/*
 * Seeds sample data through SceneUpgradeExample, runs SceneToRetrievalItemUpgradeTask and checks
 * the rewritten date range condition of the first wtp_tarvelrule entry.
 */
package kd.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbd.business.scenecfg.upgrade.SceneToRetrievalItemUpgradeTask;

class SceneUpgradeExampleTest {

    @BeforeEach
    void clearStore() {
        // Emptying the DataStore first keeps records of other tests out of the travel rule read at
        // index 0.
        DataStore.get().clear();
    }

    @Test
    void taskRewritesTravelRuleCondition() {
        SceneUpgradeExample.seed();
        new SceneToRetrievalItemUpgradeTask().execute();
        DynamicObject travelRule = new HRBaseServiceHelper("wtp_tarvelrule").loadDynamicObjectArray(null)[0];
        // The expected param carries a travelbase prefix, with the old key kept as param1.
        assertEquals("{\"conditionList\":[{\"param\":\"travelbase.otType\",\"param1\":\"otType\"}]}",
            travelRule.getDynamicObjectCollection("entryentity").get(0).getString("daterangecondition"));
    }
}
