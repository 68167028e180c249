/*
 * Localized messages of the context retrieval (RetrievalRuleMatchService) and of the fixed date
 * values of the database retrieval, in the wtc-wtbd-business resource project.
 */
package kd.wtc.wtbd.business.retrieval;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each message is loaded under its own key "RetrievalKDStringHelper_<n>" in PROJECT, so keys must
 * stay unique and unchanged for translations to resolve.
 */
public class RetrievalKDStringHelper {

    /**
     * Resource project where every key below is looked up; changing it detaches all existing
     * translations.
     */
    private static final String PROJECT = "wtc-wtbd-business";

    private RetrievalKDStringHelper() {
    }

    /**
     * 固定日期值解析失败（ERR_CONTEXT_008）
     */
    public static String dateTypeParseErr() {
        // RetrievalMatchUtil.parseDate raises this as ERR_CONTEXT_008 when fixed date text parses
        // as neither of the two formats.
        return ResManager.loadKDString("日期类型的值解析失败，请使用yyyy-MM-dd或yyyy-MM-dd HH:mm:ss格式。",
                "RetrievalKDStringHelper_0", PROJECT, new Object[0]);
    }

    /**
     * 上下文取数时关联信息匹配失败，{0}配置名称，{1}配置编码
     */
    public static String retrievalConfigParseErr(String name, String number) {
        // Argument order fills {0} with name and {1} with number, so name "Late" and number "R01"
        // show as "Late_R01".
        return ResManager.loadKDString("取数配置“{0}_{1}”关联信息解析异常，请检查取数配置。",
                "RetrievalKDStringHelper_1", PROJECT, new Object[]{name, number});
    }

    /**
     * 上下文取数时读取取数字段失败，{0}配置名称，{1}配置编码
     */
    public static String retrievalContextParseErr(String name, String number) {
        return ResManager.loadKDString("取数配置“{0}_{1}”上下文取数异常，请检查取数配置。",
                "RetrievalKDStringHelper_2", PROJECT, new Object[]{name, number});
    }

    /**
     * 上下文实体中不存在配置的字段（ERR_CONTEXT_011）
     */
    public static String contextFieldNotFound() {
        return ResManager.loadKDString("上下文中不存在取数配置的字段。",
                "RetrievalKDStringHelper_3", PROJECT, new Object[0]);
    }

    /**
     * 分录取数时取数字段为空或其分录不存在（ERR_CONTEXT_007）
     */
    public static String contextFieldNull() {
        // Takes no arguments, so the message cannot name the missing field or entry.
        return ResManager.loadKDString("取数字段为空或上下文中不存在该字段所在的分录。",
                "RetrievalKDStringHelper_4", PROJECT, new Object[0]);
    }

    /**
     * 分录取数字段在分录标识后没有属性（ERR_CONTEXT_009）
     */
    public static String entryRetrievalPropErr() {
        return ResManager.loadKDString("分录取数字段缺少分录属性。",
                "RetrievalKDStringHelper_5", PROJECT, new Object[0]);
    }
}
