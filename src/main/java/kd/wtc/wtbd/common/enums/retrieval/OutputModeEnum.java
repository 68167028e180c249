/*
 * Output mode of a retrieval configuration (outputmode): ONE writes the first matching row's
 * values under each item's unique code, MORE writes every matching row as a map into an array
 * under the first item's unique code.
 */
package kd.wtc.wtbd.common.enums.retrieval;

public enum OutputModeEnum {
    // 单行输出
    ONE("ONE"),
    // 多行输出
    MORE("MORE");

    private final String code;

    OutputModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
