/*
 * Opens, writes and closes a fresh FileAppender four times on the same path to show that each open
 * shifts the existing logs to numbered names.
 */
package com.calvevo.starter.logger.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileAppenderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads only the first line, since each run writes a single line to a new file.
     */
    private static String firstLine(File file) throws Exception {
        Scanner scanner = new Scanner(file, "UTF-8");
        try {
            return scanner.nextLine();
        } finally {
            scanner.close();
        }
    }

    @Test
    public void rotationKeepsAtMostMaxScrollOldLogs() throws Exception {
        File log = new File(tmp.getRoot(), "starter.log");
        for (int run = 1; run <= 4; run++) {
            // A limit of 2 keeps starter.log.1 and starter.log.2. At each open the current log
            // moves to .1 and .1 moves to .2, so "run 1" falls off on the fourth open.
            FileAppender appender = new FileAppender(log, 2);
            appender.open();
            appender.append("run " + run);
            appender.close();
        }
        assertEquals("run 4", firstLine(log));
        assertEquals("run 3", firstLine(new File(tmp.getRoot(), "starter.log.1")));
        assertEquals("run 2", firstLine(new File(tmp.getRoot(), "starter.log.2")));
        assertFalse(new File(tmp.getRoot(), "starter.log.3").exists());
    }
}
