/*
 * Upgrade job that runs three steps in sequence: the multi-language upgrade of scene inputs, the
 * business-data upgrade from scenes to retrieval items, and the upgrade of retrieval item
 * configurations. Each step uses a freshly created service and starts only after the previous step
 * returns, so an exception stops all later steps.
 */
package kd.wtc.wtbd.business.scenecfg.upgrade;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbd.business.retrieval.RetrievalItemConfigUpgradeService;
import kd.wtc.wtbs.business.task.upgrade.AbstractWtcTaskUpgrade;

/**
 * @Description: 升级自定义取数中取数场景相关的升级任务
 */
public class SceneToRetrievalItemUpgradeTask extends AbstractWtcTaskUpgrade {

    private static final Log LOG = LogFactory.getLog(SceneToRetrievalItemUpgradeTask.class);

    @Override
    protected String getJobId() {
        return "4H3O3HYDE81X";
    }

    @Override
    protected String getScheduleId() {
        return "4H3O6WC3H+3T";
    }

    @Override
    public boolean process() {
        LOG.info("SceneToRetrievalItemUpgradeTask start process...");
        //国际化升级
        SceneInputMultiLangUpgradeService sceneInputMultiLangUpgradeService = new SceneInputMultiLangUpgradeService();
        sceneInputMultiLangUpgradeService.process();
        //业务数据升级
        SceneToRetrievalItemUpgradeService sceneToRetrievalItemUpgradeService = new SceneToRetrievalItemUpgradeService();
        sceneToRetrievalItemUpgradeService.process();
        //升级取数规则配置
        RetrievalItemConfigUpgradeService retrievalItemConfigUpgradeService = new RetrievalItemConfigUpgradeService();
        retrievalItemConfigUpgradeService.upgrade();
        LOG.info("SceneToRetrievalItemUpgradeTask end process...");
        // Success is reported once all three steps return; none of their outcomes is checked.
        return true;
    }
}
