package com.calvevo.starter.flow.processors;

import com.calvevo.starter.StarterProperties;
import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.logger.ILogger;
import com.calvevo.starter.logger.LoggerFactory;
import com.calvevo.starter.util.StarterUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/**
 * Prunes the data and log directories by dead pid, age, total size and file count. Always returns
 * NEXT.
 */
public class ClearFileProcessor implements IProcessor {

	ILogger logger = LoggerFactory.getLogger("ClearFileProcessor");
	/**
	 * One hour in milliseconds. A lock touched within this window means another process has
	 * cleaned recently.
	 */
	private static final long CLEAR_THRESHOLD = 3600000;
	/**
	 * Sizes are configured in units of 1,000,000 bytes, so the data default of 1000 means 10^9
	 * bytes.
	 */
	private static final long UNIT_M = 1000 * 1000;

	@Override
	public String process(ProcessContext context) throws ProcessException {
		StarterProperties properties = (StarterProperties)context.get("properties");
		String dataDir = (String)context.get("agentDataDir");
		String logDir = (String)context.get("agentLogDir");

        Boolean isOneAgent = (Boolean)context.get("isOneAgent");
		
		// when in OneAgent mode, ignore the data and logs clearning procedures
		if( isOneAgent!=null && isOneAgent ){
		    return NEXT;
		}

		// A non-numeric setting throws NumberFormatException out of process. By default data
		// max_days is -1, which disables age pruning, and logs keep 5 days.
		int dataMaxSize =Integer.parseInt(properties.getProperty("agent_data_auto_clear.max_size", "1000"));
		int dataMaxFileCount = Integer.parseInt(properties.getProperty("agent_data_auto_clear.max_file_count", "50"));
		int dataMaxDays = Integer.parseInt(properties.getProperty("agent_data_auto_clear.max_days", "-1"));

		int logMaxSize = Integer.parseInt(properties.getProperty("agent_log_auto_clear.max_size", "5000"));
		int logMaxFileCount = Integer.parseInt(properties.getProperty("agent_log_auto_clear.max_file_count", "80"));
		int logMaxDays = Integer.parseInt(properties.getProperty("agent_log_auto_clear.max_days", "5"));

		clearDataDir(new File(dataDir), dataMaxSize * UNIT_M, dataMaxFileCount, dataMaxDays);
		clearDataDir(new File(logDir), logMaxSize * UNIT_M, logMaxFileCount, logMaxDays);

		return NEXT;
	}

	private void clearDataDir(File dataDir, long maxSize, int maxFileCount, int maxDay)
	{
		if( !canClearDataDir(dataDir)){
			return;
		}

		// Relies on /proc/<pid>/exe. Names without ".docker." must end in ".<pid>", so x.log.1234
		// checks /proc/1234. Names that don't parse are skipped silently.
		if( StarterUtil.isLinuxOs()){
			//remove files whose pid suffix belongs to no running process
			File[] files = dataDir.listFiles();

			for(File file : files){
				try{
					String fileName = file.getName();

					if( !fileName.contains(".docker.") ){
						int index = fileName.lastIndexOf(".");

						int pid = Integer.parseInt(fileName.substring(index + 1));
						File testFile = new File("/proc/"+pid+"/exe");
						if( !testFile.exists() ){
							file.delete();
						}
					}
				}catch(Exception e){
				}
			}
		}

		if( maxDay > 0 ){//clear the files which outofdate
			File[] files = dataDir.listFiles();
			for(File file : files){
				if( (System.currentTimeMillis() - file.lastModified()) > TimeUnit.DAYS.toMillis(maxDay) ){
					try{ file.delete(); }catch(Exception e){}
				}
			}
		}

		// Deletes the oldest files first, at most 20 per run, and recomputes the total size after
		// each deletion.
		if( maxSize > 0 ){//clear the files when dir size large then maxSize
			File[] files = dataDir.listFiles();
			Arrays.sort(files, new Comparator<File>(){
				@Override
				public int compare(File o1, File o2) {
					return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
				}
			});
			int i = -1;
			while( ++i < 20 && getDirLength(dataDir) > maxSize ){
				try{
					files[i].delete();
				}catch(Exception e){}
			}
		}

		// Deletes the oldest files until the count reaches maxFileCount. For example, 85 files
		// with a limit of 80 loses the 5 oldest. The lock file counts too.
		if( maxFileCount > 0 ){//clear the files when count large then maxFileCount
			File[] files = dataDir.listFiles();
			Arrays.sort(files, new Comparator<File>(){
				@Override
				public int compare(File o1, File o2) {
					return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
				}
			});
			int i = -1;
			int count = files.length;
			while( count -- > maxFileCount ){
				try{
					files[++i].delete();
				}catch(Exception e){
				}
			}
		}
	}

	/**
	 * Sums only direct entries; the contents of subdirectories are not counted.
	 */
	private long getDirLength(File dataDir) {
		File[] files = dataDir.listFiles();
		long length = 0;
		for(File file : files){
			length += file.length();
		}
		return length;
	}

	/**
	 * True only when this process may clean: it created the lock, or the existing lock is
	 * writable, untouched for an hour, and the append test passes. An empty or unlistable
	 * directory is never cleaned.
	 */
	private boolean canClearDataDir(File dataDir) {
		File[] files = dataDir.listFiles();
		if( files == null || files.length == 0 ){
			return false;
		}

		//check the dir's lock
		//as we create lock file to folder/lock when start agent
		//other process run this check will get this lock file
		//and check the lock's lastModified time to confirm it is stale
		//use FileOutputStream do a test, if can do, then create new lockfile;
		File dirLockFile = new File(dataDir, "lock");
		// createNewFile is atomic, so only one process wins creation and cleans right away.
		if( !dirLockFile.exists() ){
			try {
				if( dirLockFile.createNewFile() ){
					//without owner other can access it
					dirLockFile.setWritable(true, false);
					dirLockFile.setReadable(true, false);
					dirLockFile.setExecutable(false, false);
					return true;//success lock this folder
				}
			} catch (IOException e) {
				logger.warn("Failed to create data lock", e);
				return false;//should not do clear
			}
		}

		FileOutputStream fout = null;
		try {
			if( !dirLockFile.canWrite() ){//lock file should be permission for write
				return false;
			}

			long lastModified = dirLockFile.lastModified();
			if( System.currentTimeMillis() - lastModified < CLEAR_THRESHOLD ){//when before 3600s access it
				return false;
			}

			// The file must grow by exactly the one byte written; any other length means another
			// writer touched it. Up to 5 tries are made, giving up if the lock becomes recent in
			// between.
			fout = new FileOutputStream(dirLockFile, true);
			int resetLockTry = 5;
			while( resetLockTry -- > 0 ){
				long len = dirLockFile.length();
				fout.write(new byte[]{0});
				fout.flush();
				long newLen = dirLockFile.length();
				if( (len + 1) == newLen ){
					try{ fout.close(); }catch(Exception e2){}
					//reset file
					fout = new FileOutputStream(dirLockFile, false);
					fout.write(new byte[]{0});
					fout.close();
					fout = null;
					return true;
				}
				lastModified = dirLockFile.lastModified();
				if( System.currentTimeMillis() - lastModified < CLEAR_THRESHOLD ){//when before 3600s access it
					return false;
				}
			}
		}catch(Exception e){
			logger.error("Failed to acquire lock " + dirLockFile, e);
			return false;
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e1) {
					// do nothing
				}
			}
		}
		// Reached when all 5 attempts saw a length change that didn't match.
		return false;
	}

}
