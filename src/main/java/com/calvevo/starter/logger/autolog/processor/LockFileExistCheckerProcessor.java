/*
 * Looks for lock files in processDir. With none, it sets suffixIndex to 0 and goes straight to
 * lock creation. Otherwise it records the file with the highest suffix and the next free suffix,
 * then routes to the staleness check.
 */
package com.calvevo.starter.logger.autolog.processor;

import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;

import java.io.File;
import java.io.FilenameFilter;

public class LockFileExistCheckerProcessor implements IProcessor {

    private FilenameFilter filter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith("log_lock.");
        }
    };

    @Override
    public String process(ProcessContext context) throws ProcessException {
        File processDir = (File) context.get("processDir");
        File[] files = processDir.listFiles(filter);
        if (files == null || files.length == 0 ) {
            context.put("suffixIndex", 0);
            return NEXT;
        } else  {
            int maxSuffixIndex = -1;
            File currentLockFile = null;
            for (File file : files) {
                // Example: files log_lock.0 and log_lock.3 give a maxSuffixIndex of 3 and a
                // currentLockFile of log_lock.3, and after the increment below, a suffixIndex of
                // 4.
                final int suffixIndex = Integer.parseInt(file.getName().split("\\.")[1]);
                if (suffixIndex > maxSuffixIndex) {
                    maxSuffixIndex = suffixIndex;
                    currentLockFile = file;
                }
            }
            maxSuffixIndex++;  //suffix index ++ for current process;
            context.put("suffixIndex",maxSuffixIndex);
            context.put("currentLockFile",currentLockFile);
            return "checkLockTimeUpdater";
        }
    }
}
