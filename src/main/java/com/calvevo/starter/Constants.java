/*
 * Holds the key strings under which the starter stores values in the ProcessContext, the core jar
 * name, and a debug flag read once from the calvevo.debug system property when the class
 * initializes.
 */
package com.calvevo.starter;

/**
 *
 * 定义Agent 使用常量
 */
public class Constants {
    public static final String AGENT_CORE_JAR = "calvevo-agent-core.jar";

    //在docker环境下的容器ID
    public static final String CONTEXT_DOCKER_CONTAINER_ID = "Docker-Container-Id";

    //当前应用进程PID
    public static final String CONTEXT_APPLICATION_PID = "Agent-Application-Pid";

    /**
     * Matches the manifest attribute name in AgentJarHelper, but here it serves as a context key.
     */
    public static final String CONTEXT_AGENT_VERSION = "Agent-Version";

    public static final String CONTEXT_AGENT_DIRECTORY = "Agent-Directory";

    public static final String CONTEXT_AGENT_UPDATE_DIRECTORY = "Agent-Update-Directory";

    public static final String CONTEXT_AGENT_UPDATE_LOCK_DIRECTORY = "Agent-Update-Lock-Directory";

    /**
     * AgentStarter stores the agent argument string under this key and the Instrumentation under
     * the next one.
     */
    public static final String CONTEXT_AGENT_START_ARGS = "agent_start_args";

    //通过starter main方法传入的参数
    public static final String CONTEXT_AGENT_MAIN_ARGS = "agent_main_args";

    public static final String CONTEXT_AGENT_INSTRUMENTATION = "agent_instrumentation";

    /**
     * 是否开启调试模式(calvevo.debug)
     */
    public static boolean DEBUG_ENABLED = false;

    static {
        final String ds = System.getProperty("calvevo.debug");
        // The check ignores case, so "TRUE" enables debug mode; a missing property or any other
        // value leaves it false. The field is not final, so it can be changed after
        // initialization.
        if (ds != null && ds.equalsIgnoreCase("true")) {
            DEBUG_ENABLED = true;
        } else {
            DEBUG_ENABLED = false;
        }
    }
}
