/* Stand-in for the platform's ORMUtil: the Java class that values of a column data type have. */
package kd.bos.orm.impl;

import kd.bos.algo.DataType;

public class ORMUtil {

    public static Class<?> getPropertyType(DataType dataType) {
        return dataType.getJavaType();
    }
}
