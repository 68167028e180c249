/*
 * Disables every enabled rule that is not system-preset, then deletes permission detail rows tied
 * to the rule entity. The delete runs as SQL on the sys route in a transaction of its own, and a
 * failure there is logged and rethrown as a business exception.
 */
package kd.wtc.wtbd.business.retrieval;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCCollections;

/**
 * 升级取数应用场景数据
 * 1、停用非系统预设且已启用的应用规则。
 * 2、删除应用规则的角色权限明细数据。
 */
public class RetrievalRuleUpgradeService {

    private static final Log LOG = LogFactory.getLog(RetrievalRuleUpgradeService.class);

    private static final HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("wtbd_scenerulecfg");

    /**
     * Targets only rows whose entity type is wtbd_scenerulecfg and whose permission item id is one
     * of the four listed values.
     */
    private static final String DELETE_SQL = "DELETE FROM T_PERM_ROLEPERMDETIAL WHERE fentitytypeid = 'wtbd_scenerulecfg' and fpermitemid in ('47156aff000000ac', '4715e1f1000000ac', '47J1XOE1MT/M', '47J2/9PR5GVM');";

    public void upgrade() {
        LOG.info("升级取数应用场景开始。");
        // 1.取数应用规则升级
        upgradeRetrievalRule();
        // 2.权限数据脏数据删除
        deleteRolePermDetail();
        LOG.info("升级取数应用场景结束。");
    }

    private void upgradeRetrievalRule() {
        // The filter selects rules that are not preset and have enable "1". Preset rules and rules
        // already disabled are not loaded.
        QFilter qFilter = new QFilter("issyspreset", "=", false);
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] allRules = ruleHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        List<DynamicObject> oldRules = Arrays.stream(allRules).collect(Collectors.toList());
        if (WTCCollections.isNotEmpty(oldRules)) {
            for (DynamicObject rule : oldRules) {
                // Enable "0" marks the rule as disabled. The loop only sets values in memory, and
                // they are written by the update below.
                rule.set("enable", "0");
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("upgradeRetrievalRule: {}", oldRules.stream().map(element -> element.getLong("id")).collect(Collectors.toList()));
            }
            ruleHelper.update(oldRules.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除应用规则的角色权限明细脏数据
     */
    private void deleteRolePermDetail() {
        DBRoute sysDbRoute = new DBRoute("sys");
        // requiresNew opens a separate transaction, so a rollback here covers only the delete.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DB.execute(sysDbRoute, DELETE_SQL);
            } catch (Exception ex) {
                // The transaction is marked for rollback before the try-with-resources block
                // closes the handle.
                tx.markRollback();
                LOG.error("RetrievalRuleUpgrade error", ex);
                // The original exception is kept as the cause, and its message is added to the
                // error text under an empty error code.
                throw new KDBizException(ex, new ErrorCode("", "wtbd_scenerulecfg" + " upgrade exception, "
                        + ex.getMessage()), new Object[0]);
            }
        }
    }
}
