/*
 * Registers retrieval item, config and rule records with one fixed organisation after an upgrade
 * SQL script runs. Each non-empty id list becomes one OrgBdUpgradeParam, and the whole batch goes
 * to OrgUpgradeHelper. The three id lists are set through the constructor and read only by
 * afterExecuteSqlWithResult; the no-argument constructor leaves them null. The entity-name,
 * table-name and preset-range hooks return null and the tree flag is false, so per-table details
 * come only from each parameter object.
 */
package kd.wtc.wtbd.business.retrieval;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.bd.upgrade.AbstractBaseDataUpgradeService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.wtc.wtbs.business.upgrade.OrgBdUpgradeParam;
import kd.wtc.wtbs.business.upgrade.OrgUpgradeHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Maps;

public class RetrievalUpgradeUService extends AbstractBaseDataUpgradeService {
    private static final Log LOG = LogFactory.getLog(RetrievalUpgradeUService.class);
    /**
     * Organisation id given to every record id placed in the data-org maps below.
     */
    private static final Long ROOT_ORG = 100000L;


    private List<Long> retrievalItemIds;
    private List<Long> retrievalConfigIds;
    private List<Long> retrievalRuleIds;

    public RetrievalUpgradeUService() {
    }

    public RetrievalUpgradeUService(List<Long> retrievalItemIds, List<Long> retrievalConfigIds, List<Long> retrievalRuleIds) {
        this.retrievalItemIds = retrievalItemIds;
        this.retrievalConfigIds = retrievalConfigIds;
        this.retrievalRuleIds = retrievalRuleIds;
    }

    @Override
    public String getEntityName(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    @Override
    public String getBaseDataTableName(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    @Override
    public Map<Long, Long> getPresetOrgUseRangData() {
        return null;
    }

    @Override
    public boolean isTreeType() {
        return false;
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Each non-empty id list adds exactly one parameter and an empty list adds nothing, so the
        // batch holds between zero and three entries.
        List<OrgBdUpgradeParam> list = new ArrayList<>(10);
        if (WTCCollections.isNotEmpty(retrievalItemIds)) {
            Map<Long, Long> dataOrgMap = Maps.newHashMapWithExpectedSize(16);
            for (Long id : retrievalItemIds) {
                // Every id maps to the same organisation, so a duplicate id in the list simply
                // collapses to one map key.
                dataOrgMap.put(id, ROOT_ORG);
            }
            list.add(new OrgBdUpgradeParam(dbKey, "wtbd_scenefieldcfg", "t_wtbd_scenefieldcfg", dataOrgMap, false));
        }
        if (WTCCollections.isNotEmpty(retrievalConfigIds)) {
            Map<Long, Long> dataOrgMap = Maps.newHashMapWithExpectedSize(16);
            for (Long id : retrievalConfigIds) {
                dataOrgMap.put(id, ROOT_ORG);
            }
            list.add(new OrgBdUpgradeParam(dbKey, "wtbd_retrievalconfig", "t_wtbd_retrievalconfig", dataOrgMap, false));
        }
        if (WTCCollections.isNotEmpty(retrievalRuleIds)) {
            Map<Long, Long> dataOrgMap = Maps.newHashMapWithExpectedSize(16);
            for (Long id : retrievalRuleIds) {
                dataOrgMap.put(id, ROOT_ORG);
            }
            list.add(new OrgBdUpgradeParam(dbKey, "wtbd_scenerulecfg", "t_wtbd_scenerule", dataOrgMap, false));
        }
        LOG.info("RetrievalUpgradeUService.afterExecuteSqlWithResult start upgrade ");
        // Each parameter goes to the inherited five-argument afterExecuteSqlWithResult overload
        // with its own entity, table, map and tree flag, instead of this class's null hooks.
        Function<OrgBdUpgradeParam, UpgradeResult> function =
                param -> afterExecuteSqlWithResult(param.getDbKey(),
                        param.getEntity(),
                        param.getTableName(), param.getDataOrgMap(), param.isTreeType());

        // OrgUpgradeHelper runs the function for the listed parameters against dbKey and decides
        // how their results merge into the one UpgradeResult returned.
        return OrgUpgradeHelper.getUpgradeResult(dbKey, list, function);
    }
}
