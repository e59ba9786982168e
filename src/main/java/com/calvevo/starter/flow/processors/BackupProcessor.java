/*
 * Flow step that copies parts of the agent directory named in the context into
 * backup/<yyyyMMddHHmmss>. It copies the extensions folder when present, then the agent core jar
 * and calvevo.properties. It returns NEXT on success. A missing directory returns FAILED. A copy
 * error also returns FAILED and first stores a failed UpdateResult in the context for later steps.
 */
package com.calvevo.starter.flow.processors;

import com.calvevo.starter.Constants;
import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.logger.ILogger;
import com.calvevo.starter.logger.LoggerFactory;
import com.calvevo.starter.util.Files;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupProcessor implements IProcessor {
    
    private ILogger logger = LoggerFactory.getLogger("BackupProcessor");

    @Override
    public String process(ProcessContext context) throws ProcessException {
        // Without the directory nothing can be backed up, so the flow fails here without recording
        // an UpdateResult.
        File agentDir = (File) context.get(Constants.CONTEXT_AGENT_DIRECTORY);
        if (agentDir == null) {
            return FAILED;
        }
        try {
            // backup
            File backupDir = new File(agentDir, "backup");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = sdf.format(new Date());
            backupDir = new File(backupDir, date);
            int i = 0;
            // Collisions nest rather than rename: if backup/T exists, the target becomes
            // backup/T/T_0, then backup/T/T_0/T_1, and so on until a path does not exist.
            while (backupDir.exists()) {
                String new_date = date + "_" + (i++);
                File old_backupDir = backupDir;
                backupDir = new File(old_backupDir, new_date);
                logger.warn("The backup directory {} already exists. changed to {}",
                        old_backupDir.getAbsolutePath(), backupDir.getAbsolutePath());
            }
            // Creates every missing parent, including any nested collision directories.
            backupDir.mkdirs();
            // copy extension files
            File extensionsDir = new File(agentDir, "extensions");
            if (extensionsDir.exists()) {
                Files.pathCopy(extensionsDir, new File(backupDir, "extensions"));
            }
            // copy calvevo-agent-core.jar
            File agentFile = new File(agentDir, Constants.AGENT_CORE_JAR);
            Files.fileCopy(agentFile, new File(backupDir, Constants.AGENT_CORE_JAR));

            // copy calvevo agent config file
            File agentConfigFile = new File(agentDir, "calvevo.properties");
            Files.fileCopy(agentConfigFile, new File(backupDir, "calvevo.properties"));
        } catch (Exception e) {
            // record agent backup error
            context.put(StartAgentProcessor.CONTEXT_UPDATE_RESULT,
                    UpdateResult.failed(UpdateResult.TYPE_FAILED_BACKUP_FAILED, "Error in backup agent path, " + e.getMessage(), e));
            logger.error("Backup CalveVo agent failed", e);
            return FAILED;
        }
        return NEXT;
    }

}
