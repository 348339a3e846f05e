/*
 * Checks LogManager against the Robolectric application context, using a fresh instance for each
 * test. The tests cover timestamped appends and reading them back, overwriting, trimming to the
 * newest 4000 entries once the log passes its limit, descriptors not piling up over repeated
 * writes, and copyFile replacing an existing target.
 */
package com.sybeto.youbluefree.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

    private Context context;
    private LogManager log;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        log = new LogManager(context);
    }

    @Test
    public void linesAreTimestampedAppendedAndReadBack() {
        log.writeToLog("first", true);
        log.writeToLog("second", true);

        String[] lines = log.getLogText().split("\n");
        assertEquals(2, lines.length);
        // Each line is a date with two two-digit fields and a four-digit year, then the time, then
        // " : " and the message.
        assertTrue(lines[0].matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d : first"));
        assertTrue(lines[1].endsWith(" : second"));

        // With false the write replaces the contents, so an empty message leaves an empty log.
        log.writeToLog("", false);
        assertEquals("", log.getLogText());
    }

    @Test
    public void pastItsLimitTheLogKeepsItsNewest4000Entries() {
        StringBuilder lines = new StringBuilder("line 0");
        for (int i = 1; i < 5000; i++) {
            // Entries are joined with \r\n, yet getLogCount counts 5000 lines and getLogText later
            // returns them split on \n.
            lines.append("\r\nline ").append(i);
        }
        log.writeToLog(lines.toString(), true);
        assertEquals(5000, log.getLogLineCount());

        log.writeToLog("newest", true);
        String text = log.getLogText();
        // 5001 lines: 5001 - 5000 + 1000 are cut, and the 4000 newest entries stay.
        assertEquals(4000, text.lines().filter(line -> !line.isEmpty()).count());
        assertTrue(text.matches("(?s)[^\n]* : line 1001\nline 1002\n.*line 4999\n.* : newest\n+"));
    }

    @Test
    public void writesLeaveNoFileOpen() {
        log.writeToLog("first", true);
        // Counts this process's open file descriptors through /proc/self/fd, which exists only on
        // Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            log.writeToLog("entry", true);
        }
        // Fifty more writes must not add ten or more descriptors.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void copyFileReplacesTheCopyWithTheLog() throws Exception {
        log.writeToLog("entry", true);
        File copy = new File(context.getCacheDir(), "copy.txt");
        // The target is filled with longer text first, so a copy that failed to truncate would
        // leave a tail behind.
        Files.write(copy.toPath(), "an older and longer copy".getBytes());

        log.copyFile(log.getLogFile(), copy);
        // Carriage returns are dropped so the file bytes can be compared with getLogText's
        // \n-separated text.
        assertEquals(log.getLogText(), new String(Files.readAllBytes(copy.toPath())).replace("\r", ""));
    }
}
