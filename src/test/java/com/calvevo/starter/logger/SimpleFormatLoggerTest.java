/*
 * Captures standard output while one logger writes at three levels, then checks how each "{}"
 * placeholder is filled from the arguments, left to right.
 */
package com.calvevo.starter.logger;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The build runs these tests with -Dcalvevo.log.stdout=true, so the lines reach standard output.
 */
public class SimpleFormatLoggerTest {

    @Test
    public void placeholdersAreFilledInOrder() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The stream flushes automatically, so the captured bytes are complete before the system
        // stream is restored.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            ILogger logger = LoggerFactory.getLogger("Filling");
            // One argument for two placeholders fills the first and leaves the second "{}" as
            // written.
            logger.info("a {} b {}", 1);
            // The surplus argument 3 is dropped, since only one placeholder exists.
            logger.warn("c {} d", 2, 3);
            // A null argument prints as "null", and adjacent placeholders take consecutive
            // arguments.
            logger.error("e {}{} f", null, "x");
        } finally {
            System.setOut(stdout);
        }
        String output = captured.toString("UTF-8");
        assertTrue(output, output.contains("[INFO] [Filling] a 1 b {}"));
        assertTrue(output, output.contains("[WARN] [Filling] c 2 d"));
        assertTrue(output, output.contains("[ERROR] [Filling] e nullx f"));
    }
}
