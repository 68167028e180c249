/*
 * Ids of the preset retrieval rule configurations (wtbd_scenerulecfg). PD_1010_S to PD_1170_S are
 * the preset (non-extended) rules RetrievalRuleHelper knows; PD_1070_S and PD_1080_S are the
 * formula rules; PD_1090_S to PD_1170_S are paired with the preset scenes of PreDataScene;
 * PD_1180_S receives the qualification items.
 */
package kd.wtc.wtbd.common.constants.retrieval;

/**
 * 预置取数规则id
 */
public class PreDataRetrievalRule {

    private PreDataRetrievalRule() {
    }

    // wtp_otbaseset
    public static final Long PD_1010_S = 1880100000000001010L;
    // 超时计薪规则 wtp_overworkrule
    public static final Long PD_1020_S = 1880100000000001020L;
    // 超时计薪规则 wtp_overworkrule
    public static final Long PD_1030_S = 1880100000000001030L;
    // wtp_vabaseset.personinfo
    public static final Long PD_1040_S = 1880100000000001040L;
    // 排班规则明细 wtp_swshiftrule
    public static final Long PD_1050_S = 1880100000000001050L;
    // 切分配置 wtp_timecut
    public static final Long PD_1060_S = 1880100000000001060L;
    // 公式规则，预览为分类树
    public static final Long PD_1070_S = 1880100000000001070L;
    // 公式规则，预览为分类树
    public static final Long PD_1080_S = 1880100000000001080L;
    // wtp_qtgenconfig (SCENE_1010_S)
    public static final Long PD_1090_S = 1880100000000001090L;
    // 出差规则 wtp_tarvelrule (SCENE_1020_S)
    public static final Long PD_1100_S = 1880100000000001100L;
    // 出差计量配置 wtp_travelmeter (SCENE_1030_S)
    public static final Long PD_1110_S = 1880100000000001110L;
    // 出差规则 wtp_tarvelrule (SCENE_1040_S)
    public static final Long PD_1120_S = 1880100000000001120L;
    // 休假规则 wtp_varule (SCENE_1050_S)
    public static final Long PD_1130_S = 1880100000000001130L;
    // wtp_vabaseset (SCENE_1060_S)
    public static final Long PD_1140_S = 1880100000000001140L;
    // 休假规则 wtp_varule (SCENE_1070_S)
    public static final Long PD_1150_S = 1880100000000001150L;
    // 豁免日期范围 wtbd_daterange (SCENE_1080_S)
    public static final Long PD_1160_S = 1880100000000001160L;
    // 豁免配置 wtp_exconfig (SCENE_1090_S)
    public static final Long PD_1170_S = 1880100000000001170L;
    // 资质校验 wtp_qtqualification
    public static final Long PD_1180_S = 1880100000000001180L;
}
