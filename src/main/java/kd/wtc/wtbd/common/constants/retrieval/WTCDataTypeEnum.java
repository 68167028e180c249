/*
 * Data types the retrieval service reports for requested item unique codes (getUnicodeTypes):
 * RetrievalService maps each item type onto one of these.
 */
package kd.wtc.wtbd.common.constants.retrieval;

public enum WTCDataTypeEnum {
    // 数值（含基础资料主键）
    NUM,
    // 文本（含枚举）
    TEXT,
    // 日期
    DATE,
    // 布尔
    BOOLEAN,
    // 对象数组
    ARRAY_OBJECT
}
