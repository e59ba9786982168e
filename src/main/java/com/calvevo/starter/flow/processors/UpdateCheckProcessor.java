/*
 * Decides whether this start should upgrade, checking in a fixed order: other processes using the
 * agent, the update directory, the info file, its format, the version, then the package file.
 * "no-update" leaves the update directory as it is, while "no-update-clear" routes to the branch
 * that clears it. On success it publishes the package file, expected md5 and version for
 * MD5CheckProcessor and UpdateProcessor, and returns NEXT.
 */
package com.calvevo.starter.flow.processors;

import com.calvevo.starter.Constants;
import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.logger.ILogger;
import com.calvevo.starter.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Reads calvevo.update in the update directory and decides whether to upgrade. The file holds one
 * value per line: instance id, new version, md5, event id.
 */
public class UpdateCheckProcessor implements IProcessor {

    private ILogger logger = LoggerFactory.getLogger("UpdateCheckProcessor");
    /**
     * 此环节没有数据更新，直接启动原来的Agent
     */
    public static final String FLOW_NO_UPDATE = "no-update";
    /**
     * 此环节没有数据更新，清空更新目录，再启动原来的Agent
     */
    public static final String FLOW_NO_UPDATE_AND_CLEAR = "no-update-clear";
    /**
     * Set as soon as the info file is found; UpdateProcessor deletes that file after its first
     * pass over the package.
     */
    public static final String CONTEXT_UPDATE_INFO_FILE = "update_info_file";
    public static final String CONTEXT_UPDATE_FILE = "update_file";
    public static final String CONTEXT_UPDATE_MD5 = "update_md5";
    public static final String CONTEXT_UPDATE_VERSION = "update_version";
    public static final String CONTEXT_UPDATE_INSTANCEID = "update_instanceid";
    public static final String CONTEXT_UPDATE_EVENTID = "update_eventid";

    @Override
    public String process(ProcessContext context) throws ProcessException {
        File agentUpdateDir = (File) context.get(Constants.CONTEXT_AGENT_UPDATE_DIRECTORY);
        String agentVersion = (String) context.get(Constants.CONTEXT_AGENT_VERSION);
        @SuppressWarnings("unchecked")
        List<String> runningPids = (List<String>) context.get(PidLockCheckProcessor.CONTEXT_RUNNING_PIDS);
        BufferedReader br = null;
        try {
            // Checked first: when PidLockCheckProcessor recorded any PID, no later check runs and
            // the update directory is not read.
            if (runningPids != null && !runningPids.isEmpty()) {
                logger.info("There is at least one process using the agent, abandon upgrade checks, and start agent directly");
                return FLOW_NO_UPDATE;
            }
            if (!agentUpdateDir.exists()) {
                logger.info("No directory for updates");
                return FLOW_NO_UPDATE;
            }

            File agentUpdateInfoFile = new File(agentUpdateDir, "calvevo.update");
            if (!agentUpdateInfoFile.exists()) {
                logger.info("No file for calvevo.update");
                return FLOW_NO_UPDATE;
            }
            logger.info("Upgrade information file detected");
            context.put(CONTEXT_UPDATE_INFO_FILE, agentUpdateInfoFile);
            br = new BufferedReader(new FileReader(agentUpdateInfoFile));
            // Lines are read in order; a file shorter than four lines leaves the later values
            // null, and a null eventId later makes StartAgentProcessor omit every event field.
            String instanceId = br.readLine();
            String newVersion = br.readLine();
            String md5 = br.readLine();
            String eventId = br.readLine();
            // 如果格式不正确则全部删除
            if (newVersion == null || "".equals(newVersion.trim()) || md5 == null || "".equals(md5.trim())) {
                // Only version and md5 must be non-blank; a blank or missing instanceId or eventId
                // is accepted.
                logger.warn("The format of the file calvevo.update does not meet expectations");
                return FLOW_NO_UPDATE_AND_CLEAR;
            }
            context.put(CONTEXT_UPDATE_EVENTID, eventId);
            context.put(CONTEXT_UPDATE_INSTANCEID, instanceId);
            // Exact string comparison without trimming against the CONTEXT_AGENT_VERSION value; a
            // match records TYPE_FAILED_SAME_VERSION for StartAgentProcessor to report.
            if (newVersion.equals(agentVersion)) {
                logger.warn("The two agent have the same version({}) and do not need to be upgraded", agentVersion);
                context.put(StartAgentProcessor.CONTEXT_UPDATE_RESULT,
                        UpdateResult.failed(UpdateResult.TYPE_FAILED_SAME_VERSION, "same version " + newVersion));
                return FLOW_NO_UPDATE_AND_CLEAR;
            }
            // E.g. version "3.2.1" -> "calvevo-agent-java-3.2.1.zip" in the update directory.
            String newAgentFileName = "calvevo-agent-java-" + newVersion + ".zip";
            File newAgentFile = new File(agentUpdateDir, newAgentFileName);
            if (!newAgentFile.exists()) {
                logger.warn("No agent upgrade package({}) , no upgrade", newAgentFileName);
                return FLOW_NO_UPDATE_AND_CLEAR;
            }
            // These three keys are set only on this path, so later steps find them only when an
            // upgrade goes ahead.
            context.put(CONTEXT_UPDATE_FILE, newAgentFile);
            context.put(CONTEXT_UPDATE_MD5, md5);
            context.put(CONTEXT_UPDATE_VERSION, newVersion);
            logger.info("New version({}) detected, ready for update", newVersion);
            return NEXT;
        } catch (Exception e) {
            // Errors route to plain "no-update" rather than the clearing branch, and record
            // TYPE_FAILED_UPDATE_FAILED for the agent start to report.
            context.put(StartAgentProcessor.CONTEXT_UPDATE_RESULT,
                    UpdateResult.failed(UpdateResult.TYPE_FAILED_UPDATE_FAILED,
                            "Error checking update process, " + e.getMessage()));
            logger.error("Failed to check CalveVo agent update", e);
            return FLOW_NO_UPDATE;
        } finally {
            // Closes the reader on every return once it has been opened, including the early
            // format and version returns.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
