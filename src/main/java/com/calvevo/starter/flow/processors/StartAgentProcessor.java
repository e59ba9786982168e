/*
 * Gathers what earlier steps left in the context into one argument map: the start arguments, the
 * update event outcome, paths, one-agent settings and process identity. It then hands that map to
 * the agent core through reflection, in a class loader built from the core jar next to the
 * starter. Outside one-agent mode, it first creates and locks <pid>.lock in the update lock
 * directory, the file PidLockCheckProcessor examines. Errors are logged, never rethrown.
 */
package com.calvevo.starter.flow.processors;

import com.calvevo.starter.AgentClassLoader;
import com.calvevo.starter.AgentStarter;
import com.calvevo.starter.Constants;
import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.logger.ILogger;
import com.calvevo.starter.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Last step of the flow: builds the argument map and calls the static startAgent(Map,
 * Instrumentation) of BootstrapAgentByStarter from calvevo-agent-core.jar. It returns "finished"
 * even when the start fails.
 */
public class StartAgentProcessor implements IProcessor {

    private ILogger logger = LoggerFactory.getLogger("StartAgentProcessor");

    public static final String CONTEXT_UPDATE_RESULT = "context_update_result";

    /**
     * Created on first use and reused by later calls on this instance, so the core jar loader is
     * built once.
     */
    private volatile ClassLoader calvevoClassLoader;

    @Override
    public String process(ProcessContext context) throws ProcessException {
        // Used both for the lock file name and, under Constants.CONTEXT_APPLICATION_PID, for the
        // "pid" argument.
        String pid = (String) context.get(Constants.CONTEXT_APPLICATION_PID);
        File agentUpdateLockDir = (File) context.get(Constants.CONTEXT_AGENT_UPDATE_LOCK_DIRECTORY);

        String agentArgs = (String) context.get(Constants.CONTEXT_AGENT_START_ARGS);
        Instrumentation inst = (Instrumentation) context.get(Constants.CONTEXT_AGENT_INSTRUMENTATION);
        String eventId = (String) context.get(UpdateCheckProcessor.CONTEXT_UPDATE_EVENTID);
        UpdateResult updateResult = (UpdateResult) context.get(CONTEXT_UPDATE_RESULT);
        Boolean isOneAgent = (Boolean) context.get("isOneAgent");
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("agentArgs", agentArgs);
        // Event fields are sent only when calvevo.update carried an eventId. With no recorded
        // UpdateResult, eventResult is 0.
        if (eventId != null) {
            args.put("eventId", eventId);
            if (updateResult != null) {
                args.put("eventResult", updateResult.getType());
                args.put("eventMessage", updateResult.getMessage());
            } else {
                args.put("eventResult", UpdateResult.TYPE_SUCCESS);
            }
        }
        // A failure here is only logged; the agent still starts, just without a pidLockFile entry.
        if (isOneAgent == null || !isOneAgent) {
            try {
                RandomAccessFile pidLockFile = createPidLock(pid, agentUpdateLockDir);
                // The open file goes to the agent instead of being closed here, so the lock stays
                // held after this method returns.
                args.put("pidLockFile", pidLockFile);
            } catch (Exception e) {
                logger.warn("Failed to create PID lock", e);
            }
        }
        try {
            Class<?> agentClass = getBootstrapAgentClass();
            String agentLogDir = (String) context.get("agentLogDir");
            if (agentLogDir != null) {
                args.put("agentLogDir", agentLogDir);
            }
            String agentDataDir = (String) context.get("agentDataDir");
            if (agentDataDir != null) {
                args.put("agentDataDir", agentDataDir);
            }
            HashMap<String, Object> oneAgentConfigMap = (HashMap<String, Object>) context.get("oneAgentConfigMap");
            if (oneAgentConfigMap != null) {
                args.put("oneAgentConfigMap", oneAgentConfigMap);
            }
            String oneAgentUUID = (String) context.get("oneAgentUUID");
            if (oneAgentUUID != null) {
                args.put("oneAgentUUID", oneAgentUUID);
            }
            String oneAgentConfigFile = (String) context.get("oneAgentConfigFile");
            if (oneAgentConfigFile != null) {
                args.put("oneAgentConfigFile", oneAgentConfigFile);
            }
            String processName = (String) context.get("processName");
            if (processName != null) {
                args.put("processName", processName);
            }
            String podName = (String) context.get("podName");
            if (podName != null) {
                args.put("podName", podName);
            }

            Integer hostPid = (Integer) context.get("hostPid");
            if (hostPid != null) {
                args.put("hostPid", hostPid);
            }

            // Put unconditionally; a missing context value becomes a null map value, which HashMap
            // accepts.
            args.put("pid", context.get(Constants.CONTEXT_APPLICATION_PID));
            args.put("dockerContainerId", context.get(Constants.CONTEXT_DOCKER_CONTAINER_ID));

            logger.info("Start CalveVo agent with parameters: {}", args);
            // Looked up by exact parameter types and invoked with a null receiver, so startAgent
            // must be static; an exception thrown inside it arrives wrapped and is caught with the
            // rest below.
            Method startAgentMethod = agentClass.getDeclaredMethod("startAgent", Map.class, Instrumentation.class);
            startAgentMethod.invoke(null, args, inst);
        } catch (Throwable e) {
            // Catching Throwable also covers errors from loading the core jar or linking its
            // classes, so these are logged rather than propagated out of the flow.
            logger.error("Error start up CalveVo agent", e);
        }
        return FINISHED;
    }

    /**
     * 创建PID自己的锁文件
     *
     * @throws IOException
     */
    private RandomAccessFile createPidLock(String pid, File agentUpdateLockDir) throws IOException {
        // Creates the directory on demand; if mkdirs fails, opening the file below throws and
        // process logs it.
        if (!agentUpdateLockDir.exists()) {
            agentUpdateLockDir.mkdirs();
        }
        logger.info("Create lock file for this PID {}", pid);
        // E.g. pid "1234" -> "1234.lock", the name PidLockCheckProcessor splits back into a PID.
        File pidLockFile = new File(agentUpdateLockDir, pid + ".lock");
        RandomAccessFile pidLockFileAccessor = new RandomAccessFile(pidLockFile, "rw");
        FileChannel channel = pidLockFileAccessor.getChannel();
        boolean locked = false;
        try {
            channel.lock(); // 假设会锁定成功
            locked = true;
        } finally {
            // The file is closed only when the lock fails; otherwise it is returned and holds the lock.
            if (!locked) {
                pidLockFileAccessor.close();
            }
        }
        logger.info("The PID({}) lock file was created successfully", pid);
        return pidLockFileAccessor;
    }

    /**
     * 获取启动Bootstrap Agent的类
     *
     * @throws Throwable
     */
    private Class<?> getBootstrapAgentClass() throws Throwable {
        ClassLoader agentLoader = loadOrDefineClassLoader();
        // Resolved through the loader built from the core jar URL rather than the starter's own
        // loader.
        return agentLoader.loadClass("com.calvevo.bootstrap.BootstrapAgentByStarter");
    }

    private ClassLoader loadOrDefineClassLoader() throws Throwable {
        // Returns the cached loader on every call after the first successful creation.
        if (null != calvevoClassLoader) {
            return calvevoClassLoader;
        }
        URL agentPathUrl = AgentStarter.class.getProtectionDomain().getCodeSource().getLocation();
        // Resolved against the starter's own code source location, replacing the last path
        // segment, e.g. "file:/opt/ty/starter.jar" -> "file:/opt/ty/calvevo-agent-core.jar".
        URL url = new URL(agentPathUrl, Constants.AGENT_CORE_JAR);
        calvevoClassLoader = new AgentClassLoader(url);
        return calvevoClassLoader;
    }
}
