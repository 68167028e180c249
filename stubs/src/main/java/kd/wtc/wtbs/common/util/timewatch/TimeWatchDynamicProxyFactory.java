/*
 * Stand-in for the sibling module's kd.wtc.wtbs.common.util.timewatch.TimeWatchDynamicProxyFactory:
 * creates the instance through the named constructor; no timing proxy is put around it.
 */
package kd.wtc.wtbs.common.util.timewatch;

import java.lang.reflect.Constructor;

public class TimeWatchDynamicProxyFactory {

    private static final TimeWatchDynamicProxyFactory INSTANCE = new TimeWatchDynamicProxyFactory();

    private TimeWatchDynamicProxyFactory() {
    }

    public static TimeWatchDynamicProxyFactory getInstance() {
        return INSTANCE;
    }

    /** A new clazz built with the constructor taking argTypes, given args; name only labels it. */
    public <T> T createProxy(String name, Class<T> clazz, Class<?>[] argTypes, Object[] args) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor(argTypes);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + name, e);
        }
    }
}
