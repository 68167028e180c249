/*
 * Stores quota-cycle parameters (a period config id, the current and previous cycle indexes, and
 * the period start and end dates) in the inherited unicodeValues map, each under its
 * OtherParamsEnum code. Each getter reads back, with a cast, whatever the matching setter stored
 * under the same code. Dates pass through WTCDateUtils.getZeroDate before they are stored.
 */
package kd.wtc.wtbd.business.retrieval.service;

import java.math.BigDecimal;
import java.util.Date;

import kd.wtc.wtbd.common.enums.retrieval.OtherParamsEnum;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class RetrievalQuotaDimension extends RetrievalAttFileDateDimension {
    @Override
    protected String cacheKey() {
        return null;
    }

    /**
     * 设置假期周期配置Id
     *
     * @param periodCircleConfigId 假期周期配置Id
     */
    public void setPeriodCircleConfig(long periodCircleConfigId) {
        // The long is autoboxed to Long here, which is the type getPeriodCircleConfig casts back
        // to.
        this.unicodeValues.put(OtherParamsEnum.PARAM_PERIOD_CIRCLE_CONFIG.getCode(), periodCircleConfigId);
    }
    /**
     * 设置额度当期循环索引
     *
     * @param qeCurCycleIndex 额度当期循环索引
     */
    public void setQeCurCycleIndex(BigDecimal qeCurCycleIndex) {
        this.unicodeValues.put(OtherParamsEnum.PARAM_QE_CUR_CYCLE_INDEX.getCode(), qeCurCycleIndex);
    }
    /**
     * 设置额度上期循环索引
     *
     * @param qePreCycleIndex 额度上期循环索引
     */
    public void setQePreCycleIndex(BigDecimal qePreCycleIndex) {
        this.unicodeValues.put(OtherParamsEnum.PARAM_QE_PRE_CYCLE_INDEX.getCode(), qePreCycleIndex);
    }

    /**
     * 设置假期周期起始日期
     *
     * @param periodStartDate 假期周期起始日期
     */
    public void setPeriodStartDate(Date periodStartDate) {
        // The normalized date, not the caller's instance, is what getPeriodStartDate later
        // returns; setPeriodEndDate does the same for the end date.
        Date date = WTCDateUtils.getZeroDate(periodStartDate);
        this.unicodeValues.put(OtherParamsEnum.PARAM_PERIOD_START_DATE.getCode(), date);
    }
    /**
     * 设置假期周期结束日期
     *
     * @param periodEndDate 假期周期结束日期
     */
    public void setPeriodEndDate(Date periodEndDate) {
        Date date = WTCDateUtils.getZeroDate(periodEndDate);
        this.unicodeValues.put(OtherParamsEnum.PARAM_PERIOD_END_DATE.getCode(), date);
    }
    /**
     * 获取假期周期配置Id
     *
     * @return 假期周期配置Id
     */
    public long getPeriodCircleConfig() {
        // If setPeriodCircleConfig was never called, the lookup yields null and unboxing it to
        // long throws NullPointerException.
        return (Long) this.unicodeValues.get(OtherParamsEnum.PARAM_PERIOD_CIRCLE_CONFIG.getCode());
    }
    /**
     * 获取额度当期循环索引
     *
     * @return 额度当期循环索引
     */
    public BigDecimal getQeCurCycleIndex() {
        // If a value of another type was put under this code, the cast throws ClassCastException.
        return (BigDecimal) this.unicodeValues.get(OtherParamsEnum.PARAM_QE_CUR_CYCLE_INDEX.getCode());
    }
    /**
     * 获取额度上期循环索引
     *
     * @return 额度上期循环索引
     */
    public BigDecimal getQePreCycleIndex() {
        return (BigDecimal) this.unicodeValues.get(OtherParamsEnum.PARAM_QE_PRE_CYCLE_INDEX.getCode());
    }

    /**
     * 获取假期周期起始日期
     *
     * @return 假期周期起始日期
     */
    public Date getPeriodStartDate() {
        return (Date) this.unicodeValues.get(OtherParamsEnum.PARAM_PERIOD_START_DATE.getCode());
    }
    /**
     * 获取假期周期结束日期
     *
     * @return 假期周期结束日期
     */
    public Date getPeriodEndDate() {
        return (Date) this.unicodeValues.get(OtherParamsEnum.PARAM_PERIOD_END_DATE.getCode());
    }
}
