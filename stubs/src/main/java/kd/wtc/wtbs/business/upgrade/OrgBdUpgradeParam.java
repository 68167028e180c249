/*
 * Stand-in for the sibling module's kd.wtc.wtbs.business.upgrade.OrgBdUpgradeParam: one base-data
 * organisation assignment to run: database key, entity, table, data id -> org map, tree flag.
 */
package kd.wtc.wtbs.business.upgrade;

import java.util.Map;

public class OrgBdUpgradeParam {

    private final String dbKey;
    private final String entity;
    private final String tableName;
    private final Map<Long, Long> dataOrgMap;
    private final boolean treeType;

    public OrgBdUpgradeParam(String dbKey, String entity, String tableName, Map<Long, Long> dataOrgMap,
                             boolean treeType) {
        this.dbKey = dbKey;
        this.entity = entity;
        this.tableName = tableName;
        this.dataOrgMap = dataOrgMap;
        this.treeType = treeType;
    }

    public String getDbKey() {
        return dbKey;
    }

    public String getEntity() {
        return entity;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<Long, Long> getDataOrgMap() {
        return dataOrgMap;
    }

    public boolean isTreeType() {
        return treeType;
    }
}
