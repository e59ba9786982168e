/*
 * Logging contract with debug, info, warn and error levels. Each level takes a plain message or a
 * pattern with arguments, and warn and error also accept a Throwable.
 */
package com.calvevo.starter.logger;

public interface ILogger {

    boolean isDebugEnabled();

    void debug(String msg);

    void debug(String pattern, Object... arguments);

    void info(String msg);

    void info(String pattern, Object... arguments);

    void error(String msg);

    void error(String msg, Throwable ex);

    void error(String pattern, Object... arguments);

    void warn(String msg);

    void warn(String msg, Throwable ex);

    void warn(String pattern, Object... arguments);
}
