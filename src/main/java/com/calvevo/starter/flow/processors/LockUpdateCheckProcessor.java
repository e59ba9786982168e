/*
 * Serializes agent updates between processes with an exclusive OS file lock on calvevo.update.lock
 * inside the update directory. A missing update directory routes to "no-update" without locking.
 * On success the open file and its FileLock stay in the context under the two keys below until
 * UnLockUpdateCheckProcessor takes them out. Until then, other processes that reach this step wait
 * in channel.lock().
 */
package com.calvevo.starter.flow.processors;

import com.calvevo.starter.Constants;
import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.logger.ILogger;
import com.calvevo.starter.logger.LoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Takes an exclusive lock on calvevo.update.lock in the update directory. On success the open file
 * and the lock stay in the context, and UnLockUpdateCheckProcessor releases them.
 */
public class LockUpdateCheckProcessor implements IProcessor {

	private ILogger logger = LoggerFactory.getLogger("LockUpdateCheckProcessor");

	/** 此环节没有数据更新，直接启动原来的Agent */
	public static final String FLOW_NO_UPDATE = "no-update";

	/**
	 * Context key for the open RandomAccessFile; it must stay open while the lock is held, because
	 * closing it closes the channel and drops the lock.
	 */
	public static final String CONTEXT_LOCK_FILE = "context_lock_file";

	public static final String CONTEXT_LOCK = "context_lock";

	@Override
	public String process(ProcessContext context) throws ProcessException {
		File updateDir = (File) context.get(Constants.CONTEXT_AGENT_UPDATE_DIRECTORY);
		if (!updateDir.exists()) {
			logger.info("This directory({}) does not exist, start agent directly", updateDir.getAbsolutePath());
			return FLOW_NO_UPDATE;
		}

		File updateLock = new File(updateDir, "calvevo.update.lock");
		RandomAccessFile agentUpdateFileAccessor = null;
		FileChannel channel = null;
		FileLock lock = null;
		try {
			agentUpdateFileAccessor = new RandomAccessFile(updateLock, "rw");
			channel = agentUpdateFileAccessor.getChannel();
			logger.info("Lock update directory {}", updateDir.getAbsolutePath());
			// Blocks until no other process holds a lock on the file; a failure here leaves lock
			// null, so the cleanup below only closes the file.
			lock = channel.lock();
			context.put(CONTEXT_LOCK_FILE, agentUpdateFileAccessor);
			context.put(CONTEXT_LOCK, lock);
			return NEXT;
		} catch (Exception e) {
			logger.warn("Unable to get lock for " + updateDir.getAbsolutePath(), e);
			if (lock != null) {
				try {
					lock.release();
				} catch (Exception ex) {
				}
			}
			// Closing the RandomAccessFile also closes the channel it created, so no separate
			// channel close is needed.
			if (agentUpdateFileAccessor != null) {
				try {
					agentUpdateFileAccessor.close();
				} catch (Exception ex) {
				}
			}
			return FAILED;
		}
	}

}
