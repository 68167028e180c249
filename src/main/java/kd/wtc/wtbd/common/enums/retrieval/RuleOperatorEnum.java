/*
 * Comparison operators of a relation entry (condition). The database retrieval turns each into a
 * query filter; RetrievalMatchUtil applies it to one field value and one compare value.
 */
package kd.wtc.wtbd.common.enums.retrieval;

public enum RuleOperatorEnum {
    // 等于
    EQUAL("="),
    // 不等于
    NOT_EQUAL("!="),
    // 大于
    GREATER_THAN(">"),
    // 大于等于
    GREATER_OR_EQUAL(">="),
    // 小于
    LESS_THAN("<"),
    // 小于等于
    LESS_OR_EQUAL("<="),
    // 在范围内（固定值以";"分隔）
    IN("in"),
    // 不在范围内
    NOT_IN("not in"),
    // 为空
    IS_NULL("is null"),
    // 不为空
    IS_NOT_NULL("is not null"),
    // 包含
    CONTAINS("contains"),
    // 不包含
    NOT_CONTAINS("not contains"),
    // 开始于
    STARTS_WITH("starts with"),
    // 结束于
    ENDS_WITH("ends with");

    private final String value;

    RuleOperatorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
