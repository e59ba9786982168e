/*
 * Holds the fields of one process entry; an entry that leaves a field out keeps the default, so
 * the int fields stay 0 and the strings stay null.
 */
package com.calvevo.starter.util;

/**
 * One process entry of the OneAgent helper's result, read with Gson. status is "normal" when the
 * process may be monitored.
 */
public class HelperResult {

    private int pid;

    private int hostPid;

    private String status;

    private String name;

    private String podName;

    public int getPid() {
        return pid;
    }

    public int getHostPid() {
        return hostPid;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getPodName() {
        return podName;
    }
}
