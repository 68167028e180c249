/*
 * Holds the retrieval module's tunable settings, each read from the platform parameter sources
 * when an instance is constructed, with a built-in default when a parameter is absent. Most values
 * come from the WTC parameters with project compatibility. The maximum detail-row size and maximum
 * execution time come from the project parameters, and the rule's maximum apply-group size comes
 * from the WTC parameters. The getters only return the stored values, so an instance keeps the
 * values that were read when it was created.
 */
package kd.wtc.wtbd.business.retrieval.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.lang.Lang;
import kd.wtc.wtbd.common.constants.retrieval.RetrievalItemConstants;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * <p>【取数】取数模块配置
 */
public class RetrievalMCConfig {

    /**
     * 是否并发取数
     */
    private boolean concurrentRetrieval = WTCAppContextHelper.getWTCParamWithProjectCompat().getBoolean(
            "kd.wtc.wtbd.retrieval.concurrent", false);

    /**
     * 并发线程池size
     */
    private int concurrentThreadPoolSize = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue(
            "kd.wtc.wtbd.retrieval.concurrentThreadPoolSize", Runtime.getRuntime().availableProcessors() * 2 + 1);

    /**
     * 取数最多轮数
     */
    private int retrievalRoundMax = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue(
        "kd.wtc.wtbd.retrieval.retrievalRoundMax", 100);
    /**
     * 取数过程中语言（默认zh_CN）
     */
    private String retrievalLang = WTCAppContextHelper.getWTCParamWithProjectCompat().getString(
        "kd.wtc.wtbd.retrieval.retrievalLang", Lang.zh_CN.toString());

    /**
     * 取数明细行最大值
     */
    private int retrievalMaxSize = WTCAppContextHelper.getProjectParams().getIntValue(
        "kd.wtc.wtbd.retrieval.retrievalMaxSize", 100000);
    /**
     * 取数最大执行时间（秒）
     */
    private int retrievalMaxTime = WTCAppContextHelper.getProjectParams().getIntValue(
        "kd.wtc.wtbd.retrieval.retrievalMaxTime", 30);
    /**
     * 取数最大执行时间开关
     */
    private boolean retrievalMaxTimeOpen = WTCAppContextHelper.getWTCParamWithProjectCompat().getBoolean(
        "kd.wtc.wtbd.retrieval.retrievalMaxTimeOpen", true);

    /**
     * 需要隐藏的项目组Id列表
     */
    private List<Long> hiddenRetrievalGroupIds;

    /**
     * 需要隐藏的项目Id列表
     */
    private List<Long> hiddenRetrievalItemIds;

    /**
     * 取数规则可应用取数组大小
     */
    private int retrievalMaxApplyGroupSize;

    /**
     * Each hidden-id parameter has three cases: absent means use the RetrievalItemConstants list,
     * an empty string means hide nothing, and otherwise it is a comma-separated list of ids.
     */
    public RetrievalMCConfig() {
        // 未配置参数时使用默认隐藏列表，配置为空串时不隐藏
        String hiddenRetrievalGroupIdsStr = WTCAppContextHelper.getWTCParamWithProjectCompat().getString(
                "kd.wtc.wtbd.retrieval.hiddenGroupIds", null);
        if (null == hiddenRetrievalGroupIdsStr) {
            this.hiddenRetrievalGroupIds = RetrievalItemConstants.HIDDEN_RETRIEVAL_GROUP_IDS;
        } else {
            // For example, "12,,34" splits into "12", "", "34". The empty piece is filtered out,
            // giving [12, 34]. A non-numeric piece makes Long.parseLong throw, which fails the
            // constructor.
            this.hiddenRetrievalGroupIds = WTCStringUtils.isNotEmpty(hiddenRetrievalGroupIdsStr) ? Arrays.stream(hiddenRetrievalGroupIdsStr.split(",")).filter(WTCStringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList()) : Collections.emptyList();
        }

        String  hiddenRetrievalItemIdsStr = WTCAppContextHelper.getWTCParamWithProjectCompat().getString(
                "kd.wtc.wtbd.retrieval.hiddenItemIds", null);
        if (null == hiddenRetrievalItemIdsStr) {
            // Unlike the parsed case, this assigns the constants list itself rather than a new
            // list built from the parameter.
            this.hiddenRetrievalItemIds = RetrievalItemConstants.HIDDEN_RETRIEVAL_ITEM_IDS;
        } else {
            this.hiddenRetrievalItemIds = WTCStringUtils.isNotEmpty(hiddenRetrievalItemIdsStr) ? Arrays.stream(hiddenRetrievalItemIdsStr.split(",")).filter(WTCStringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList()) : Collections.emptyList();
        }
        // Default is 100 when the parameter is not set. This value is read from a different
        // parameter source than the hidden-id lists above.
        this.retrievalMaxApplyGroupSize = WTCAppContextHelper.getWTCParams().getInteger(
                "kd.wtc.wtbd.retrieval.retrievalRule.maxApplyGroupSize", 100);
    }

    /**
     * Creates a new instance on every call, so each caller gets values re-read from the parameters
     * at that moment.
     */
    public static RetrievalMCConfig defaultConfig() {
        return new RetrievalMCConfig();
    }

    public boolean isConcurrentRetrieval() {
        return concurrentRetrieval;
    }

    public int getConcurrentThreadPoolSize() {
        // The default is twice the available processor count plus one, so a 4-processor machine
        // gets 9.
        return concurrentThreadPoolSize;
    }

    public int getRetrievalRoundMax() {
        return retrievalRoundMax;
    }

    public String getRetrievalLang() {
        return retrievalLang;
    }

    /**
     * Returns the stored list itself. In the empty-string case this is Collections.emptyList(),
     * which cannot be modified.
     */
    public List<Long> getHiddenRetrievalGroupIds() {
        return hiddenRetrievalGroupIds;
    }

    public List<Long> getHiddenRetrievalItemIds() {
        return hiddenRetrievalItemIds;
    }

    public int getRetrievalMaxSize() {
        return retrievalMaxSize;
    }

    /**
     * Interpreted as seconds by the database retrieval wait, and only applied when
     * isRetrievalMaxTimeOpen is true.
     */
    public int getRetrievalMaxTime() {
        return retrievalMaxTime;
    }

    public boolean isRetrievalMaxTimeOpen() {
        return retrievalMaxTimeOpen;
    }

    public int getRetrievalMaxApplyGroupSize() {
        return retrievalMaxApplyGroupSize;
    }
}
