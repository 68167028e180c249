/*
 * Stand-in for the sibling module's kd.wtc.wtbs.business.upgrade.OrgUpgradeHelper: runs an upgrade
 * function for each parameter and merges the results into one: successful only when all are, the logs
 * one per line, the assigned organisations together.
 */
package kd.wtc.wtbs.business.upgrade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;

public class OrgUpgradeHelper {

    private static final Log LOG = LogFactory.getLog(OrgUpgradeHelper.class);

    private OrgUpgradeHelper() {
    }

    public static UpgradeResult getUpgradeResult(String dbKey, List<OrgBdUpgradeParam> params,
                                                 Function<OrgBdUpgradeParam, UpgradeResult> function) {
        UpgradeResult merged = new UpgradeResult();
        List<String> logs = new ArrayList<>();
        for (OrgBdUpgradeParam param : params) {
            UpgradeResult result = function.apply(param);
            if (!result.isSuccess()) {
                merged.setSuccess(false);
            }
            if (result.getLog() != null && !result.getLog().isEmpty()) {
                logs.add(result.getLog());
            }
            result.getAssignedOrgs().forEach((entity, dataOrgMap) ->
                    merged.getAssignedOrgs().computeIfAbsent(entity, key -> new LinkedHashMap<>()).putAll(dataOrgMap));
        }
        merged.setLog(String.join("\n", logs));
        LOG.info("org upgrade on {}: {} parameter(s), success: {}", dbKey, params.size(), merged.isSuccess());
        return merged;
    }
}
