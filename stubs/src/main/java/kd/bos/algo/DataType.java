/* Stand-in for the platform's DataType: the type of a result column, with the Java class its values have. */
package kd.bos.algo;

public final class DataType {

    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", java.math.BigDecimal.class);
    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", java.util.Date.class);

    private final String name;

    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The column type for values of a Java class (text when unknown). */
    public static DataType of(Class<?> type) {
        for (DataType dataType : new DataType[] {LongType, IntegerType, BigDecimalType, BooleanType, DateType}) {
            if (dataType.javaType.isAssignableFrom(type)) {
                return dataType;
            }
        }
        return StringType;
    }

    @Override
    public String toString() {
        return name;
    }
}
