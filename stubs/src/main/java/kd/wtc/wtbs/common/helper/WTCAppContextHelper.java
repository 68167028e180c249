/*
 * Stand-in for the sibling module's kd.wtc.wtbs.common.helper.WTCAppContextHelper: singleton beans by
 * class, and the parameter sets, whose values are read from Java system properties (key as is).
 */
package kd.wtc.wtbs.common.helper;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WTCAppContextHelper {

    private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<>();

    private static final ParamSet PARAMS = new ParamSet();

    private WTCAppContextHelper() {
    }

    /** The one instance of the class, made with its no-argument constructor on first request. */
    public static <T> T getBean(Class<T> clazz) {
        Object bean = BEANS.get(clazz);
        if (bean == null) {
            bean = newInstance(clazz);
            Object existing = BEANS.putIfAbsent(clazz, bean);
            if (existing != null) {
                bean = existing;
            }
        }
        return clazz.cast(bean);
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create bean " + clazz.getName(), e);
        }
    }

    public static ParamSet getWTCParamWithProjectCompat() {
        return PARAMS;
    }

    public static ParamSet getProjectParams() {
        return PARAMS;
    }

    public static ParamSet getWTCParams() {
        return PARAMS;
    }

    /** Parameter values from the system properties; an unset key gives the default. */
    public static class ParamSet {

        public String getString(String key, String defaultValue) {
            return System.getProperty(key, defaultValue);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            String value = System.getProperty(key);
            return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
        }

        public int getIntValue(String key, int defaultValue) {
            String value = System.getProperty(key);
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        }

        public Integer getInteger(String key, Integer defaultValue) {
            String value = System.getProperty(key);
            return value == null ? defaultValue : Integer.valueOf(value.trim());
        }
    }
}
