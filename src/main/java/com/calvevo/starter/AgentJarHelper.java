/*
 * Finds the directory holding the jar this class was loaded from, and reads manifest main
 * attributes from calvevo-agent-java.jar in that same directory. The code-source URL is decoded to
 * a file path, and its parent is returned only if that file exists; otherwise the result is null.
 * getAgentJarAttribute opens the agent jar, reads one attribute and closes the jar in a finally
 * block.
 */
package com.calvevo.starter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.jar.JarFile;

public class AgentJarHelper {

    private static final String AGENT_FILE_NAME = "calvevo-agent-java.jar";

    private static final String ATTRIBUTE_AGENT_VERSION = "Agent-Version";

    public AgentJarHelper() {
    }

    /**
     * Returns null when the code-source location is null or the decoded path does not exist on
     * disk.
     */
    public static File getAgentJarDirectory() throws IOException {
        URL agentJarUrl = getStarterJarUrl();
        if (agentJarUrl != null) {
            String starterJarFileName = getStarterJarFileName(agentJarUrl);
            File starterJarFile = new File(starterJarFileName);
            if (starterJarFile.exists()) {
                return starterJarFile.getParentFile();
            }
        }
        return null;
    }

    private static URL getStarterJarUrl()
    {
        return AgentJarHelper.class.getProtectionDomain().getCodeSource().getLocation();
    }

    private static JarFile getAgentJarFile() throws IOException
    {
        File agentDir = getAgentJarDirectory();
        File agentFile = new File(agentDir, AGENT_FILE_NAME);
        return new JarFile(agentFile);
    }

    private static String getStarterJarFileName(URL agentJarUrl) throws UnsupportedEncodingException {
        if (agentJarUrl == null) {
            return null;
        }
        // '+' is escaped before decoding because URLDecoder turns '+' into a space, while percent
        // escapes are still decoded: "/opt/a+b%20c/x.jar" becomes "/opt/a+b c/x.jar".
        String name = agentJarUrl.getFile().replace("+", "%2B");
        return URLDecoder.decode(name, "UTF-8");
    }

    public static String getAgentVersion() throws IOException {
        return getAgentJarAttribute(ATTRIBUTE_AGENT_VERSION);
    }

    public static String getAgentJarAttribute(String name) throws IOException {
        JarFile jarFile = getAgentJarFile();
        if (jarFile == null) {
            return null;
        }
        try {
            return jarFile.getManifest().getMainAttributes().getValue(name);
        } finally {
            jarFile.close();
        }
    }
}
