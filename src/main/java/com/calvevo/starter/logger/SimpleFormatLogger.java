/*
 * Formats log lines with a timestamp, a level and the logger name, and hands each one to the
 * shared Appender. Every public level method goes through log, and the pattern variants first
 * expand their "{}" markers through format. Debug output is gated by Constants.DEBUG_ENABLED, so a
 * disabled debug call never formats its arguments.
 */
package com.calvevo.starter.logger;

import com.calvevo.starter.Constants;
import com.calvevo.starter.logger.appender.Appender;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes "time [LEVEL] [name] message" lines to Appender. Appender picks its log file once, from
 * AgentStarter.finalLogDir, so it is first touched when a line is written, never at creation:
 * loggers are created in static fields, before that directory is known.
 */
public class SimpleFormatLogger implements ILogger {

    /**
     * Printed between the second pair of brackets on every line.
     */
    private final String name;

    public SimpleFormatLogger(String name) {
        this.name = name;
    }

    @Override
    public boolean isDebugEnabled() {
        return Constants.DEBUG_ENABLED;
    }

    @Override
    public void debug(String msg) {
        if (isDebugEnabled()) {
            log("DEBUG", msg, null);
        }
    }

    @Override
    public void debug(String pattern, Object... arguments) {
        // The check comes before format, so a disabled debug call does no pattern work.
        if (isDebugEnabled()) {
            log("DEBUG", format(pattern, arguments), null);
        }
    }

    @Override
    public void info(String msg) {
        log("INFO", msg, null);
    }

    @Override
    public void info(String pattern, Object... arguments) {
        log("INFO", format(pattern, arguments), null);
    }

    @Override
    public void error(String msg) {
        log("ERROR", msg, null);
    }

    @Override
    public void error(String msg, Throwable ex) {
        log("ERROR", msg, ex);
    }

    @Override
    public void error(String pattern, Object... arguments) {
        log("ERROR", format(pattern, arguments), null);
    }

    @Override
    public void warn(String msg) {
        log("WARN", msg, null);
    }

    @Override
    public void warn(String msg, Throwable ex) {
        log("WARN", msg, ex);
    }

    @Override
    public void warn(String pattern, Object... arguments) {
        log("WARN", format(pattern, arguments), null);
    }

    /**
     * Fills each "{}" with the next argument: "a {} b {}" with (1) gives "a 1 b {}", and arguments
     * beyond the last "{}" are left out.
     */
    private static String format(String pattern, Object... arguments) {
        StringBuilder result = new StringBuilder();
        int start = 0;
        int argumentIndex = 0;
        int at;
        // Each pass copies the text before the next "{}" plus one argument, then skips the two
        // marker characters; for "x {} y" with (1, 2), at=2 appends "x 1" and start becomes 4, no
        // further marker is found, and the tail " y" gives "x 1 y".
        while (argumentIndex < arguments.length && (at = pattern.indexOf("{}", start)) >= 0) {
            // A null argument is appended as the text "null" by StringBuilder.
            result.append(pattern, start, at).append(arguments[argumentIndex++]);
            start = at + 2;
        }
        return result.append(pattern.substring(start)).toString();
    }

    /**
     * Errors also go to standard error, so that a start that fails before the log directory is
     * known still says why.
     */
    private void log(String level, String msg, Throwable ex) {
        StringBuilder line = new StringBuilder();
        // A new SimpleDateFormat per line means no instance of that class, which keeps mutable
        // formatting state, is shared between threads that log at the same time.
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
                .append(" [").append(level).append("] [").append(name).append("] ").append(msg);
        if (ex != null) {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            // The trace goes on its own line, trimmed of the trailing line break that
            // printStackTrace writes.
            line.append(System.getProperty("line.separator")).append(trace.toString().trim());
        }
        Appender.getAppender().append(line.toString());
        // Compared with the literal level passed by the error methods, so WARN lines stay off
        // standard error even when they carry a throwable.
        if ("ERROR".equals(level)) {
            System.err.println(line);
        }
    }
}
