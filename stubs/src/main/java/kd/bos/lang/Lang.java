/*
 * Stand-in for the platform's kd.bos.lang.Lang: the languages texts are kept in, and the current
 * language (zh_CN until the host sets another).
 */
package kd.bos.lang;

public enum Lang {
    zh_CN,
    en_US;

    private static volatile Lang current = zh_CN;

    /** The language named by a tag such as "zh_CN" or "en-US". */
    public static Lang from(String tag) {
        return Lang.valueOf(tag.replace('-', '_'));
    }

    public static Lang get() {
        return current;
    }

    public static void set(Lang lang) {
        current = lang;
    }
}
