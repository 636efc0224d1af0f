/*
 * capture detaches a logger from its parents' handlers and collects its records in a list, so the
 * tests can count and read what was published. One test drives RepetitiveLogger with an interval
 * argument of 200, the other checks that ManagementLogger fills in the calling class and method.
 */
package com.ixravio.management.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixravio.management.util.Group;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Repeated messages logged once an interval with their count, and the caller filled in.
 */
public class LoggingTest {

    private static List<LogRecord> capture(Logger logger) {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        // Without this the records would also reach the parent handlers, such as the root logger's
        // console.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return records;
    }

    @Test
    public void logsRepeatsOnceAnInterval() throws Exception {
        Logger logger = Logger.getLogger("test.repetitive");
        List<LogRecord> records = capture(logger);
        RepetitiveLogger repetitive = new RepetitiveLogger(logger, 200);

        assertFalse(repetitive.isRepeat(new Group("disk")));
        repetitive.logRepetitive(new Group("disk"), Level.WARNING, "disk full");
        repetitive.logRepetitive(new Group("disk"), Level.WARNING, "disk full");
        repetitive.logRepetitive(new Group("disk"), Level.WARNING, "disk full", new IllegalStateException());
        repetitive.logRepetitive(new Group("net"), Level.WARNING, "net down");
        assertTrue(repetitive.isRepeat(new Group("disk")));
        // Only the first disk and the first net message are published; the second and third disk
        // calls are held back, even with fresh Group objects, since groups with equal names are
        // equal.
        assertEquals(2, records.size());

        // 250 ms passes the interval of 200 given to the logger.
        Thread.sleep(250);
        repetitive.logRepetitive(new Group("disk"), Level.WARNING, "disk full", new IllegalStateException());
        assertEquals(4, records.size());
        assertEquals("disk full", records.get(2).getMessage());
        // The count 3 covers the two held-back disk calls plus this one, and the cause names the
        // class of the exception passed.
        assertEquals("Number of occurrences (3) Cause (java.lang.IllegalStateException)", records.get(3).getMessage());
    }

    @Test
    public void fillsInTheCaller() {
        ManagementLogger logger = (ManagementLogger) ManagementLogger.getLogger("test.caller");
        List<LogRecord> records = capture(logger);
        logger.log(Level.INFO, "hello");
        // No source was given to log, yet the record names this test class and method as its
        // caller.
        assertEquals(LoggingTest.class.getName(), records.get(0).getSourceClassName());
        assertEquals("fillsInTheCaller", records.get(0).getSourceMethodName());
        assertEquals("hello", records.get(0).getMessage());
    }
}
