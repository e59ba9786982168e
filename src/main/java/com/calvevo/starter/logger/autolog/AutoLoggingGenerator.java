/*
 * Picks a numbered log directory under a base directory for the running process and claims it with
 * a lock file. A set of processors share one ProcessContext: they scan for the directory named by
 * index, create it when it is missing, inspect any existing lock files, and then either take the
 * directory with a new lock file or move on to the next index. Once a lock file is held, a daemon
 * job rewrites its timestamp every five seconds so that other processes see the directory as in
 * use.
 */
package com.calvevo.starter.logger.autolog;

import com.calvevo.starter.flow.FlowEngine;
import com.calvevo.starter.flow.FlowItem;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.FlowItemNotExistException;
import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.flow.exception.ProcessorExistedException;
import com.calvevo.starter.flow.exception.ProcessorNotFoundException;
import com.calvevo.starter.logger.autolog.processor.AutoDirScanProcessor;
import com.calvevo.starter.logger.autolog.processor.CheckLockTimeUpdaterProcessor;
import com.calvevo.starter.logger.autolog.processor.CreateNewLogDirProcessor;
import com.calvevo.starter.logger.autolog.processor.LockFileCreatorProcessor;
import com.calvevo.starter.logger.autolog.processor.LockFileDeleteProcessor;
import com.calvevo.starter.logger.autolog.processor.LockFileExistCheckerProcessor;
import com.calvevo.starter.util.DockerData;
import com.calvevo.starter.util.StarterUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class AutoLoggingGenerator {

    // A daemon thread, so that the refresh jobs do not keep the JVM alive after the application ends.
    private static final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Builds the routing graph, runs it from the scan step and returns the chosen directory. A
     * ProcessException from CreateNewLogDirProcessor ends the search once index passes dirSize.
     */
    public static File getAutoLoggingFileDirFile(File baseDir, int dirSize) throws ProcessorExistedException, IOException, ProcessorNotFoundException, FlowItemNotExistException, ProcessException
    {
        ProcessContext processContext = generateContext(baseDir, dirSize);

        FlowEngine flowEngine =  prepareFlowEngine();
        // The scan item is built without routes because most other items lead back to it; its own
        // routes are attached below, once their targets exist.
        FlowItem autoDirScanFlow = FlowItem.newBuilderForProcessorName("autoDirScan").build();
        // Each route follows the label a processor returns. A created lock file continues to the
        // deleter of older lock files, while a failed create returns to the scan with index
        // already raised.
        FlowItem lockFileCreator = FlowItem.newBuilderForProcessorName("lockFileCreator").
            on("reScan").toProcessor(autoDirScanFlow).
            on("next").toProcessor("lockFileDeleter").build();
        FlowItem checkLockTimeUpdater = FlowItem.newBuilderForProcessorName("checkLockTimeUpdater").
            on("reScan").toProcessor(autoDirScanFlow).
            on("next").toProcessor(lockFileCreator).build();
        FlowItem lockFileExistChecker = FlowItem.newBuilderForProcessorName("lockFileExistChecker").
            on("next").toProcessor(lockFileCreator).
            on("reScan").toProcessor(autoDirScanFlow).
            on("checkLockTimeUpdater").toProcessor(checkLockTimeUpdater).build();

        FlowItem createNewLogDirFlow = FlowItem.newBuilderForProcessorName("createNewLogDir").
            on("next").toProcessor(autoDirScanFlow).build();
        // A failed mkdir raises index and loops back to this same step, which tries the next
        // number until mkdir succeeds or dirSize is exceeded.
        createNewLogDirFlow.putNext("reCreate", createNewLogDirFlow);

        autoDirScanFlow.putNext("next",lockFileExistChecker);
        autoDirScanFlow.putNext("createDir", createNewLogDirFlow);

        flowEngine.start(autoDirScanFlow, processContext);
        File file = (File) processContext.get("lockFile");
        String processId = (String) processContext.get("processId");
        String containerId = (String) processContext.get("containerId");
        UpdateLockTimeJob updateLockTimeJob = new UpdateLockTimeJob(processId, file, containerId);
        // Five seconds is half of the ten-second age after which CheckLockTimeUpdaterProcessor
        // treats a lock as abandoned, so a live process keeps its lock fresh.
        executorService.scheduleAtFixedRate(updateLockTimeJob, 5, 5, TimeUnit.SECONDS);

        // processDir is set by AutoDirScanProcessor when it finds the directory for the final
        // index.
        return (File) processContext.get("processDir");
    }


    /**
     * The names registered here must match the processor names used by the FlowItems above,
     * including "lockFileDeleter", which is routed to by name only.
     */
    public static FlowEngine prepareFlowEngine() throws ProcessorExistedException {
        FlowEngine flowEngine = new FlowEngine();

        flowEngine.registProcessor("autoDirScan", new AutoDirScanProcessor());
        flowEngine.registProcessor("createNewLogDir", new CreateNewLogDirProcessor());
        flowEngine.registProcessor("lockFileExistChecker", new LockFileExistCheckerProcessor());
        flowEngine.registProcessor("lockFileCreator", new LockFileCreatorProcessor());
        flowEngine.registProcessor("checkLockTimeUpdater", new CheckLockTimeUpdaterProcessor());
        flowEngine.registProcessor("lockFileDeleter",new LockFileDeleteProcessor());

        return flowEngine;
    }

    /**
     * Seeds the keys the processors read. index starts at 1, so directory "1" is tried first.
     * containerId is left out entirely outside Docker, which selects the shorter lock-line format.
     */
    protected static ProcessContext generateContext(File baseDir, int dirSize) throws IOException {
        ProcessContext processContext = new ProcessContext();
        processContext.put("baseWorkDir", baseDir);
        processContext.put("processId", StarterUtil.getPid());
        processContext.put("index", 1);
        processContext.put("dirSize", dirSize);
        // record the container id when running inside Docker
        String dockerContainerId = DockerData.getDockerContainerId();
        if (dockerContainerId !=null) {
            processContext.put("containerId", dockerContainerId);
        }
        return processContext;
    }
}
