/*
 * Returns a new SimpleFormatLogger on each call; loggers are not cached.
 */
package com.calvevo.starter.logger;

public class LoggerFactory {

    public static ILogger getLogger(String loggerName) {
        return new SimpleFormatLogger(loggerName);
    }
}
