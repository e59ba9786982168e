/*
 * Claims processDir for this process by creating "log_lock.<suffixIndex>" and writing the owner
 * line into it. createNewFile succeeds for only one caller per name, so when two processes race
 * for the same suffix, the loser raises index and rescans for another directory.
 */
package com.calvevo.starter.logger.autolog.processor;

import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *  create lock file
 *  write container_id, process_id into lock file for distinguishing the processId is repeat or not ;
 */
public class LockFileCreatorProcessor implements IProcessor {
    @Override
    public String process(ProcessContext context) throws ProcessException {
        // suffixIndex comes from LockFileExistCheckerProcessor: it is 0 for a directory with no
        // lock files, otherwise one above the highest existing suffix.
        int  logSuffix = (Integer) context.get("suffixIndex");
        File processDir = (File) context.get("processDir");
        String lockFileName = "log_lock." + logSuffix;
        File file = new File(processDir, lockFileName);
        try {
            if (file.createNewFile())  {
                //write process Id
                BufferedOutputStream bos = null;
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(file));
                    String containerId = (String)context.get("containerId");
                    // Outside Docker the line is "pid:millis"; with a container id it becomes
                    // "container:pid:millis". Either way, CheckLockTimeUpdaterProcessor reads only
                    // the part after the last colon.
                    if (containerId == null) {
                        final String processId = (String) context.get("processId");
                        bos.write((processId+":"+System.currentTimeMillis()).getBytes());
                    } else {
                        final String processId = (String) context.get("processId");
                        bos.write((containerId+":"+processId+":"+System.currentTimeMillis()).getBytes());
                    }
                    bos.flush();
                } catch (FileNotFoundException e) {
                    // Write failures are only printed. The file still exists, so the flow still
                    // takes this directory, and UpdateLockTimeJob fills in the line on its next
                    // run.
                    System.err.println("LockFileCreatorProcessor: found FileNotFoundException : " + e.getMessage());
                } catch (IOException e) {
                    System.err.println("LockFileCreatorProcessor: write lock file found IOException : " + e.getMessage());
                } finally {
                    if (bos !=null) {
                        bos.close();
                    }
                }
                // The lock file is stored for AutoLoggingGenerator, which hands it to
                // UpdateLockTimeJob.
                context.put("lockFile", file);
                return NEXT;
            } else {
                final Integer index = (Integer) context.get("index");
                context.put("index", index+1);
                return "reScan";
            }
        } catch (IOException e) {
            // An I/O failure during creation is handled like losing the race: next index, then
            // rescan.
            System.err.println("LockFileCreatorProcessor: create lock file  found IOException : " + e.getMessage());
            final Integer index = (Integer) context.get("index");
            context.put("index", index+1);
            return "reScan";
        }

    }
}
