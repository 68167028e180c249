/*
 * Stand-in for the platform's kd.bos.bd.upgrade.AbstractBaseDataUpgradeService: after an upgrade SQL
 * script runs, assigns base-data records to organisations. The four hooks name the entity, its table,
 * the preset data -> org map and whether the data is a tree; the five-argument
 * afterExecuteSqlWithResult does the assignment and reports it in the UpgradeResult. The stand-in
 * keeps no organisation use-range table: the UpgradeResult is the only record of the assignment.
 */
package kd.bos.bd.upgrade;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;

public abstract class AbstractBaseDataUpgradeService {

    private static final Log LOG = LogFactory.getLog(AbstractBaseDataUpgradeService.class);

    public abstract String getEntityName(String ver, String iteration, String dbKey, String sqlFileName);

    public abstract String getBaseDataTableName(String ver, String iteration, String dbKey, String sqlFileName);

    public abstract Map<Long, Long> getPresetOrgUseRangData();

    public abstract boolean isTreeType();

    /** Assigns the data named by the four hooks. */
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return afterExecuteSqlWithResult(dbKey, getEntityName(ver, iteration, dbKey, sqlFileName),
                getBaseDataTableName(ver, iteration, dbKey, sqlFileName), getPresetOrgUseRangData(), isTreeType());
    }

    /**
     * Assigns each data id of dataOrgMap to its organisation for the entity (stored in tableName) and
     * returns a result naming the entity with every id -> org it assigned. A null map assigns nothing.
     */
    public UpgradeResult afterExecuteSqlWithResult(String dbKey, String entityName, String tableName,
                                                   Map<Long, Long> dataOrgMap, boolean isTreeType) {
        UpgradeResult result = new UpgradeResult();
        if (dataOrgMap == null || dataOrgMap.isEmpty()) {
            return result;
        }
        result.getAssignedOrgs().computeIfAbsent(entityName, key -> new LinkedHashMap<>()).putAll(dataOrgMap);
        String assigned = dataOrgMap.entrySet().stream()
                .map(entry -> entry.getKey() + "->" + entry.getValue())
                .collect(Collectors.joining(", "));
        result.setLog(entityName + "(" + tableName + (isTreeType ? ", tree" : "") + ") on " + dbKey
                + " assigned: " + assigned);
        LOG.info("base data upgrade {}", result.getLog());
        return result;
    }
}
