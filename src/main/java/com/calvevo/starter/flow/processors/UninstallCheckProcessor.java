package com.calvevo.starter.flow.processors;

import com.calvevo.starter.Constants;
import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.logger.ILogger;
import com.calvevo.starter.logger.LoggerFactory;

import java.io.File;

/**
 * A "calvevo.uninstalled" marker in the agent directory routes the flow to "uninstalled". Without
 * the marker the flow continues.
 */
public class UninstallCheckProcessor implements IProcessor {

	private ILogger logger = LoggerFactory.getLogger("UninstallCheckProcessor");

	@Override
	public String process(ProcessContext context) {
		File agentDir = (File) context.get(Constants.CONTEXT_AGENT_DIRECTORY);
		File agentUninstall = new File(agentDir, "calvevo.uninstalled");
		if (!agentUninstall.exists()) {
			return NEXT;
		}
		logger.info("The CalveVo agent has been uninstalled.");
		return "uninstalled";
	}

}
