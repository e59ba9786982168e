/*
 * Finds the container id of the current process by scanning its cgroup file line by line. The
 * first line that contains "docker" and also holds 64 lowercase hex digits decides the result.
 */
package com.calvevo.starter.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DockerData {

    /**
     * The pattern takes lowercase hex only, exactly 64 characters; find() accepts a match anywhere
     * in the line, so text such as "docker-" before it and ".scope" after it is ignored, and a
     * longer hex run yields its first 64 digits.
     */
    private static final Pattern CONTAINER_ID = Pattern.compile("[0-9a-f]{64}");

    /**
     * The 64 hex digit container id from a docker line of /proc/self/cgroup, such as
     * "12:pids:/docker/&lt;id&gt;" or "0::/system.slice/docker-&lt;id&gt;.scope". Null outside a
     * Docker container or where the file cannot be read.
     */
    public static String getDockerContainerId() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/cgroup"));
            String line;
            while ((line = reader.readLine()) != null) {
                // A line without "docker" is skipped even when it holds a 64-digit hex run.
                if (line.contains("docker")) {
                    Matcher matcher = CONTAINER_ID.matcher(line);
                    if (matcher.find()) {
                        return matcher.group();
                    }
                }
            }
        } catch (IOException e) {
            // no cgroup file: not in a container
        } finally {
            // Closes the reader on every path, including the early return from inside the loop.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
}
