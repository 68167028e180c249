/*
 * One fetch field of a retrieval configuration (a row of fetchfieldentry): the source field path,
 * its data type code, and the retrieval item (id and unique code) the fetched value is written to.
 */
package kd.wtc.wtbd.common.vo.retrieval;

import kd.bos.dataentity.entity.DynamicObject;

public class RetrievalFieldInfo {
    // 取数字段
    private final String fieldId;
    // 字段数据类型（ConditionFieldTypeEnum）
    private final String dataType;
    // 取数项目id
    private final Long fetchItemId;
    // 取数项目唯一编码
    private final String uniqueCode;

    public RetrievalFieldInfo(DynamicObject entry) {
        this.fieldId = entry.getString("field");
        this.dataType = entry.getString("datatype");
        this.fetchItemId = entry.getLong("fetchitem.id");
        this.uniqueCode = entry.getString("fetchitem.uniquecode");
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getDataType() {
        return dataType;
    }

    public Long getFetchItemId() {
        return fetchItemId;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }
}
