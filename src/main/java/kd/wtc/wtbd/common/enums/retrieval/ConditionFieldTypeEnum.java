/*
 * Data types of the fields a retrieval configuration reads or filters on. DataReaderHelper gives
 * each field of an entity one of these codes from its property class; configurations store the
 * code in the fetch field's datatype and the relation entry's filterdatatype, and the engine
 * converts and compares values by it.
 */
package kd.wtc.wtbd.common.enums.retrieval;

public enum ConditionFieldTypeEnum {
    // 日期
    TYPE_DATE("date"),
    // 数值
    TYPE_NUM("number"),
    // 主键（基础资料）
    TYPE_ID("id"),
    // 布尔
    TYPE_BOOLEAN("boolean"),
    // 文本
    TYPE_TEXT("text"),
    // 枚举（下拉）
    TYPE_ENUM("enum");

    private final String code;

    ConditionFieldTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
