/*
 * Forks real JVMs with the built agent and checks, from the line the core prints when startAgent
 * is called, what the starter handed to it. Each test copies the agent directory into a fresh
 * temporary folder, so lock files, logs and markers never carry over between tests. Three ways of
 * starting are covered: premain, attach through jcmd, and java -jar. The cases where nothing may
 * start are also covered: an uninstalled marker, a missing properties file and a read-only
 * directory. Tests that need unshare or chattr are skipped through assumeTrue wherever those
 * commands fail.
 */
package com.calvevo.starter;

import static com.calvevo.starter.ForkedAgent.START_AGENT;
import static com.calvevo.starter.ForkedAgent.agentOption;
import static com.calvevo.starter.ForkedAgent.appendSetting;
import static com.calvevo.starter.ForkedAgent.copyAgentDir;
import static com.calvevo.starter.ForkedAgent.java;
import static com.calvevo.starter.ForkedAgent.pidOf;
import static com.calvevo.starter.ForkedAgent.run;
import static com.calvevo.starter.ForkedAgent.runJava;
import static com.calvevo.starter.ForkedAgent.startAgentLine;
import static com.calvevo.starter.ForkedAgent.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentStartIT {

    /**
     * JUnit creates a new folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An application that waits to be attached to. */
    public static class Waiter {
        public static void main(String[] args) throws Exception {
            // The first output line carries the pid that the test attaches to; the 30 second sleep
            // keeps the JVM alive for the attach, and ends it if the test never destroys it.
            System.out.println("ready " + ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
            Thread.sleep(30000);
        }
    }

    @Test
    public void premainStartsCoreWithArgumentsPidAndDirectories() throws Exception {
        File agentDir = copyAgentDir(tmp.newFolder("agent"));
        // "=hello" becomes the agent argument string; -version makes the JVM print its version and
        // exit, so the output holds both the core's line and the version text.
        String output = runJava(agentOption(agentDir) + "=hello", "-version");
        String line = startAgentLine(output);
        // The whole output serves as the failure message, so a failed start shows everything the
        // starter printed.
        assertNotNull(output, line);
        String pid = pidOf(line);
        assertTrue(line, line.contains("agentArgs=hello"));
        assertTrue(line, line.contains("agentDataDir=" + new File(agentDir, "data").getPath()));
        assertTrue(line, line.contains("agentLogDir=" + new File(agentDir, "logs").getPath()));
        // Only the class name of the lock object is expected, which shows that a RandomAccessFile
        // was passed as the pid lock.
        assertTrue(line, line.contains("pidLockFile=java.io.RandomAccessFile"));
        assertTrue(line, line.contains("dockerContainerId=null"));
        // The lock file is named after the pid parsed from the core's line.
        assertTrue(new File(agentDir, "update/lock/" + pid + ".lock").isFile());
        // The application itself must still run after the agent has started.
        assertTrue(output, output.contains("version"));
    }

    @Test
    public void attachStartsCoreInRunningJvm() throws Exception {
        File agentDir = copyAgentDir(tmp.newFolder("agent"));
        // The test classes directory, so that the forked JVM finds Waiter without the agent on its
        // command line.
        String classes = new File(Waiter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process app = new ProcessBuilder(java(), "-cp", classes, Waiter.class.getName()).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(app.getInputStream()));
            // Blocks until Waiter prints; its first line is expected to be "ready <pid>".
            String pid = out.readLine().substring("ready ".length());
            String javaHome = System.getProperty("java.home");
            // JVMTI.agent_load loads libinstrument with the jar as its option, which runs the
            // jar's agentmain inside the running JVM; the library path assumes the Linux layout.
            run(Arrays.asList(new File(javaHome, "bin/jcmd").getPath(), pid, "JVMTI.agent_load",
                    new File(javaHome, "lib/libinstrument.so").getPath(),
                    new File(agentDir, "calvevo-agent-java.jar").getPath()));
            String line;
            // Skips Waiter's other output until the core's line or the end of the stream; a null
            // line means the stream closed without the core starting.
            while ((line = out.readLine()) != null && !line.startsWith(START_AGENT)) {
            }
            assertNotNull(line);
            // The pid in the core's line must be that of the target JVM, not that of jcmd.
            assertEquals(pid, pidOf(line));
            assertTrue(new File(agentDir, "update/lock/" + pid + ".lock").isFile());
        } finally {
            // Kills Waiter even when an assertion fails, so it does not outlive the test for the
            // rest of its sleep.
            app.destroy();
        }
    }

    @Test
    public void javaJarCallsInstallWithArguments() throws Exception {
        File agentDir = copyAgentDir(tmp.newFolder("agent"));
        // Running the starter jar as a main program must pass the remaining arguments, in order,
        // to install.
        String output = runJava("-jar", new File(agentDir, "calvevo-agent-java.jar").getPath(), "a", "b");
        assertTrue(output, output.contains("BootstrapAgentByStarter.install [a, b]"));
    }

    @Test
    public void uninstalledMarkerStartsNothing() throws Exception {
        File agentDir = copyAgentDir(tmp.newFolder("agent"));
        // An empty file is enough; its existence alone must stop the start.
        new File(agentDir, "calvevo.uninstalled").createNewFile();
        String output = runJava(agentOption(agentDir), "-version");
        // No core line may appear at all.
        assertNull(output, startAgentLine(output));
        assertTrue(output, output.contains("version"));
    }

    @Test
    public void missingPropertiesStartsNothingAndSaysWhy() throws Exception {
        File agentDir = copyAgentDir(tmp.newFolder("agent"));
        new File(agentDir, "calvevo.properties").delete();
        String output = runJava(agentOption(agentDir), "-version");
        assertNull(output, startAgentLine(output));
        // The starter must name the missing file in its output while the JVM still runs.
        assertTrue(output, output.contains("File not found calvevo.properties"));
        assertTrue(output, output.contains("version"));
    }

    @Test
    public void settingsMoveDataAndLogDirectories() throws Exception {
        File agentDir = copyAgentDir(tmp.newFolder("agent"));
        // With the default properties file gone, the settings come only from the file named by the
        // config system property.
        new File(agentDir, "calvevo.properties").delete();
        File elsewhere = tmp.newFolder("elsewhere");
        File config = new File(elsewhere, "my.properties");
        // The log directory is expected to be the directory part of agent_log_file_name, here
        // <elsewhere>/log.
        write(config, "agent_log_file_name=" + new File(elsewhere, "log/agent.log").getPath() + "\n");
        File dataDir = new File(elsewhere, "data");
        // The data directory system property overrides the default location inside the agent
        // directory.
        String output = runJava("-Dcalvevo.config.file=" + config.getPath(), "-Dcalvevo.agent_data_dir=" + dataDir.getPath(),
                agentOption(agentDir), "-version");
        String line = startAgentLine(output);
        assertNotNull(output, line);
        assertTrue(line, line.contains("agentDataDir=" + dataDir.getPath()));
        assertTrue(line, line.contains("agentLogDir=" + new File(elsewhere, "log").getPath()));
        assertTrue(new File(elsewhere, "log/calvevo_starter.log").isFile());
        // Nothing may be created under the default logs directory once the log location has moved.
        assertFalse(new File(agentDir, "logs").exists());
    }

    @Test
    public void containerIdFromCgroupReachesCoreAndLogName() throws Exception {
        // Skips the test unless this user may create a mount namespace.
        assumeTrue(new ProcessBuilder("unshare", "-m", "true").start().waitFor() == 0);
        File agentDir = copyAgentDir(tmp.newFolder("agent"));
        // With auto clear on, the log name is expected to carry both the container id and the pid.
        appendSetting(agentDir, "agent_auto_clear.enabled=true");
        // Any 64 lowercase hex digits match the container id pattern.
        String id = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        File cgroup = tmp.newFile("cgroup");
        write(cgroup, "12:pids:/docker/" + id + "\n");
        // Inside a private mount namespace, the test's cgroup file is bind-mounted over
        // /proc/<shell pid>/cgroup, and exec keeps that pid for java, so java's /proc/self/cgroup
        // reads the test file; $0 is the cgroup path and "$@" is the java command.
        String output = run(Arrays.asList("unshare", "-m", "sh", "-c", "mount --bind \"$0\" /proc/$$/cgroup && exec \"$@\"",
                cgroup.getPath(), java(), agentOption(agentDir), "-version"));
        String line = startAgentLine(output);
        assertNotNull(output, line);
        assertTrue(line, line.contains("dockerContainerId=" + id));
        // The expected name format is java-starter-<id>-<pid>.log.
        assertTrue(new File(agentDir, "logs/java-starter-" + id + "-" + pidOf(line) + ".log").isFile());
    }

    @Test
    public void readOnlyAgentDirectoryStartsNothing() throws Exception {
        File agentDir = copyAgentDir(tmp.newFolder("agent"));
        // chattr +i makes the directory immutable even to its owner; the test is skipped where
        // that fails, for example without root.
        assumeTrue(new ProcessBuilder("chattr", "+i", agentDir.getPath()).start().waitFor() == 0);
        try {
            String output = runJava(agentOption(agentDir), "-version");
            assertNull(output, startAgentLine(output));
            // The starter must report the directory as read-only and still let the JVM run.
            assertTrue(output, output.contains("is read-only"));
            assertTrue(output, output.contains("version"));
        } finally {
            // Clears the flag so that TemporaryFolder can delete the directory.
            new ProcessBuilder("chattr", "-i", agentDir.getPath()).start().waitFor();
        }
    }
}
