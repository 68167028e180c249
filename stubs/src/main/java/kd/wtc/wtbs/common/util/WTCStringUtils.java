/* Stand-in for the sibling module's kd.wtc.wtbs.common.util.WTCStringUtils: null-safe text helpers. */
package kd.wtc.wtbs.common.util;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class WTCStringUtils {

    private WTCStringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean equals(String str1, String str2) {
        return Objects.equals(str1, str2);
    }

    /** The parts joined with nothing between; a null part adds nothing. */
    public static String joinStr(String[] parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    /** Splits at any of the separator characters, dropping empty pieces; null gives null. */
    public static String[] split(String str, String separatorChars) {
        return StringUtils.split(str, separatorChars);
    }
}
