/* Stand-in for the platform's LocaleString: a text per language tag (zh_CN, en_US, ...). */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /** The language read when none is set on the thread, and when the current language has no text. */
    public static final String DEFAULT_LANG = "zh_CN";

    private static final ThreadLocal<String> CURRENT_LANG = new ThreadLocal<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(currentLang(), value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    public String getLocaleValue() {
        String value = get(currentLang());
        if (value == null) {
            value = get(DEFAULT_LANG);
        }
        if (value == null) {
            value = values().stream().filter(v -> v != null).findFirst().orElse(null);
        }
        return value;
    }

    /** The language a read as text uses: the one an ORM query set on this thread, else DEFAULT_LANG. */
    public static String currentLang() {
        String lang = CURRENT_LANG.get();
        return lang == null ? DEFAULT_LANG : lang;
    }

    public static void setCurrentLang(String lang) {
        if (lang == null) {
            CURRENT_LANG.remove();
        } else {
            CURRENT_LANG.set(lang);
        }
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
