/* Stand-in for the platform's kd.bos.lang.Lang: the languages texts are kept in. */
package kd.bos.lang;

public enum Lang {
    zh_CN,
    en_US;

    /** The language named by a tag such as "zh_CN" or "en-US". */
    public static Lang from(String tag) {
        return Lang.valueOf(tag.replace('-', '_'));
    }
}
