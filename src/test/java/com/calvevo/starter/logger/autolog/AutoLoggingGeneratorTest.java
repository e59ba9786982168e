/*
 * Exercises how AutoLoggingGenerator picks a numbered log directory under a base. The first free
 * directory is claimed with a pid-stamped lock file that a daemon thread keeps refreshing. A fresh
 * lock makes later callers move to the next number, and a lock older than ten seconds is taken
 * over. When every allowed directory is held, the call fails.
 */
package com.calvevo.starter.logger.autolog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.util.StarterUtil;

public class AutoLoggingGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void numberedDirectoriesAreLockedTakenOverAndLimited() throws Exception {
        File base = tmp.getRoot();
        File first = new File(base, "1");
        // The threads are recorded beforehand so that any thread started by the call can be told
        // apart and checked for being a daemon.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        assertEquals(first, AutoLoggingGenerator.getAutoLoggingFileDirFile(base, 3));
        // the thread that refreshes the lock does not keep the JVM alive
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread)) {
                assertTrue(thread.getName(), thread.isDaemon());
            }
        }
        File lock = new File(first, "log_lock.0");
        Scanner scanner = new Scanner(lock);
        String content = scanner.nextLine();
        scanner.close();
        assertTrue(content, content.startsWith(StarterUtil.getPid() + ":"));

        // a fresh lock sends the next caller on
        assertEquals(new File(base, "2"), AutoLoggingGenerator.getAutoLoggingFileDirFile(base, 3));

        // a lock older than 10 s is taken over
        FileWriter writer = new FileWriter(lock);
        // Pid 1 and a time 11 s in the past make the lock stale, just beyond the 10 s limit.
        writer.write("1:" + (System.currentTimeMillis() - 11000));
        writer.close();
        assertEquals(first, AutoLoggingGenerator.getAutoLoggingFileDirFile(base, 3));
        // A takeover writes the next lock name and removes the stale one, so the number after
        // "log_lock." increases with each claim.
        assertTrue(new File(first, "log_lock.1").isFile());
        assertFalse(lock.exists());

        try {
            // Directories 1 and 2 both hold fresh locks at this point, so a size of 2 leaves none
            // free and a ProcessException is thrown.
            AutoLoggingGenerator.getAutoLoggingFileDirFile(base, 2);
            fail();
        } catch (ProcessException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("agent_log_auto_dir.size"));
        }
    }
}
