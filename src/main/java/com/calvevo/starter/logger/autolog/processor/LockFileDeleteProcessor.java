/*
 * Removes every lock file below this process's suffix in processDir, then finishes the flow.
 * Example: with suffixIndex 2 it deletes log_lock.1 and log_lock.0 and keeps log_lock.2; with 0 it
 * deletes nothing.
 */
package com.calvevo.starter.logger.autolog.processor;

import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;

import java.io.File;

public class LockFileDeleteProcessor implements IProcessor {

    @Override
    public String process(ProcessContext context) throws ProcessException {
        Integer logSuffix = (Integer) context.get("suffixIndex");
        while (logSuffix > 0) {
            final File processDir = (File) context.get("processDir");
            String lockFileName = "log_lock." + (logSuffix -=1);
            File file = new File(processDir, lockFileName);
            if (file.exists()) {
                file.delete();
            }
        }
        return FINISHED;
    }
}
