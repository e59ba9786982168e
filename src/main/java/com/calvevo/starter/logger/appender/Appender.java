/*
 * Builds one composite appender when the class loads, and all callers share it through
 * getAppender. Console output is optional. A rotating file appender is added when the agent log
 * directory is known, and a shutdown hook closes it.
 */
package com.calvevo.starter.logger.appender;

import com.calvevo.starter.AgentStarter;
import com.calvevo.starter.util.DockerData;
import com.calvevo.starter.util.StarterUtil;

import java.io.File;

public class Appender {

    /**
     * Set only in the static block; getAppender always returns this same instance.
     */
    private static final AllAppender allAppender;

    static {
        // Runs once, on first use of this class. Console output is added only when
        // calvevo.log.stdout is "true", in any case.
        allAppender = new AllAppender();

        String stdout = System.getProperty("calvevo.log.stdout");
        if (stdout != null && stdout.equalsIgnoreCase("true")) {
            allAppender.addAppender(new ConsoleAppender());
        }
        // Number of rotated log files kept. A missing, empty or non-numeric
        // calvevo.starter.log_max_scroll leaves it at 10.
        int defaultScroll = 10;
        String scroll = System.getProperty("calvevo.starter.log_max_scroll");
        if (scroll != null && scroll.length() > 0) {
            try {
                defaultScroll = Integer.parseInt(scroll);
            } catch (Exception e) {
            }
        }
        if (AgentStarter.finalLogDir != null) {
            final FileAppender fileAppender = new FileAppender(new File(AgentStarter.finalLogDir, getLoggerFileName()), defaultScroll);
            // If open fails, the file appender is never added, so only the console appender
            // remains, and only if it was enabled.
            try {
                fileAppender.open();
                allAppender.addAppender(fileAppender);
                // Closes the file stream when the JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread() {

                    public void run() {
                        fileAppender.close();
                    }
                });
            } catch (Exception e) {
                System.err.print("Failed to open Calvevo starter log file " + e.getMessage());
            }
        } else {
            System.err.print("Failed to open Calvevo starter log file, agent directory is null");
        }
    }

    private static String getLoggerFileName() {
        // These modes use a per-process name, e.g. java-starter-<containerId>-1234.log. Otherwise
        // every process shares calvevo_starter.log.
        if (AgentStarter.isOneAgent || AgentStarter.isAutoClear) {
            StringBuilder loggerFileName = new StringBuilder("java-starter");
            String dockerContainerId = DockerData.getDockerContainerId();
            if (dockerContainerId != null) {
                loggerFileName.append("-").append(dockerContainerId);
            }
            loggerFileName.append("-").append(StarterUtil.getPid()).append(".log");
            return loggerFileName.toString();
        }
        return "calvevo_starter.log";
    }

    public static IAppender getAppender() {
        return allAppender;
    }
}
