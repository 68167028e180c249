/*
 * Keys of the "other" dimension values (quota cycle parameters) that RetrievalQuotaDimension stores
 * in its values; a relation entry of value type other names one of these codes as compare value.
 */
package kd.wtc.wtbd.common.enums.retrieval;

public enum OtherParamsEnum {
    // 假期周期配置Id
    PARAM_PERIOD_CIRCLE_CONFIG("periodCircleConfig"),
    // 额度当期循环索引
    PARAM_QE_CUR_CYCLE_INDEX("qeCurCycleIndex"),
    // 额度上期循环索引
    PARAM_QE_PRE_CYCLE_INDEX("qePreCycleIndex"),
    // 假期周期起始日期
    PARAM_PERIOD_START_DATE("periodStartDate"),
    // 假期周期结束日期
    PARAM_PERIOD_END_DATE("periodEndDate");

    private final String code;

    OtherParamsEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
