/*
 * Object helpers of the module.
 */
package kd.wtc.wtbd.common.utils;

public class WTCObjectUtils {

    private WTCObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
