/*
 * Stand-in for the platform's kd.bos.logging.Log: the logger interface, backed by slf4j (see LogFactory).
 * A Throwable given as the last argument is logged as the exception.
 */
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void debug(String format, Object... args);

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String format, Object... args);
}
