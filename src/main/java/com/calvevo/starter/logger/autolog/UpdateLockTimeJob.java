/*
 * Periodically rewrites a lock file with the owning process id, an optional container id and the
 * current time, so the file's age shows whether its owner is still alive. Each run opens the file
 * fresh, writes one line and closes it.
 */
package com.calvevo.starter.logger.autolog;

import com.calvevo.starter.logger.ILogger;
import com.calvevo.starter.logger.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UpdateLockTimeJob implements Runnable {

    private ILogger logger = LoggerFactory.getLogger("UpdateLockTimeJob");
    private String processId;
    private File lockFile;
    private String containerId;


    UpdateLockTimeJob(String processId, File lockFile, String containerId) {
        this.processId = processId;
        this.lockFile = lockFile;
        this.containerId = containerId;
    }

    @Override
    public void run() {
        // Does nothing once the lock file is gone or the process id is empty, so this job never
        // recreates a deleted lock.
        if (lockFile !=null && lockFile.exists() && processId!=null && processId.length() > 0) {
            BufferedOutputStream bos = null;
            try {
                // FileOutputStream truncates the file, so it holds a single line such as
                // "25173:1530500830743", which CheckLockTimeUpdaterProcessor parses by its last
                // colon.
                bos = new BufferedOutputStream(new FileOutputStream(lockFile));
                if (containerId == null) {
                    bos.write((processId + ":" + System.currentTimeMillis()).getBytes());
                } else {
                    bos.write((containerId + ":" + processId + ":" + System.currentTimeMillis()).getBytes());
                }
                bos.flush();
            } catch (FileNotFoundException e) {
                // IO failures are only logged, so the scheduled task does not throw and later runs
                // still happen.
                logger.debug("UpdateLockTimeJob found FileNotFoundException {}", e.getMessage());
            } catch (IOException e) {
                logger.debug("UpdateLockTimeJob found IOException {}", e.getMessage());
            } finally {
                if (bos !=null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        logger.debug("UpdateLockTimeJob close BufferedOutputStream found IOException {}", e.getMessage());
                    }
                }
            }
        }
    }
}
