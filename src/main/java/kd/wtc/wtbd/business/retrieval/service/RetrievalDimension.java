/*
 * One retrieval dimension: the values a caller hands in (e.g. the person and date of an
 * attendance file, keyed as the relation entries' compare values name them) and, after the
 * retrieval, the fetched values keyed by item unique code (plus "<unicode>combo_tag" for enum
 * labels), all in one map.
 */
package kd.wtc.wtbd.business.retrieval.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class RetrievalDimension {

    /**
     * 维度值与取数结果，key为维度参数编码或取数项目唯一编码
     * Synchronized: in concurrent retrieval the configurations of one round write into the same
     * dimension from pool threads; values may be null, so no ConcurrentHashMap.
     */
    protected final Map<String, Object> unicodeValues = Collections.synchronizedMap(new HashMap<>(16));

    public Map<String, Object> getUnicodeValues() {
        return unicodeValues;
    }

    /**
     * Key under which the retrieved dimension may be cached; null or empty means it is not cached.
     */
    protected abstract String cacheKey();
}
