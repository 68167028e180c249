/*
 * Where a retrieval configuration fetches from (fetchmode): the database, queried once for all
 * dimensions, or the context object each dimension carries.
 */
package kd.wtc.wtbd.common.enums.retrieval;

public enum FetchModeEnum {
    // 数据库取数
    DATABASE("database"),
    // 上下文取数
    CONTEXT("context");

    private final String code;

    FetchModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
