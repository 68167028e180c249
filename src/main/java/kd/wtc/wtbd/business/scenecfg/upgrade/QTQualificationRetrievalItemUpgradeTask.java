/*
 * Upgrade job that configures QTQualificationRetrievalItemUpgradeService for the
 * wtp_qtqualification scene and runs it once. Under that scene key it registers a base property
 * group id, the "QT$" unicode prefix and a retrieval rule id. The condition-id map and the
 * base-data-group map are passed in empty.
 */
package kd.wtc.wtbd.business.scenecfg.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalGroup;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalRule;
import kd.wtc.wtbs.business.task.upgrade.AbstractWtcTaskUpgrade;

/**
 * @Description: 升级资质取数项的升级组件
 */
public class QTQualificationRetrievalItemUpgradeTask extends AbstractWtcTaskUpgrade {

    private static final Log LOG = LogFactory.getLog(QTQualificationRetrievalItemUpgradeTask.class);

    @Override
    protected String getJobId() {
        return "4NM1SFO=ZPKS";
    }

    @Override
    protected String getScheduleId() {
        return "4NM5=6IERMDO";
    }

    @Override
    public boolean process() {
        LOG.info("QTQualificationRetrievalItemUpgradeTask start process...");
        Map<String, Long> sceneToBasePropertyGroupIdMap = new HashMap<>();
        // Every configuration map is keyed by "wtp_qtqualification". That is also the unique tag
        // the service puts on the scene it builds.
        sceneToBasePropertyGroupIdMap.put("wtp_qtqualification", PreDataRetrievalGroup.CT_1308_S);
        Map<String, String> sceneToUnicodePrefixMap = new HashMap<>();
        sceneToUnicodePrefixMap.put("wtp_qtqualification", "QT$");
        Map<String, Long> sceneToRetrievalRuleIdMap = new HashMap<>();
        sceneToRetrievalRuleIdMap.put("wtp_qtqualification", PreDataRetrievalRule.PD_1180_S);
        List<String> uniqueTags = new ArrayList<>();
        uniqueTags.add("wtp_qtqualification");
        // Empty maps are passed for condition ids and base data groups; only the other maps and
        // the tag list carry this scene.
        QTQualificationRetrievalItemUpgradeService qtQualificationRetrievalItemUpgradeService =
                new QTQualificationRetrievalItemUpgradeService(sceneToBasePropertyGroupIdMap, new HashMap<>(),
                        sceneToUnicodePrefixMap, sceneToRetrievalRuleIdMap, new HashMap<>(), uniqueTags);
        qtQualificationRetrievalItemUpgradeService.process();
        LOG.info("QTQualificationRetrievalItemUpgradeTask end process...");
        // The job reports success whenever the service's process returns without throwing. No
        // result is inspected.
        return true;
    }
}
