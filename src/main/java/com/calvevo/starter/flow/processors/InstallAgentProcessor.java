/*
 * Final flow step that loads com.calvevo.bootstrap.BootstrapAgentByStarter from the agent core jar
 * beside the starter's own code location. It loads the class through an AgentClassLoader created
 * once per processor instance. It then calls the class's static install(String[]) by reflection,
 * passing the main args from the context. It returns FINISHED whether or not installation succeeds
 * and logs any error.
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

import java.lang.reflect.Method;
import java.net.URL;

public class InstallAgentProcessor implements IProcessor {

    private ILogger logger = LoggerFactory.getLogger("InstallAgentProcessor");

    private volatile ClassLoader calvevoClassLoader;

    @Override
    public String process(ProcessContext context) throws ProcessException {
        String[] args = (String[]) context.get(Constants.CONTEXT_AGENT_MAIN_ARGS);
        try {
            Class<?> agentClass = getBootstrapAgentClass();
            Method installMethod = agentClass.getDeclaredMethod("install", String[].class);
            // The args array is wrapped in Object[] so the String[] is passed as the single
            // parameter instead of being spread as varargs.
            installMethod.invoke(null, new Object[] { args });
        } catch (Throwable e) {
            logger.error("Error start up CalveVo agent", e);
        }
        return FINISHED;
    }

    private Class<?> getBootstrapAgentClass() throws Throwable {
        ClassLoader agentLoader = loadOrDefineClassLoader();
        return agentLoader.loadClass("com.calvevo.bootstrap.BootstrapAgentByStarter");
    }

    private ClassLoader loadOrDefineClassLoader() throws Throwable {
        // Later calls reuse the cached loader, so the agent classes are defined only once per
        // processor.
        if (null != calvevoClassLoader) {
            return calvevoClassLoader;
        }
        // The core jar is resolved relative to the starter's location: file:/a/b/starter.jar
        // resolves to file:/a/b/<core jar>.
        URL agent_path_url = AgentStarter.class.getProtectionDomain().getCodeSource().getLocation();
        URL url = new URL(agent_path_url, Constants.AGENT_CORE_JAR);
        calvevoClassLoader = new AgentClassLoader(url);
        return calvevoClassLoader;
    }

}
