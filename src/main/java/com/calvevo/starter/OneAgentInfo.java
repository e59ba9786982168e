/*
 * Looks for a OneAgent setup two directory levels above a given agent file. When one is found, it
 * loads conf/oneagent.yml into a flat map, reads an optional conf/oneagent.uuid, and wraps the
 * results in an immutable holder. getOneAgentInfo drives the lookup and calls loadOneAgentYaml and
 * getOneAgentUUID only when the YAML file exists. Every other outcome, including any exception,
 * yields the shared DUMMY_ONEAGENT_INFO, whose fields are all null. Callers use isOneAgentMode to
 * tell a loaded configuration from that placeholder.
 */
package com.calvevo.starter;

import com.calvevo.starter.lib.snakeyaml.Yaml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OneAgentInfo {

    /**
     * Shared placeholder for "no OneAgent found"; because its config map is null, isOneAgentMode
     * returns false for it.
     */
    public static OneAgentInfo DUMMY_ONEAGENT_INFO = new OneAgentInfo(null, null, null, null);

    private final File oneAgentPath;
    private final File oneAgentConfigFile;
    private final Map<String, Object> oneAgentConfig;
    private final String oneAgentUUID;

    public OneAgentInfo(File oneAgentPath, File oneAgentConfigFile, Map<String, Object> oneAgentConfig, String uuid) {
        this.oneAgentPath = oneAgentPath;
        this.oneAgentConfig = oneAgentConfig;
        this.oneAgentUUID = uuid;
        this.oneAgentConfigFile = oneAgentConfigFile;
    }

    public File getOneAgentPath() {
        return oneAgentPath;
    }

    public Map<String, Object> getOneAgentConfig() {
        return oneAgentConfig;
    }

    public File getOneAgentConfigFile() {
        return oneAgentConfigFile;
    }

    public String getOneAgentUUID() {
        return oneAgentUUID;
    }

    /**
     * True whenever a map was loaded; loadOneAgentYaml returns a map even when parsing fails, so
     * an unreadable oneagent.yml still counts as OneAgent mode.
     */
    public boolean isOneAgentMode() {
        return oneAgentConfig != null;
    }

    /**
     * Climbs two parents from agentPath, so for /opt/x/lib/agent.jar it checks /opt/x/lib, then
     * /opt/x, and finally looks for /opt/x/conf/oneagent.yml.
     */
    public static OneAgentInfo getOneAgentInfo(File agentPath) {
        try {
            File oneAgentConfigPath = null;
            File parent = agentPath.getParentFile();
            if (parent != null && parent.exists()) {
                parent = parent.getParentFile();
                if (parent != null && parent.exists()) {
                    // The conf directory sits beside the agent file's parent directory, not inside
                    // it.
                    oneAgentConfigPath = new File(parent.getAbsolutePath(), "conf");
                }
            }
            if (oneAgentConfigPath != null && oneAgentConfigPath.exists()) {
                File oneAgentConfigFile = new File(oneAgentConfigPath, "oneagent.yml");
                if (oneAgentConfigFile.exists()) {
                    Map<String, Object> loadOneAgentYaml = loadOneAgentYaml(oneAgentConfigFile);
                    String oneAgentUUID = getOneAgentUUID(oneAgentConfigPath);
                    // The recorded agent path is the directory holding conf, /opt/x in the example
                    // above, not the agent file's own directory.
                    return new OneAgentInfo(oneAgentConfigPath.getParentFile(), oneAgentConfigFile, loadOneAgentYaml, oneAgentUUID);
                }
            }
        } catch (Exception e) {
            // Any failure, including a NullPointerException from a null agentPath, is printed here
            // and then falls through to the placeholder.
            e.printStackTrace();
            System.out.println("Failed to get OneAgent config");
        }
        return DUMMY_ONEAGENT_INFO;
    }

    /**
     * Returns the trimmed first line of conf/oneagent.uuid, or null when the file is missing,
     * empty or its first line is blank; other IOExceptions propagate and make getOneAgentInfo
     * return the placeholder.
     */
    private static String getOneAgentUUID(File oneAgentConfPath) throws IOException {
        File oneAgentUUIDFile = new File(oneAgentConfPath, "oneagent.uuid");
        if (oneAgentUUIDFile.exists()) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(oneAgentUUIDFile));
                String line = bufferedReader.readLine();
                if (line == null) {
                    return null;
                }
                String uuid = line.trim();
                return uuid.length() == 0 ? null : uuid;
            } catch (FileNotFoundException e) {
                // Do nothing. Just return null.
            } finally {
                // The reader is closed in finally so the early returns above do not leak the file
                // handle.
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "resource"})
    private static Map<String, Object> loadOneAgentYaml(File oneAgentConfigFile) {
        Yaml yaml = new Yaml();
        Map<String, Object> oneAgentConfigMap = new HashMap<String, Object>();
        FileInputStream input = null;
        try {
            input = new FileInputStream(oneAgentConfigFile);
            HashMap map = yaml.loadAs(input, HashMap.class);
            String license_key = (String) map.get("license_key");
            oneAgentConfigMap.put("license_key", license_key);

            ArrayList collectors = (ArrayList) map.get("collectors");
            // Like ssl, collector.addresses is set only when the list exists.
            if (collectors != null) {
                StringBuilder stringBuilder = new StringBuilder();
                for (Object collector : collectors) {
                    // A comma precedes every element but the first, so a list ["a:1","b:2"]
                    // becomes "a:1,b:2".
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(",");
                    }
                    stringBuilder.append(collector.toString());
                }
                oneAgentConfigMap.put("collector.addresses", stringBuilder.toString());
            }

            if (map.containsKey("ssl")) {
                Boolean ssl = (Boolean) map.get("ssl");
                oneAgentConfigMap.put("ssl", ssl);
            }
            HashMap javaConfig = (HashMap) map.get("java");
            if (javaConfig != null) {
                // Merged last, so a java-section key such as ssl overrides the top-level value of
                // the same name.
                oneAgentConfigMap.putAll(javaConfig);
            }
        } catch (Exception e) {
            System.err.println("Agent Starter loadOneAgentYaml found exception :" + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        return oneAgentConfigMap;
    }

}
