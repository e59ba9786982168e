/*
 * Undoes LockUpdateCheckProcessor: it takes the FileLock and its RandomAccessFile out of the
 * context, releases the lock, then closes the file. Because the entries are removed, a repeated
 * run finds nulls and does nothing. Failures are swallowed, and the flow always continues.
 */
package com.calvevo.starter.flow.processors;

import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.logger.ILogger;
import com.calvevo.starter.logger.LoggerFactory;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public class UnLockUpdateCheckProcessor implements IProcessor {

	private ILogger logger = LoggerFactory.getLogger("UnLockUpdateCheckProcessor");

	@Override
	public String process(ProcessContext context) throws ProcessException {
		RandomAccessFile agentUpdateFileAccessor = (RandomAccessFile) context
				.remove(LockUpdateCheckProcessor.CONTEXT_LOCK_FILE);
		FileLock lock = (FileLock) context.remove(LockUpdateCheckProcessor.CONTEXT_LOCK);
		if (lock != null) {
			try {
				logger.info("UnLock update directory");
				// Released before the close; closing the file alone would also drop the lock along
				// with its channel.
				lock.release();
			} catch (Exception ex) {
				// 释放失败不管
				logger.warn("Failed to unlock update directory", ex);
			}
		}
		if (agentUpdateFileAccessor != null) {
			try {
				agentUpdateFileAccessor.close();
			} catch (Exception ex) {
				// 关闭失败不管
			}
		}
		return NEXT;
	}

}
