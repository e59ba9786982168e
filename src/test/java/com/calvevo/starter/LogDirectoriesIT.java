/*
 * Checks where the starter writes its own log and how it names, rotates and clears log files. Each
 * test forks java -version with the agent from a fresh copy of the agent directory. Settings are
 * switched on by appending lines to the copied properties file before the run.
 */
package com.calvevo.starter;

import static com.calvevo.starter.ForkedAgent.agentOption;
import static com.calvevo.starter.ForkedAgent.appendSetting;
import static com.calvevo.starter.ForkedAgent.copyAgentDir;
import static com.calvevo.starter.ForkedAgent.pidOf;
import static com.calvevo.starter.ForkedAgent.read;
import static com.calvevo.starter.ForkedAgent.runJava;
import static com.calvevo.starter.ForkedAgent.startAgentLine;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calvevo.starter.util.StarterUtil;

public class LogDirectoriesIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void starterLogIsWrittenAndRotated() throws Exception {
        File agentDir = copyAgentDir(tmp.newFolder("agent"));
        // The pid comes from the core's start line and ties the log contents to this particular
        // run.
        String first = pidOf(startAgentLine(runJava(agentOption(agentDir), "-version")));
        File log = new File(agentDir, "logs/calvevo_starter.log");
        String text = read(log);
        assertTrue(text, text.contains("Processor-ID: " + first));
        assertTrue(text, text.contains("Agent-Directory: " + agentDir.getPath()));
        // Only the major version prefix is checked, so any 2.x build passes.
        assertTrue(text, text.contains("Agent-Version: 2."));
        assertTrue(text, text.contains("Start CalveVo agent with parameters: {"));

        // The second run also logs to standard output, which lets the test check the exact line
        // format.
        String output = runJava("-Dcalvevo.log.stdout=true", agentOption(agentDir), "-version");
        String second = pidOf(startAgentLine(output));
        assertTrue(output, output.contains("[INFO] [AgentStarter] Processor-ID: " + second));
        // After the second start, the first run's lines are expected in calvevo_starter.log.1 and
        // the second run's in the current file.
        assertTrue(read(new File(agentDir, "logs/calvevo_starter.log.1")).contains("Processor-ID: " + first));
        assertTrue(read(log).contains("Processor-ID: " + second));
    }

    @Test
    public void autoClearNamesTheLogPerProcess() throws Exception {
        File agentDir = copyAgentDir(tmp.newFolder("agent"));
        appendSetting(agentDir, "agent_auto_clear.enabled=true");
        String pid = pidOf(startAgentLine(runJava(agentOption(agentDir), "-version")));
        // With auto clear on, the log is named per process as java-starter-<pid>.log, and the
        // shared starter log is not created.
        assertTrue(read(new File(agentDir, "logs/java-starter-" + pid + ".log")).contains("Processor-ID: " + pid));
        assertFalse(new File(agentDir, "logs/calvevo_starter.log").exists());
    }

    @Test
    public void autoDirPutsLogsUnderTheUserName() throws Exception {
        File agentDir = copyAgentDir(tmp.newFolder("agent"));
        appendSetting(agentDir, "agent_log_auto_dir.enabled=true");
        String line = startAgentLine(runJava(agentOption(agentDir), "-version"));
        assertNotNull(line);
        // With auto dir on, logs go into a subdirectory named after the user running java, and the
        // file is named per process there too.
        File userLogDir = new File(agentDir, "logs/" + System.getProperty("user.name"));
        assertTrue(line, line.contains("agentLogDir=" + userLogDir.getPath()));
        assertTrue(read(new File(userLogDir, "java-starter-" + pidOf(line) + ".log")).contains("Start CalveVo agent"));
    }

    @Test
    public void clearFileDeletesFilesOfDeadProcessesAndOldFiles() throws Exception {
        File agentDir = copyAgentDir(tmp.newFolder("agent"));
        File logDir = new File(agentDir, "logs");
        logDir.mkdirs();
        int deadPid = 4000000;
        // Steps up from the starting value until /proc has no entry, so deadPid belongs to no
        // running process.
        while (new File("/proc/" + deadPid).exists()) {
            deadPid++;
        }
        File dead = new File(logDir, "x.log." + deadPid);
        // The test JVM's own pid, which is alive for the whole test, so this file must survive.
        File live = new File(logDir, "x.log." + StarterUtil.getPid());
        File old = new File(logDir, "old.log");
        dead.createNewFile();
        live.createNewFile();
        old.createNewFile();
        // Six days old; the starter is expected to delete a file this old whatever its name.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6));

        // The clearing is done by the forked start, so it has finished once run returns.
        assertNotNull(startAgentLine(runJava(agentOption(agentDir), "-version")));
        assertFalse(dead.exists());
        assertFalse(old.exists());
        assertTrue(live.exists());
    }
}
