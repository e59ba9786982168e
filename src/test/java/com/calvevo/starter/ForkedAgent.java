/*
 * Helpers for the integration tests. They copy the built agent directory, write files, fork java
 * or any other command with its output captured, and pick the core's start line and its pid out of
 * that output. The agent directory comes from the agent.dir system property set for the test run.
 * run merges standard error into the output and reads it to the end before waiting, so a child
 * that fills its pipe cannot block.
 */
package com.calvevo.starter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the built agent the way a user does: a copy of the agent directory, and a forked java.
 */
public class ForkedAgent {

    /**
     * The core prints a line starting with this text when startAgent is called; the trailing space
     * is part of the match.
     */
    public static final String START_AGENT = "BootstrapAgentByStarter.startAgent ";

    public static String java() {
        // Forks the same java that runs the tests.
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    /**
     * Copies the built agent directory (calvevo-agent-java.jar, calvevo-agent-core.jar,
     * calvevo.properties) to dir.
     */
    public static File copyAgentDir(File dir) throws IOException {
        dir.mkdirs();
        // Copies the top level only; listFiles returns null when agent.dir is not a directory, and
        // the loop then fails with a NullPointerException.
        for (File file : new File(System.getProperty("agent.dir")).listFiles()) {
            copy(file, new File(dir, file.getName()));
        }
        return dir;
    }

    public static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            write(to, in);
        } finally {
            in.close();
        }
    }

    public static void write(File to, InputStream in) throws IOException {
        // Creates missing parent directories first, so callers can write to nested paths such as
        // conf/oneagent.yml.
        to.getParentFile().mkdirs();
        // Overwrites any existing file; the given input stream is not closed here but by the
        // caller.
        OutputStream out = new FileOutputStream(to);
        try {
            pipe(in, out);
        } finally {
            out.close();
        }
    }

    public static void write(File to, String text) throws IOException {
        write(to, new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    /** Adds a "key=value" line to the agent directory's calvevo.properties. */
    public static void appendSetting(File agentDir, String setting) throws IOException {
        // Opens the file in append mode with the platform default charset, so the setting lands
        // after the copied properties.
        FileWriter writer = new FileWriter(new File(agentDir, "calvevo.properties"), true);
        writer.write(setting + "\n");
        writer.close();
    }

    public static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream; the > 0 test also stops on 0, which read
        // returns only for an empty buffer.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    public static byte[] bytes(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            pipe(in, out);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    public static String read(File file) throws IOException {
        return new String(bytes(file), "UTF-8");
    }

    public static String agentOption(File agentDir) {
        return "-javaagent:" + new File(agentDir, "calvevo-agent-java.jar").getAbsolutePath();
    }

    /**
     * Runs java with the given arguments and returns its standard output and error together.
     */
    public static String runJava(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(java());
        command.addAll(Arrays.asList(args));
        return run(command);
    }

    public static String run(List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        pipe(process.getInputStream(), output);
        // The output has already been read to the end of the stream, so waitFor normally returns
        // at once; the 60 second limit covers a child that closed its output but kept running.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroy();
            throw new IllegalStateException("timed out: " + command);
        }
        // Decoded as UTF-8 whatever encoding the child used.
        return output.toString("UTF-8");
    }

    /**
     * The line the core stand-in prints for startAgent, or null when the core was not started.
     */
    public static String startAgentLine(String output) {
        // Splits on "\n" only, and the first line that matches wins.
        for (String line : output.split("\n")) {
            if (line.startsWith(START_AGENT)) {
                return line;
            }
        }
        return null;
    }

    public static String pidOf(String startAgentLine) {
        // The pid key must follow '{' or a space, so keys that merely end in "pid", such as ppid,
        // are not taken; for example "{pid=123, x=1}" gives "123".
        Matcher matcher = Pattern.compile("[{ ]pid=(\\d+)").matcher(startAgentLine);
        return matcher.find() ? matcher.group(1) : null;
    }
}
