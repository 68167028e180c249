/*
 * Retrieval dimension of the context retrieval (RetrievalRuleMatchService): a context object
 * (a bill or base data DynamicObject of a declared entity), how to read it (header or entry),
 * and for an entry-type dimension the entry key and the row index whose fields are fetched.
 * Relation conditions on entry fields match when any row of the entry does.
 */
package kd.wtc.wtbd.business.retrieval.service;

import kd.bos.dataentity.entity.DynamicObject;

public class RetrievalRuleMatchDimension extends RetrievalDimension {
    // 上下文对象
    private final DynamicObject context;
    // 取数类型
    private final RetrievalRuleMatchType type;
    // 分录标识（分录取数）
    private final String entryKey;
    // 分录行索引（分录取数）
    private final int index;

    public RetrievalRuleMatchDimension(DynamicObject context, RetrievalRuleMatchType type, String entryKey,
                                       int index) {
        this.context = context;
        this.type = type;
        this.entryKey = entryKey;
        this.index = index;
    }

    public DynamicObject getContext() {
        return context;
    }

    public RetrievalRuleMatchType getType() {
        return type;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Context dimensions are not cached.
     */
    @Override
    protected String cacheKey() {
        return null;
    }
}
