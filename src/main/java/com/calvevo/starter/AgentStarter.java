/*
 * Bootstraps the agent when the JVM loads it through premain or agentmain. It checks the Java
 * version, locates the jar directory and checks that it is writable, then builds a ProcessContext
 * holding directories, pid, version, merged configuration and any OneAgent data. A FlowEngine then
 * walks a graph of named processors: the outcome string each one reports ("next", "failed",
 * "no-update" and so on) picks the next step, leading through uninstall, OneAgent and lock checks
 * to the update steps or to clear-file and start-agent. The public static flags record startup
 * decisions for other code to read. The command-line main only runs the install-agent processor.
 */
package com.calvevo.starter;

import com.calvevo.agent.libs.com.google.gson.Gson;
import com.calvevo.starter.flow.FlowEngine;
import com.calvevo.starter.flow.FlowItem;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessorExistedException;
import com.calvevo.starter.flow.processors.BackupProcessor;
import com.calvevo.starter.flow.processors.ClearFileProcessor;
import com.calvevo.starter.flow.processors.ClearUpdateProcessor;
import com.calvevo.starter.flow.processors.FinishedProcessor;
import com.calvevo.starter.flow.processors.InstallAgentProcessor;
import com.calvevo.starter.flow.processors.LockUpdateCheckProcessor;
import com.calvevo.starter.flow.processors.MD5CheckProcessor;
import com.calvevo.starter.flow.processors.OneAgentCheckProcessor;
import com.calvevo.starter.flow.processors.PidLockCheckProcessor;
import com.calvevo.starter.flow.processors.StartAgentProcessor;
import com.calvevo.starter.flow.processors.UnLockUpdateCheckProcessor;
import com.calvevo.starter.flow.processors.UninstallCheckProcessor;
import com.calvevo.starter.flow.processors.UpdateCheckProcessor;
import com.calvevo.starter.flow.processors.UpdateProcessor;
import com.calvevo.starter.logger.ILogger;
import com.calvevo.starter.logger.LoggerFactory;
import com.calvevo.starter.util.AgentHelperResult;
import com.calvevo.starter.util.DockerData;
import com.calvevo.starter.util.HelperResult;
import com.calvevo.starter.util.StarterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

/**
 *
 *AgentStarter 类用于server启动时加载java agent
 */
public class AgentStarter {


    /**
     * Called by the JVM for -javaagent at startup; agentmain below serves late attach, and both
     * share one startup path.
     */
    public static void premain(String args, Instrumentation inst) {
       main(args,inst);
    }


    public static void agentmain(String args, Instrumentation inst) {
       main(args,inst);
    }


    /**
     * The names registered here must match the strings passed to FlowItem builders in main
     * exactly. The method may throw ProcessorExistedException, which main's catch block logs.
     */
    private static void prepareFlowEngine(FlowEngine flowEngine) throws ProcessorExistedException {
        flowEngine.registProcessor("lock-for-update", new LockUpdateCheckProcessor());
        // The shared static instance is registered, so the flow and the unlock call at the end of
        // main use the same object.
        flowEngine.registProcessor("unlock-for-update", unLockUpdateCheckProcessor);
        flowEngine.registProcessor("pid-lock-check", new PidLockCheckProcessor());
        flowEngine.registProcessor("finished", new FinishedProcessor());

        flowEngine.registProcessor("update-check", new UpdateCheckProcessor());
        flowEngine.registProcessor("md5-check", new MD5CheckProcessor());
        flowEngine.registProcessor("backup", new BackupProcessor());
        flowEngine.registProcessor("clear-update", new ClearUpdateProcessor());
        flowEngine.registProcessor("update", new UpdateProcessor());

        flowEngine.registProcessor("start-agent", new StartAgentProcessor());


        flowEngine.registProcessor("uninstall-check", new UninstallCheckProcessor());
        flowEngine.registProcessor("clear-file", new ClearFileProcessor());
        flowEngine.registProcessor("oneagent-check", new OneAgentCheckProcessor());


    }

    /**
     * Command-line entry point: it builds the same base context but skips the writable check and
     * the configuration loading, and any failure is only logged.
     */
    public static void main(String[] args) {
        if (!checkJdk()) {
            return;
        }

        try {
            ProcessContext context = generateContext();
            // The raw arguments are stored for the install processor to read from the context.
            context.put(Constants.CONTEXT_AGENT_MAIN_ARGS,args);
            FlowEngine flowEngine = new FlowEngine();
            flowEngine.registProcessor("install-agent", new InstallAgentProcessor());
            FlowItem installAgentFlow = FlowItem.newBuilderForProcessorName("install-agent")
                    .build();
            flowEngine.start(installAgentFlow, context);
        } catch (Exception e) {
            logger.error("Error install CalveVo agent", e);
        }
    }

    /**
     * Only versions starting with "1.5" are rejected: "1.5.0_22" returns false, while "1.8.0_301"
     * and "11.0.2" pass, and so does a missing property, which defaults to "".
     */
    private static boolean checkJdk() {
        String javaVersion = System.getProperty("java.version", "");
        if (javaVersion.startsWith("1.5")) {
            String msg = MessageFormat.format("Java version is: {0}.  CalveVo Agent V2.x need JDK 1.6+.", javaVersion);
            System.err.println("-------------------------------");
            System.err.println(msg);
            System.err.println("-------------------------------");
            System.err.println("CalveVo Agent not started.");
            return false;
        }
        return true;
    }

    /**
     *
     * 检查tingyun agent 所在文件夹是否可写
     *
     * @param agentDir agent所在目录
     * @return 可写时返回true
     */
    private static boolean checkWritable(File agentDir) {
        try {
            // The test file name is the current millisecond count plus ".test", for example
            // "12345.test". If such a file already exists it is not created but is still deleted,
            // and a failed delete also counts as read-only.
            File testFile = new File(agentDir, System.currentTimeMillis() + ".test");
            if (!testFile.exists() && !testFile.createNewFile()) {
                System.err.println("Cannot create test files, this directory(" + agentDir + ") is read-only");
                return false;
            }
            if (!testFile.delete()) {
                System.err.println("Cannot delete test files, this directory({" + agentDir + ") is read-only");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Failed to check the directory(" + agentDir + ") is read-only, error: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     *
     * 基于java agent目录配置，启动相关信息生成ProcessContext
     *
     * @return 生成的ProcessContext
     * @throws IOException
     */
    private static ProcessContext generateContext() throws IOException {
        // This may return null. The agent path rejects null before calling here, but the
        // command-line main does not.
        File agentDir = AgentJarHelper.getAgentJarDirectory();
        ProcessContext context = new ProcessContext();

        // The version comes from the Agent-Version manifest attribute of calvevo-agent-java.jar;
        // an IOException while opening that jar propagates to the caller.
        context.put(Constants.CONTEXT_AGENT_VERSION, AgentJarHelper.getAgentVersion());
        context.put(Constants.CONTEXT_AGENT_DIRECTORY, agentDir);
        // These are only paths and no directory is created here: /opt/agent gives
        // /opt/agent/update and /opt/agent/update/lock.
        File updateDir = new File(agentDir, "update");
        context.put(Constants.CONTEXT_AGENT_UPDATE_DIRECTORY, updateDir);
        File lockDir = new File(updateDir, "lock");
        context.put(Constants.CONTEXT_AGENT_UPDATE_LOCK_DIRECTORY, lockDir);

        context.put(Constants.CONTEXT_APPLICATION_PID, StarterUtil.getPid());

        // The container id is added only when one is found, so processors must expect the key to
        // be absent.
        String dockerContainerId = DockerData.getDockerContainerId();
        if (dockerContainerId != null) {
            context.put(Constants.CONTEXT_DOCKER_CONTAINER_ID, dockerContainerId);
        }

        return context;
    }


    /**
     *
     *
     * 加载tingyun.properties
     *
     * @param agentPath agent所在目录
     * @return 加载的配置
     * @throws Exception
     */
    private static Properties fetchCalvevoProperties(File agentPath) throws Exception {
        final Properties properties = new Properties();
        // The calvevo.config.file system property overrides the default next to the agent jar. A
        // missing file throws, and errors while closing it are ignored.
        final String configFilePath = getCalvevoPropertyPath(agentPath);


        if(configFilePath == null){
            throw new Exception("Can not found the calvevo.properties file");
        }
        final File file = new File(configFilePath);
        if (file.exists()) {
            final FileInputStream fins = new FileInputStream(file);

            try {
                // Properties.load on an InputStream reads the file as ISO-8859-1.
                properties.load(fins);
            } finally {
                try {
                    fins.close();
                }
                catch (final Exception e) {
                }
            }
            return properties;
        }else{
            throw new Exception("File not found calvevo.properties");
        }
    }


    private static ILogger logger = LoggerFactory.getLogger("AgentStarter");

    /**
     * Kept static so that main can call process on it once more after the flow, outside the
     * engine.
     */
    private static final UnLockUpdateCheckProcessor unLockUpdateCheckProcessor = new UnLockUpdateCheckProcessor();

    /**
     * Set to true only when OneAgent mode is detected in main.
     */
    public static boolean isOneAgent = false;

    /**
     * Becomes true when agent_auto_clear.enabled or agent_log_auto_dir.enabled is "true".
     */
    public static boolean isAutoClear = false;

    /**
     * Holds the absolute log directory chosen by processLogHome.
     */
    public static String finalLogDir = null;


    /**
     * Failures before the context exists are printed to System.err and return without running any
     * processor.
     */
    public static void main(String args, Instrumentation inst) {

        if (!checkJdk()) {
            return;
        }


        File agentPath = null;
        try {
            agentPath = AgentJarHelper.getAgentJarDirectory();
        }catch (Exception e){
            System.err.println("Failed to get Calvevo agent directory " + e.getMessage());
            System.err.println("Calvevo Agent not started.");
            return ;
        }
        //获取agent所在文件夹目录出错
        if(agentPath == null){
            System.err.println("Failed to get Calvevo agent directory.");
            return ;
        }


        //确保agent所在文件夹可写
        if (!checkWritable(agentPath)) {
            return;
        }

        ProcessContext context = null;
        try {


            //生成Java Agent相关文录map
            context = generateContext();

            // Outside OneAgent mode getOneAgentPath is passed on as null, and processDataPath and
            // processLogHome treat null as standalone mode.
            OneAgentInfo oneAgentInfo = OneAgentInfo.getOneAgentInfo(agentPath);
            //加载tingyun.properties
            Properties calvevoProperties = fetchCalvevoProperties(agentPath);

            Map<String,Object> oneAgentConfig = oneAgentInfo.getOneAgentConfig();

            StarterProperties starterProperties = new StarterProperties(oneAgentConfig,calvevoProperties);

            context.put("properties",starterProperties);

            // Boolean.parseBoolean accepts only "true" in any letter case, so "yes" or "1" leaves
            // the flag false.
            if(Boolean.parseBoolean(starterProperties.getProperty("agent_auto_clear.enabled", "false"))
                    || Boolean.parseBoolean(starterProperties.getProperty("agent_log_auto_dir.enabled", "false"))){
                isAutoClear = true;
            }

            File agentDataPath = processDataPath(oneAgentInfo.getOneAgentPath(), agentPath, starterProperties);
            // Stored as an absolute path string, not as a File like the directory keys from
            // generateContext.
            context.put("agentDataDir",agentDataPath.getAbsolutePath());

            String logHome = processLogHome(oneAgentInfo.getOneAgentPath(), agentPath, starterProperties);
            if(logHome != null && logHome.length() > 0){
                context.put("agentLogDir",logHome);
            }



            try{

                // In OneAgent mode the agenthelper binary in the OneAgent lib directory supplies
                // the process name and pod name.
                if(oneAgentInfo.isOneAgentMode()){

                    isOneAgent = true;
                    context.put("oneAgentConfigFile",oneAgentInfo.getOneAgentConfigFile().getAbsolutePath());
                    context.put("oneAgentConfigMap",oneAgentInfo.getOneAgentConfig());
                    context.put("isOneAgent",true);
                    context.put("oneAgentUUID",oneAgentInfo.getOneAgentUUID());

                    logger.info("OneAgent path is {}",oneAgentInfo.getOneAgentPath());

                    String libPath = new File(oneAgentInfo.getOneAgentPath(), "lib").getAbsolutePath();

                    HelperResult helperResult = getProcessNameFromAgentHelper(libPath);

                    if(helperResult == null){
                        // This returns from main itself, so neither the flow nor the closing
                        // unlock call runs.
                        return;
                    }
                    // The host pid is stored only when it differs: pid 1 with host pid 4321 stores
                    // 4321, while equal values leave the key absent.
                    if(helperResult.getHostPid() != helperResult.getPid()){
                        context.put("hostPid",helperResult.getHostPid());
                    }

                    String processName = helperResult.getName();
                    String podName = helperResult.getPodName();
                    context.put("processName",processName);
                    context.put("podName",podName);


                }

            } catch (Exception e) {
                logger.error("Failed to get application name, " + e.getMessage());
                // Any failure in the OneAgent branch is logged and rethrown to the outer catch,
                // which skips the flow.
                throw e;
            }

            // Only the names of environment variables are logged, but every system property is
            // logged with its value.
            logger.info("System.env: \n" + System.getenv().keySet());
            logger.info("System.properties: \n" + System.getProperties());

            logger.info("Processor-ID: {}", context.get(Constants.CONTEXT_APPLICATION_PID));
            logger.info("Agent-Directory: {}", context.get(Constants.CONTEXT_AGENT_DIRECTORY));

            logger.info("Agent-Directory: {}", context.get(Constants.CONTEXT_AGENT_DIRECTORY));
            logger.info("Agent-Update-Directory: {}", context.get(Constants.CONTEXT_AGENT_UPDATE_DIRECTORY));
            logger.info("Agent-Version: {}", context.get(Constants.CONTEXT_AGENT_VERSION));


            context.put(Constants.CONTEXT_AGENT_START_ARGS, args);
            context.put(Constants.CONTEXT_AGENT_INSTRUMENTATION, inst);


            // Items are built from the end of the graph backwards, because toProcessor(FlowItem)
            // needs its target already built; toProcessor("finished") refers to a registered
            // processor by name instead.
            FlowEngine flowEngine = new FlowEngine();
            prepareFlowEngine(flowEngine);

            FlowItem startAgentFlow = FlowItem.newBuilderForProcessorName("start-agent")
                    .build();

            // Most routes meet here: clear-file runs and then start-agent.
            FlowItem clearFileFlow = FlowItem.newBuilderForProcessorName("clear-file").on("next").toProcessor(startAgentFlow).build();


            // Releases the update lock and ends at finished without starting the agent; it is used
            // only when update reports "failed".
            FlowItem finishedUnlockFlow = FlowItem.newBuilderForProcessorName("unlock-for-update").on("next").toProcessor("finished").build();

            // Releases the update lock, then continues to clear-file and start-agent.
            FlowItem unLockUpdateFlow = FlowItem.newBuilderForProcessorName("unlock-for-update").on("next").toProcessor(clearFileFlow).build();


            FlowItem clearUpdateFlow = FlowItem.newBuilderForProcessorName("clear-update").on("next").toProcessor(unLockUpdateFlow).build();
            // Both "next" and "failed-next" go on to start the agent; only "failed" ends without
            // it.
            FlowItem updateFlow = FlowItem.newBuilderForProcessorName("update").on("next").toProcessor(unLockUpdateFlow).on("failed-next").toProcessor(unLockUpdateFlow).on("failed").toProcessor(finishedUnlockFlow).build();
            // A failed backup goes to clear-update, then unlock, clear-file and start-agent, so
            // the agent still starts without updating.
            FlowItem backupFlow = FlowItem.newBuilderForProcessorName("backup").on("next").toProcessor(updateFlow).on("failed").toProcessor(clearUpdateFlow).build();

            FlowItem md5CheckFlow = FlowItem.newBuilderForProcessorName("md5-check").on("next").toProcessor(backupFlow).on("failed").toProcessor(clearUpdateFlow).build();
            // "no-update" unlocks and starts directly, "no-update-clear" clears update files
            // first, and "next" continues to the MD5 check before backup and update.
            FlowItem updateCheckFlow = FlowItem.newBuilderForProcessorName("update-check").on("no-update").toProcessor(unLockUpdateFlow).on("no-update-clear").toProcessor(clearUpdateFlow).on("next").toProcessor(md5CheckFlow).build();
            FlowItem pidLockCheckFlow = FlowItem.newBuilderForProcessorName("pid-lock-check").on("next").toProcessor(updateCheckFlow).build();
            // The "no-update" and "failed" outcomes skip the pid check and the update steps
            // entirely and go straight to clear-file.
            FlowItem lockUpdateCheckFlow = FlowItem.newBuilderForProcessorName("lock-for-update").on("no-update").toProcessor(clearFileFlow).on("failed").toProcessor(clearFileFlow).on("next").toProcessor(pidLockCheckFlow).build();
            // In a OneAgent context the lock and update branch is bypassed.
            FlowItem oneAgentCheckFlow = FlowItem.newBuilderForProcessorName("oneagent-check").on("next").toProcessor(lockUpdateCheckFlow).on("context_is_oneagent").toProcessor(clearFileFlow).build();

            // Root of the graph: the "uninstalled" outcome ends at finished, so the agent is not
            // started.
            FlowItem flowItem = FlowItem.newBuilderForProcessorName("uninstall-check").on("next").toProcessor(oneAgentCheckFlow).on("uninstalled").toProcessor("finished").build();


            flowEngine.start(flowItem, context);

        } catch (Exception e) {
            logger.error("Error start up CalveVo agent", e);
        }


        // Runs the unlock processor once more whatever the flow did, provided the context was
        // built; any exception from it is ignored.
        if (context != null) {
            try {
                unLockUpdateCheckProcessor.process(context);
            } catch (Exception e) {

            }
        }
    }

        /**
         *
         * 当agent_log_auto_dir.enabled=true时，在给定路径下追加当前用户名作为子目录。
         *
         * @param path 基础路径
         * @param properties agent配置
         * @return 最终路径
         */
        private static File getAutoDirPath(File path,StarterProperties properties){
        File result = path;
        if(Boolean.parseBoolean(properties.getProperty("agent_log_auto_dir.enabled", "false"))){
            final String userName = System.getProperty("user.name");
            if(userName != null){
                result = new File(path,userName);
            }

        }
        return result;
    }

        /**
         * OneAgent mode uses <oneAgent>/agent/data and ignores agent_data_dir; otherwise
         * agent_data_dir is used if set, or <agentPath>/data if not.
         */
        private static File processDataPath(File oneAgentPath,File agentPath,StarterProperties properties){
        File dataPath = null;
        if(oneAgentPath != null){
            File oneAgentAgentPath = new File(oneAgentPath,"agent");
            dataPath = new File(oneAgentAgentPath,"data");
        }else{
            final String dataPathStr = properties.getProperty("agent_data_dir");
            if(dataPathStr == null){
                dataPath = new File(agentPath,"data");
            } else
                dataPath = new File(dataPathStr);

        }
        if(!dataPath.exists()){
            dataPath.mkdirs();
        }
        // ownerOnly=false applies each permission to all users, not just the owner.
        dataPath.setExecutable(true,false);
        dataPath.setReadable(true,false);
        dataPath.setWritable(true,false);
        return dataPath;
    }

        /**
         *
         * 生成Tingyun Agent最终日志目录
         *
         * @param oneAgentPath oneagent所在目录
         * @param agentPath  calvevo.jar所在目录
         * @param properties agent配置，仅在非OneAgent模式下使用
         * @return 日志目录的绝对路径
         */
        private static String processLogHome(File oneAgentPath,File agentPath,StarterProperties properties){
        File logPath = null;
        if(oneAgentPath != null){
            File oneAgentAgentPath = new File(oneAgentPath,"agent");
            logPath = new File(oneAgentAgentPath,"logs");
        } else{
            final String defaultLogDir = new File(agentPath, "logs").getAbsolutePath();
            final String logFileHome = getLogDirFromProperties(properties,defaultLogDir);
            logPath = getAutoDirPath(new File(logFileHome), properties);
        }

        if(!logPath.exists()){
            logPath.mkdirs();
        }
        logPath.setExecutable(true,false);
        logPath.setReadable(true,false);
        logPath.setWritable(true,false);
        finalLogDir = logPath.getAbsolutePath();
        return finalLogDir;
    }

        /**
         * Runs <libPath>/agenthelper for the current pid and parses its stdout as JSON. If the
         * status is "success", the result field is itself a JSON array of HelperResult. The entry
         * whose pid matches is returned only if its status is "normal"; a matching entry in any
         * other state, no match, or a non-success status each log and return null.
         */
        private static HelperResult getProcessNameFromAgentHelper(String libPath) throws Exception {
        String pid = StarterUtil.getPid();
        String[] cmd = {libPath + "/agenthelper", "--get-hostpid", "--get-status", "--naming", pid};
        Process process = null;
        InputStream inputStream = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            inputStream = process.getInputStream();
            Scanner scanner = new Scanner(inputStream);
            StringBuilder result = new StringBuilder();
            // Reads stdout until the process closes it and joins the lines with no separator,
            // which still yields valid JSON.
            while (scanner.hasNextLine()) {
                result.append(scanner.nextLine());
            }

            Gson gson = new Gson();
            AgentHelperResult agentHelperResult = gson.fromJson(result.toString(), AgentHelperResult.class);
            logger.info("AgentHelperResult entity : " + agentHelperResult.toString());
            if ("success".equals(agentHelperResult.getStatus()) && agentHelperResult.getResult() != null && agentHelperResult.getResult().length() > 0) {
                String resultList = agentHelperResult.getResult();
                HelperResult[] helperResultList = gson.fromJson(resultList,HelperResult[].class);
                for(HelperResult helperResult : helperResultList){
                    // The comparison is between strings: "4321".equals(String.valueOf(4321))
                    // matches.
                    if(pid.equals(String.valueOf(helperResult.getPid()))){
                        if("normal".equals(helperResult.getStatus())){
                            return helperResult;
                        }else{
                            logger.info("Calvevo Agent Agent helper status is not normal,cause that can not started , AgentHelper response is  " + result.toString());
                            return null;
                        }
                    }
                }
                logger.info("Calvevo Agent Agent helper result not contains processId : "+pid +" ,cause that can not started , AgentHelper response is  " + result.toString());
                return null;
            }else{
                logger.info("Calvevo Agent Agent helper result not success "+",cause that can not started , AgentHelper response is  " + result.toString());
                return null;
            }


        } catch (Exception e) {
            // Launch, read and JSON errors are all rewrapped, and only the original message is
            // kept in the new exception.
            throw new Exception("Calvevo Agent found error when executed agentHelper. caused by exception : " + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.info("Calvevo Agent found IOException after executed agentHelper closing inputStream. caused by exception : " + e.getMessage());
                }
            }
            // Destroying the process in finally ensures the helper does not outlive this call on
            // any path.
            if (process != null) {
                process.destroy();
            }
        }
    }

        /**
         * Uses the directory part of agent_log_file_name up to the last platform separator:
         * "/var/log/x/agent.log" gives "/var/log/x". "agent.log" (no separator) and "/agent.log"
         * (separator at index 0) fall back to the default, and on Windows a path written with '/'
         * also falls back.
         */
        private static String getLogDirFromProperties(StarterProperties properties,String defaultPath){
        String agentLogFileName = properties.getProperty("agent_log_file_name");
        if(agentLogFileName != null && agentLogFileName.length() > 0){
            int lastIndexOf = agentLogFileName.lastIndexOf(File.separator);
            if(lastIndexOf > 0){
                return agentLogFileName.substring(0, lastIndexOf);
            }
        }

        return defaultPath;
    }

        private static String getCalvevoPropertyPath(File agentPath) {
        // An empty calvevo.config.file property counts as unset.
        final String configFilePath = System.getProperty("calvevo.config.file");
        // The property value is returned as given, while the default is made absolute.
        if(configFilePath != null && configFilePath.length() > 0){
            return configFilePath;
        }else
            return new File(agentPath,"calvevo.properties").getAbsolutePath();

    }

}
