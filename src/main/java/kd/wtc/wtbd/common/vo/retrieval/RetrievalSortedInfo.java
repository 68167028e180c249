/*
 * One sort rule of a retrieval configuration (a row of fetchsortentry): the field to sort on and
 * the sort type, "0" ascending and anything else descending.
 */
package kd.wtc.wtbd.common.vo.retrieval;

import kd.bos.dataentity.entity.DynamicObject;

public class RetrievalSortedInfo {
    // 排序字段
    private final String fieldId;
    // 排序方式："0"升序，其他降序
    private final String sortType;

    public RetrievalSortedInfo(DynamicObject entry) {
        this.fieldId = entry.getString("sortfield");
        this.sortType = entry.getString("sorttype");
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getSortType() {
        return sortType;
    }
}
