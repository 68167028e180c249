/*
 * Ids of the nine preset feature scenes (brm_scene) whose inputs SceneToRetrievalItemUpgradeService
 * turns into retrieval groups and items, and whose input display names
 * SceneInputMultiLangUpgradeService copies into the paired rule configurations.
 */
package kd.wtc.wtbd.common.constants.retrieval;

/**
 * 预置特征场景id
 */
public class PreDataScene {

    private PreDataScene() {
    }

    // 条件在 wtp_qtgenconfig (-> PD_1090_S)
    public static final Long SCENE_1010_S = 1880000000000001010L;
    // 条件在 wtp_tarvelrule (-> PD_1100_S)
    public static final Long SCENE_1020_S = 1880000000000001020L;
    // 条件在 wtp_travelmeter (-> PD_1110_S)
    public static final Long SCENE_1030_S = 1880000000000001030L;
    // 条件在 wtp_tarvelrule (-> PD_1120_S)
    public static final Long SCENE_1040_S = 1880000000000001040L;
    // 条件在 wtp_varule (-> PD_1130_S)
    public static final Long SCENE_1050_S = 1880000000000001050L;
    // 条件在 wtp_vabaseset (-> PD_1140_S)
    public static final Long SCENE_1060_S = 1880000000000001060L;
    // 条件在 wtp_varule，复用 SCENE_1040_S 的入参 (-> PD_1150_S)
    public static final Long SCENE_1070_S = 1880000000000001070L;
    // 条件在 wtp_exconfig 的 wtbd_daterange (-> PD_1160_S)
    public static final Long SCENE_1080_S = 1880000000000001080L;
    // 条件在 wtp_exconfig (-> PD_1170_S)
    public static final Long SCENE_1090_S = 1880000000000001090L;
}
