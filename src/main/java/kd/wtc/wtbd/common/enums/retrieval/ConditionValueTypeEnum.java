/*
 * Kinds of compare value of a relation entry (valuetype). A fixed value is the configured text
 * itself; a person, affiliation or other value names a key of the dimension's values; a fetch item
 * value holds the id of a retrieval item whose fetched value is compared.
 */
package kd.wtc.wtbd.common.enums.retrieval;

public enum ConditionValueTypeEnum {
    // 固定值
    TYPE_FIXED("fixed"),
    // 人员
    TYPE_PERSON("person"),
    // 归属
    TYPE_AFFILIATION("affiliation"),
    // 取数项目
    TYPE_FTITEM("ftitem"),
    // 其他
    TYPE_OTHER("other");

    private final String code;

    ConditionValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null for an empty or unknown code.
     */
    public static ConditionValueTypeEnum getEnumByCode(String code) {
        for (ConditionValueTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
