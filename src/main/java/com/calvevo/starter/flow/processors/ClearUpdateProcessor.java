/*
 * Flow step that deletes the update info file and the update package recorded in the context,
 * provided the update directory exists. It always returns NEXT: a missing directory skips the
 * cleanup, and exceptions are only logged, so cleanup problems never stop the flow.
 */
package com.calvevo.starter.flow.processors;

import com.calvevo.starter.Constants;
import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.logger.ILogger;
import com.calvevo.starter.logger.LoggerFactory;

import java.io.File;

public class ClearUpdateProcessor implements IProcessor {

    private ILogger logger = LoggerFactory.getLogger("ClearUpdateProcessor");

    @Override
    public String process(ProcessContext context) throws ProcessException {
        File agentUpdateDir = (File) context.get(Constants.CONTEXT_AGENT_UPDATE_DIRECTORY);
        File agentUpdateInfoFile = (File) context.get(UpdateCheckProcessor.CONTEXT_UPDATE_INFO_FILE);
        File agentUpdateFile = (File) context.get(UpdateCheckProcessor.CONTEXT_UPDATE_FILE);

        try {
            // Cleanup is skipped when the directory is absent, even if file entries are present in
            // the context.
            if (agentUpdateDir == null || !agentUpdateDir.exists()) {
                return NEXT;
            }
            if (agentUpdateInfoFile != null && agentUpdateInfoFile.exists()) {
                // The boolean result of delete is ignored, so a file that cannot be removed stays
                // without a warning.
                agentUpdateInfoFile.delete();
            }
            if (agentUpdateFile != null && agentUpdateFile.exists()) {
                agentUpdateFile.delete();
            }
        } catch (Exception e) {
            logger.warn("Empty update directory(" + agentUpdateDir + ") failed", e);
        }

        return NEXT;
    }
}
