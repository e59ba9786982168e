package com.calvevo.starter.logger.autolog.processor;

import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.util.StarterUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class AutoDirScanProcessor implements IProcessor {

    /**
     *  this processor need to decide where is the processDir for logFile;
     */
    @Override
    public String process(ProcessContext context) throws ProcessException {
        // 根据 contentMap 得出最新的路径
        File baseWorkDir = (File) context.get("baseWorkDir");
        Integer index = (Integer) context.get("index");
        // Built afresh by each scan, so it holds only the directories that baseWorkDir has now.
        Map<Integer, File> contentMap = new HashMap<Integer, File>();
        //检查路径下面的内容
        if (baseWorkDir.isDirectory()) {
            File[] files = baseWorkDir.listFiles();
            if (files!=null && files.length > 0) {
                for (File listFile : files) {
                    // Names like "07" and "7" both become key 7, and whichever is listed last
                    // wins.
                    if (listFile.isDirectory() && StarterUtil.isNumeric(listFile.getName())) {
                        int fileDirId = Integer.parseInt(listFile.getName());
                        contentMap.put(fileDirId, listFile);
                    }
                }
            }
        }
        // Returns "next" when the directory for the current index exists, otherwise "createDir" to
        // make it.
        if (contentMap.containsKey(index)) {
            context.put("processDir", contentMap.get(index));
            return NEXT;
        } else {
            return "createDir";
        }
    }
}
