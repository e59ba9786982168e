/*
 * Creates the numbered directory for the current index under the base directory. When mkdir fails
 * it moves to higher numbers, and it stops with a ProcessException once index exceeds dirSize.
 */
package com.calvevo.starter.logger.autolog.processor;

import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;

import java.io.File;

/**
 *  创建固定大小 目录
 */
public class CreateNewLogDirProcessor implements IProcessor {

    @Override
    public String process(ProcessContext context) throws ProcessException {
        Integer index = (Integer) context.get("index");
        File baseDir = (File) context.get("baseWorkDir");
        Integer dirSize = (Integer) context.get("dirSize");
        // With dirSize 3, index 4 throws, so at most directories 1 to 3 are used.
        if (index > dirSize) {
            throw new ProcessException("CreateNewLogDirProcessor : can not create auto log dir more than " + dirSize + " , please check the configuration about agent_log_auto_dir.size ");
        } else {
            File subLogDir = new File(baseDir, index.toString());
            // mkdir returns false when the name already exists or cannot be made, and the next
            // index is then tried through "reCreate".
            if (subLogDir.mkdir()) {
                context.put("index",index);
                return NEXT;
            } else {
                context.put("index", index + 1);
                return "reCreate";
            }
        }
    }
}
