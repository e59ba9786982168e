/*
 * Decides whether an existing lock file in the candidate directory is stale enough to take over.
 * It reads the time after the last colon of the highest-numbered lock file. It returns NEXT only
 * when that time is more than ten seconds old and every file in the directory is readable and
 * writable; any other outcome raises index and rescans.
 */
package com.calvevo.starter.logger.autolog.processor;

import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class CheckLockTimeUpdaterProcessor implements IProcessor {

    @Override
    public String process(ProcessContext context) throws ProcessException {
        File currentLockFile = (File) context.get("currentLockFile");
        //read the file and find  contain processId and update time
        // judge the right between lastUpdateTime and now
        BufferedReader bufferedReader = null;
        String lastUpdateTime;
        try {
             bufferedReader = new BufferedReader(new FileReader(currentLockFile));
             String readLine = bufferedReader.readLine();
             // example : 25173:1530500830743
            int i = readLine.lastIndexOf(":");
            lastUpdateTime = readLine.substring(i+1);
        } catch (Exception e) {
            System.err.println("CheckLockTimeUpdaterProcessor : Calvevo Agent read lock file found exception : " + e.getMessage());
            final Integer index = (Integer) context.get("index");
            // Raising index before returning "reScan" makes AutoDirScanProcessor look at the next
            // numbered directory instead of this one.
            context.put("index", index+1);
            return "reScan";
        } finally {
            if (bufferedReader !=null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }

        try {
            Long lastTime = Long.valueOf(lastUpdateTime);
            // Example: with a last time of 1530500830743 and a current time of 1530500845743, the
            // gap is 15000 ms, above 10000, so the lock counts as abandoned. UpdateLockTimeJob
            // refreshes every five seconds, so a live owner stays under the limit.
            if (System.currentTimeMillis() -  lastTime > TimeUnit.SECONDS.toMillis(10)) {
                File currentDir = currentLockFile.getParentFile();
                if (currentDir.isDirectory()) {
                    File[] files = currentDir.listFiles();
                    if (files!=null) {
                        for (File file : files) {
                            if (!file.canWrite() || !file.canRead()) {
                                throw new Exception("CheckLockTimeUpdaterProcessor : filePath " + file.getAbsolutePath() + " can not have fully operation reservation");
                            }
                        }
                    }
                    return NEXT;
                }
            }
        } catch (Exception e) {
            // A timestamp that does not parse, or a file without read or write access, is printed
            // here and falls through to the rescan.
            System.err.println(e.getMessage());
        }
        final Integer index = (Integer) context.get("index");
        context.put("index", index+1);
        return "reScan";
    }
}
