/*
 * Finds other processes that still use this agent by trying to delete each file in the update lock
 * directory; the names start with a PID and a dot. A file whose delete returns false or throws
 * counts as in use, and its PID goes into a list stored in the context. UpdateCheckProcessor skips
 * the upgrade when that list is non-empty. Every path, errors included, returns NEXT.
 */
package com.calvevo.starter.flow.processors;

import com.calvevo.starter.Constants;
import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.logger.ILogger;
import com.calvevo.starter.logger.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PidLockCheckProcessor implements IProcessor {

	private ILogger logger = LoggerFactory.getLogger("PidLockCheckProcessor");

	public static final String CONTEXT_RUNNING_PIDS = "context_running_pids";

	@Override
	public String process(ProcessContext context) throws ProcessException {
		try {
			File agentUpdateDir = (File) context.get(Constants.CONTEXT_AGENT_UPDATE_DIRECTORY);
			File agentUpdateLockDir = (File) context.get(Constants.CONTEXT_AGENT_UPDATE_LOCK_DIRECTORY);
			if (!agentUpdateDir.exists()) {
				logger.info("No directory for updates");
				return NEXT;
			}
			if (!agentUpdateLockDir.exists()) {
				logger.info("No directory for update lock");
				return NEXT;
			}
			List<String> pids = new ArrayList<String>();
			// Stored before the scan, so an empty list means the scan ran; when either directory
			// is missing, the key stays unset.
			context.put(CONTEXT_RUNNING_PIDS, pids);
			File[] pidLockFiles = agentUpdateLockDir.listFiles();
			if (pidLockFiles != null && pidLockFiles.length > 0) {
				for (File pidLockFile : pidLockFiles) {
					if (pidLockFile.isFile()) {
						String name = pidLockFile.getName();
						// Takes the text before the first dot, e.g. "1234.lock" -> "1234".
						String pid = name.split("\\.")[0];
						try {							
							if (!pidLockFile.delete()) {
								logger.info("The process {} also uses this agent", pid);
								pids.add(pid);
							}
						} catch (Exception e) {
							logger.warn("Error in deleting lock file " + pid + ".lock, ", e);
							pids.add(pid);
						}
					}
				}
			}
			if (pids.isEmpty()) {
				logger.info("No other process using this agent");
			}
		} catch (Exception e) {
			logger.warn("An error occurred while checking the PID lock", e);
		}
		return NEXT;
	}

}
