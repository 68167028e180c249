/*
 * First step of SceneToRetrievalItemUpgradeTask: copies the display names (fDName, else fName) of
 * the preset HR scenes' inputs into the dynprop of the rule configurations they were upgraded to.
 * process pairs each preset rule configuration with its scene, the same nine pairs
 * SceneToRetrievalItemUpgradeService maps from scene to rule, and hands them to
 * SceneDataUpgradeService.updateSceneData with no field renames.
 */
package kd.wtc.wtbd.business.scenecfg.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbd.common.constants.retrieval.PreDataRetrievalRule;
import kd.wtc.wtbd.common.constants.retrieval.PreDataScene;

/**
 * 取数场景入参多语言升级
 */
public class SceneInputMultiLangUpgradeService {

    private static final Log LOG = LogFactory.getLog(SceneInputMultiLangUpgradeService.class);

    // 结果集配置id与特征场景id的对应关系
    private static final Map<Long, Long> RULE_TO_SCENE_ID_MAP = new HashMap<Long, Long>() {
        {
            put(PreDataRetrievalRule.PD_1090_S, PreDataScene.SCENE_1010_S);
            put(PreDataRetrievalRule.PD_1100_S, PreDataScene.SCENE_1020_S);
            put(PreDataRetrievalRule.PD_1110_S, PreDataScene.SCENE_1030_S);
            put(PreDataRetrievalRule.PD_1120_S, PreDataScene.SCENE_1040_S);
            put(PreDataRetrievalRule.PD_1130_S, PreDataScene.SCENE_1050_S);
            put(PreDataRetrievalRule.PD_1140_S, PreDataScene.SCENE_1060_S);
            put(PreDataRetrievalRule.PD_1150_S, PreDataScene.SCENE_1070_S);
            put(PreDataRetrievalRule.PD_1160_S, PreDataScene.SCENE_1080_S);
            put(PreDataRetrievalRule.PD_1170_S, PreDataScene.SCENE_1090_S);
        }
    };

    /**
     * Returns true once updateSceneData returns; rule configurations or scenes that are missing
     * are skipped there.
     */
    public boolean process() {
        LOG.info("SceneInputMultiLangUpgradeService start process...");
        // 字段名称无变化，不需要字段对应关系
        SceneDataUpgradeService.updateSceneData(RULE_TO_SCENE_ID_MAP, new HashMap<>(16));
        LOG.info("SceneInputMultiLangUpgradeService end process...");
        return true;
    }
}
