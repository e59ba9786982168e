/*
 * Installs the checked package into the agent directory in two passes over the zip. The first pass
 * only confirms that some entry ends with the core jar name; once it starts, the calvevo.update
 * info file is deleted whatever the result. Then non-XML files in extensions and the old core jar
 * are removed, and the second pass copies the core jar and extensions entries, skipping XML names
 * already present and paths that resolve outside extensions. Problems found before any file is
 * touched return "failed-next"; failures after deletion return FAILED.
 */
package com.calvevo.starter.flow.processors;

import com.calvevo.starter.Constants;
import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.logger.ILogger;
import com.calvevo.starter.logger.LoggerFactory;
import com.calvevo.starter.util.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateProcessor implements IProcessor {

	private ILogger logger = LoggerFactory.getLogger("UpdateProcessor");

	/**
	 * Route for failures found while the installed files are still untouched.
	 */
	public static final String FAILED_NEXT = "failed-next";

	@Override
	public String process(ProcessContext context) throws ProcessException {
		File agentDir = (File) context.get(Constants.CONTEXT_AGENT_DIRECTORY);
		if (agentDir == null) {
			logger.warn("No agent directory");
			return FAILED_NEXT;
		}
		File updateZipFile = (File) context.get(UpdateCheckProcessor.CONTEXT_UPDATE_FILE);
		if (updateZipFile == null) {
			logger.warn("No upgrade package");
			return FAILED_NEXT;
		}
		File agentUpdateDir = (File) context.get(Constants.CONTEXT_AGENT_UPDATE_DIRECTORY);
		if (agentUpdateDir == null || !agentUpdateDir.exists()) {
			logger.info("No directory for updates");
			return FAILED_NEXT;
		}

		boolean containsCore = false;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(updateZipFile);
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String zipEntryName = entry.getName();
				if (zipEntryName.endsWith(Constants.AGENT_CORE_JAR)) {
					containsCore = true;
					break;
				}
			}
		} catch (Exception e) {
			logger.error("Read CalveVo agent core failed", e);
			context.put(StartAgentProcessor.CONTEXT_UPDATE_RESULT,
					UpdateResult.failed(UpdateResult.TYPE_FAILED_READ_COREFILE, "Error reading core file process"));
			return FAILED_NEXT;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
				}
			}
			// In finally, so the info file is removed on either first-pass result, and
			// UpdateCheckProcessor then finds no calvevo.update on the next start.
			removeUpdateInfoFile(context);
		}
		if (!containsCore) {
			// 没有核心文件
			logger.error("No core file in {}", updateZipFile.getAbsolutePath());
			context.put(StartAgentProcessor.CONTEXT_UPDATE_RESULT,
					UpdateResult.failed(UpdateResult.TYPE_FAILED_READ_COREFILE, "No core files"));
			return FAILED_NEXT;
		}

		// 开始做更新的工作
		File extensionsDir = new File(agentDir, "extensions");
		File agentFile = new File(agentDir, Constants.AGENT_CORE_JAR);
		List<String> xmlExts = null;
		try {
			// Returns the XML names kept in extensions; the copy loop skips these names, so
			// existing XML files are not overwritten.
			xmlExts = clearExtensionDir(extensionsDir);
			if (!xmlExts.isEmpty()) {
				logger.info("These files in the extensions directory will be retained, {}", xmlExts);
			}
			if (agentFile.exists()) {
				agentFile.delete();
			}
		} catch (Exception e) {
			logger.error("Error in deleting old version files", e);
			// FAILED rather than failed-next, because some old files may already be gone here.
			return FAILED;
		}
		zipFile = null;
		try {
			zipFile = new ZipFile(updateZipFile);
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String zipEntryName = entry.getName();
				InputStream in = null;
				File destFile = null;
				// Every entry whose name ends with the core jar name is written to the same file,
				// so with several such entries the last one wins.
				if (zipEntryName.endsWith(Constants.AGENT_CORE_JAR)) {
					in = zipFile.getInputStream(entry);
					destFile = agentFile;
				} else if (zipEntryName.contains("/extensions/")) {
					// 12 is the length of "/extensions/": "agent/extensions/foo.jar" gives
					// "foo.jar", "a/extensions/lib/x.jar" gives "lib/x.jar", and an entry ending
					// in "/extensions/" gives "" and is skipped.
					String pluginFileName = zipEntryName.substring(zipEntryName.indexOf("/extensions/") + 12);
					if (pluginFileName.length() > 0) {
						if (xmlExts.contains(pluginFileName)) {
							logger.info("This file({}) will not be upgraded", pluginFileName);
							continue;
						}
						File pluginFile = new File(extensionsDir, pluginFileName);
						// Rejects names such as "../../x.jar" whose canonical path lands outside
						// extensionsDir.
						if (!isInsideDirectory(extensionsDir, pluginFile)) {
							logger.warn("This file({}) is outside the extensions directory and will be ignored", pluginFileName);
							continue;
						}
						in = zipFile.getInputStream(entry);
						destFile = pluginFile;
					}
				}
				if (in != null && destFile != null) {
					try {
						Files.fileCopy(in, destFile);
					} finally {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
			// 复制时失败，可能导致代码混乱
			logger.error("Update CalveVo agent failed", e);
			// At this point the install may be partly written: old files are deleted and only some
			// entries copied.
			return FAILED;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
					// 关闭失败不用管
				}
			}
		}
		logger.info("Update CalveVo agent version to {}", context.get(UpdateCheckProcessor.CONTEXT_UPDATE_VERSION));
		return NEXT;
	}

	/**
	 * 清空Extensions目录下除xml以外的所有文件
	 * 
	 * @param extensionsDir
	 * @return 返回所有XML文件
	 * @throws IOException
	 */
	private List<String> clearExtensionDir(File extensionsDir) throws IOException {
		List<String> xmlFiles = new ArrayList<String>();
		// A missing directory is created, and the returned list is empty.
		if (!extensionsDir.exists()) {
			extensionsDir.mkdirs();
			return xmlFiles;
		}
		// A plain file named extensions is replaced by a directory; if it cannot be deleted, the
		// IOException makes process return FAILED.
		if (!extensionsDir.isDirectory()) {
			if (!extensionsDir.delete()) {
				throw new IOException("The \"extensions\" are not directories and cannot be deleted");
			}
			extensionsDir.mkdirs();
			return xmlFiles;
		}
		File[] files = extensionsDir.listFiles();
		for (File file : files) {
			String fn = file.getName();
			// XML names are recorded whatever the entry type; other regular files are deleted,
			// while subdirectories and their contents stay.
			if (fn.endsWith(".xml")) {
				xmlFiles.add(fn);
			} else if (file.isFile()) {
				file.delete();
			}
		}
		return xmlFiles;
	}

	private boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator avoids prefix false matches: base "/a/ext" must not accept "/a/extra/x",
		// which starts with "/a/ext" but not with "/a/ext/".
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * Any error is logged and never stops the update.
	 */
	private void removeUpdateInfoFile(ProcessContext context) {
		try {
			File updateFile = (File) context.get(UpdateCheckProcessor.CONTEXT_UPDATE_INFO_FILE);
			if (updateFile != null && updateFile.exists()) {
				updateFile.delete();
			}
		} catch (Exception e) {
			logger.warn("Error in deleting update info files ", e);
		}
	}

}
