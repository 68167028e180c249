/*
 * Ids of the preset retrieval groups (wtbd_retrievalgroup). Each preset scene puts its simple
 * inputs into a base property group and its basedata inputs into a base data group:
 * CT_1300_S/CT_1301_S, CT_1302_S/CT_1303_S, CT_1304_S/CT_1305_S and CT_1306_S/CT_1307_S.
 * CT_1308_S holds the qualification items.
 */
package kd.wtc.wtbd.common.constants.retrieval;

/**
 * 预置取数项目分组id
 */
public class PreDataRetrievalGroup {

    private PreDataRetrievalGroup() {
    }

    // 资质-基础属性
    public static final Long CT_1300_S = 1880200000000001300L;
    // 资质-基础资料
    public static final Long CT_1301_S = 1880200000000001301L;
    // 出差-基础属性
    public static final Long CT_1302_S = 1880200000000001302L;
    // 出差-基础资料
    public static final Long CT_1303_S = 1880200000000001303L;
    // 豁免-基础属性
    public static final Long CT_1304_S = 1880200000000001304L;
    // 豁免-基础资料
    public static final Long CT_1305_S = 1880200000000001305L;
    // 请假-基础属性
    public static final Long CT_1306_S = 1880200000000001306L;
    // 请假-基础资料
    public static final Long CT_1307_S = 1880200000000001307L;
    // 资质校验项目
    public static final Long CT_1308_S = 1880200000000001308L;
}
