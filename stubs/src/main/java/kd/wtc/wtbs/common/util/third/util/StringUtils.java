/* Stand-in for the sibling module's kd.wtc.wtbs.common.util.third.util.StringUtils: hands on to commons-lang3. */
package kd.wtc.wtbs.common.util.third.util;

public class StringUtils {

    private StringUtils() {
    }

    /** True when str equals one of the candidates (null equals null). */
    public static boolean equalsAny(CharSequence str, CharSequence... candidates) {
        return org.apache.commons.lang3.StringUtils.equalsAny(str, candidates);
    }
}
