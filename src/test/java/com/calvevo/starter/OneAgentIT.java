/*
 * Tests the layout where the agent directory sits inside a larger install that also holds a YAML
 * config, a uuid file and a helper program. setUp builds that tree in a temporary folder and
 * copies the helper from the path in the agenthelper system property, marking it executable. The
 * first test checks which config values and process details reach the core. The second test
 * replaces the helper with a shell script whose reported process status blocks the start.
 */
package com.calvevo.starter;

import static com.calvevo.starter.ForkedAgent.agentOption;
import static com.calvevo.starter.ForkedAgent.copy;
import static com.calvevo.starter.ForkedAgent.copyAgentDir;
import static com.calvevo.starter.ForkedAgent.pidOf;
import static com.calvevo.starter.ForkedAgent.run;
import static com.calvevo.starter.ForkedAgent.runJava;
import static com.calvevo.starter.ForkedAgent.startAgentLine;
import static com.calvevo.starter.ForkedAgent.write;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent directory at <oa>/agent/java, beside <oa>/conf/oneagent.yml and <oa>/lib/agenthelper.
 */
public class OneAgentIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File oneAgentDir;
    private File agentDir;
    private File helper;

    @Before
    public void setUp() throws Exception {
        oneAgentDir = tmp.newFolder("oa");
        agentDir = copyAgentDir(new File(oneAgentDir, "agent/java"));
        // The java section sets ssl to false while the top level sets it to true; the core is
        // expected to receive the java value.
        write(new File(oneAgentDir, "conf/oneagent.yml"), "license_key: key-1\n"
                + "collectors:\n  - c1.example:443\n  - c2.example:443\n"
                + "ssl: true\n"
                + "java:\n  ssl: false\n  agent_log_level: debug\n");
        write(new File(oneAgentDir, "conf/oneagent.uuid"), "uuid-1\n");
        helper = new File(oneAgentDir, "lib/agenthelper");
        copy(new File(System.getProperty("agenthelper")), helper);
        // The helper is run as a program, so it needs the execute bit.
        helper.setExecutable(true);
    }

    @Test
    public void oneAgentModeHandsConfigAndProcessToCore() throws Exception {
        String line = startAgentLine(runJava(agentOption(agentDir), "-version"));
        assertNotNull(line);
        assertTrue(line, line.contains("license_key=key-1"));
        // The collectors list is expected joined with commas, in the order of the file.
        assertTrue(line, line.contains("collector.addresses=c1.example:443,c2.example:443"));
        assertTrue(line, line.contains("ssl=false"));
        assertTrue(line, line.contains("agent_log_level=debug"));
        assertTrue(line, line.contains("oneAgentUUID=uuid-1"));
        assertTrue(line, line.contains("oneAgentConfigFile=" + new File(oneAgentDir, "conf/oneagent.yml").getPath()));
        assertTrue(line, line.contains("processName=java"));
        // The pod name is expected to equal this machine's node name as printed by uname -n.
        String hostName = run(Arrays.asList("uname", "-n")).trim();
        assertTrue(line, line.contains("podName=" + hostName));
        assertTrue(line, line.contains("agentDataDir=" + new File(oneAgentDir, "agent/data").getPath()));
        assertTrue(line, line.contains("agentLogDir=" + new File(oneAgentDir, "agent/logs").getPath()));
        // No pid lock is used in this mode: none is passed to the core and none is created under
        // update/lock.
        assertFalse(line, line.contains("pidLockFile"));
        assertFalse(new File(agentDir, "update/lock").exists());
        // Logs go to agent/logs beside agent/java and are named per process.
        assertTrue(new File(oneAgentDir, "agent/logs/java-starter-" + pidOf(line) + ".log").isFile());
    }

    @Test
    public void helperStatusOtherThanNormalStartsNothing() throws Exception {
        // The script takes its last argument as the pid and prints a success reply whose only
        // entry has status stopped; the result is JSON text inside a JSON string, hence the
        // escaped quotes.
        write(helper, "#!/bin/sh\nfor arg in \"$@\"; do pid=$arg; done\n"
                + "echo '{\"status\":\"success\",\"result\":\"[{\\\"pid\\\":'$pid',\\\"status\\\":\\\"stopped\\\"}]\"}'\n");
        String output = runJava(agentOption(agentDir), "-version");
        // A status other than normal must keep the core from starting, while java still runs.
        assertNull(output, startAgentLine(output));
        assertTrue(output, output.contains("version"));
    }
}
