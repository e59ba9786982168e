/*
 * Checks the package chosen by UpdateCheckProcessor by streaming it through an MD5 digest and
 * comparing the lowercase hex string with the expected value from the context, ignoring case. A
 * match continues the flow. A mismatch or any exception stores a failed UpdateResult under
 * StartAgentProcessor's result key, so the agent start can report it, and returns FAILED.
 */
package com.calvevo.starter.flow.processors;

import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.logger.ILogger;
import com.calvevo.starter.logger.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * Compares the MD5 of the update package with the md5 line from calvevo.update. Result code 3
 * means a mismatch and 4 means an error while hashing.
 */
public class MD5CheckProcessor implements IProcessor {

	private ILogger logger = LoggerFactory.getLogger("MD5CheckProcessor");

	@Override
	public String process(ProcessContext context) throws ProcessException {
		File updateFile = (File) context.get(UpdateCheckProcessor.CONTEXT_UPDATE_FILE);
		String md5 = (String) context.get(UpdateCheckProcessor.CONTEXT_UPDATE_MD5);
		FileInputStream fis = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(updateFile);
			byte[] buff = new byte[10240];
			// Reads 10 KB chunks until read returns -1 at end of file, digesting only the nRead
			// bytes actually filled.
			int nRead = fis.read(buff);
			while (nRead > 0) {
				messageDigest.update(buff, 0, nRead);
				nRead = fis.read(buff);
			}
			byte[] md5Bytes = messageDigest.digest();
			StringBuffer sb = new StringBuffer();
			String hex = null;
			for (int i = 0; i < md5Bytes.length; i++) {
				// Masking maps the signed byte to 0..255, so byte -1 gives "ff" rather than
				// "ffffffff"; a one-digit result such as 0x0a -> "a" is padded to "0a", keeping
				// the string at 32 characters.
				hex = Integer.toHexString(0xFF & md5Bytes[i]);
				sb.append((hex.length() == 2) ? hex : ("0" + hex));
			}
			String updateFileMD5 = sb.toString();
			if (updateFileMD5.equalsIgnoreCase(md5)) {
				return NEXT;
			} else {
				context.put(StartAgentProcessor.CONTEXT_UPDATE_RESULT,
						UpdateResult.failed(UpdateResult.TYPE_FAILED_MD5_INCONSISTENT, "Inconsistent MD5, md5: " + md5 + ", except: " + updateFileMD5));
				logger.info("MD5 check failed, CalveVo agent MD5: {}, calculated MD5: {}", md5, updateFileMD5);
				return FAILED;
			}
		} catch (Exception e) {
			context.put(StartAgentProcessor.CONTEXT_UPDATE_RESULT, UpdateResult.failed(UpdateResult.TYPE_FAILED_MD5_FAILED,
					"Errors occurred in the MD5 verification process, " + e.getMessage()));
			logger.error("MD5 check failed for CalveVo agent", e);
			return FAILED;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
	}

}
