/*
 * Item types of the retrieval items (wtbd_scenefieldcfg.type) with the data type code a
 * calculation element (wtp_calelement.datatype) carries for each. formCalElementType turns an
 * element's data type into the item type; an unknown or empty code gives STRING, the same
 * fallback the field type mapping of the scene upgrade uses.
 */
package kd.wtc.wtbd.common.constants.retrieval;

/**
 * 取数项目类型
 */
public enum RetrievalItemTypeEnum {
    // 数值
    NUMBER("1", "number"),
    // 文本
    STRING("2", "string"),
    // 日期
    DATE("3", "date"),
    // 布尔
    BOOLEAN("4", "boolean");

    // 计算元素数据类型
    private final String calElementType;

    // 取数项目类型（存库值）
    private final String dbValue;

    RetrievalItemTypeEnum(String calElementType, String dbValue) {
        this.calElementType = calElementType;
        this.dbValue = dbValue;
    }

    public String getDbValue() {
        return dbValue;
    }

    /**
     * 根据计算元素数据类型获取取数项目类型
     */
    public static RetrievalItemTypeEnum formCalElementType(String calElementType) {
        for (RetrievalItemTypeEnum typeEnum : values()) {
            if (typeEnum.calElementType.equals(calElementType)) {
                return typeEnum;
            }
        }
        return STRING;
    }
}
