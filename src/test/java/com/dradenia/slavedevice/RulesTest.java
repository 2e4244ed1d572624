/*
 * Checks three rules apart from the screens' start and stop flow: TextFileUtils.tail keeps only
 * the last lines of a file, FileLogger.delete empties the log and tells its listeners in order,
 * and the activity's buildUrl follows the port and secure-link preferences.
 */
package com.dradenia.slavedevice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dradenia.slavedevice.app.WifiSlaveDeviceMainSwipeActivity;
import com.dradenia.utils.FileLogger;
import com.dradenia.utils.ILogEventListener;
import com.dradenia.utils.TextFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The rules that the phone's screens and server rest on.
 */
public class RulesTest extends PhoneTestBase {

    /**
     * Each call overwrites the same file in the shared storage folder, then tails it.
     */
    private static String tail(String content, int lines) throws IOException {
        final File file = new File(STORAGE, "tail.txt");
        FileUtils.writeStringToFile(file, content, UTF_8);
        return TextFileUtils.tail(file, lines);
    }

    @Test
    public void tailKeepsTheLastLines() throws IOException {
        assertEquals("a\nb\n", tail("a\nb\n", 5));
        assertEquals("c\nd\n", tail("a\nb\nc\nd\n", 2));
        assertEquals("d\n", tail("a\nb\nc\nd\n", 1));
        // Windows line endings are kept as they are.
        assertEquals("c\r\nd\r\n", tail("a\r\nb\r\nc\r\nd\r\n", 2));
        // A final line without a newline still counts as a line.
        assertEquals("c\nd", tail("a\nb\nc\nd", 2));
        assertEquals("", tail("", 100));
        // Multibyte UTF-8 characters survive the tail.
        assertEquals("é\nü\n", tail("a\né\nü\n", 2));
    }

    @Test
    public void logDeleteEmptiesLogAndTellsListeners() {
        final List<String> events = new ArrayList<String>();
        final ILogEventListener listener = new ILogEventListener() {
            @Override
            public void lineAdded(String line) {
                // Drops a fixed 9-character prefix, leaving "before" for an info line and "ERROR
                // after" for an error line.
                events.add(line.substring(9));
            }

            @Override
            public void logFileDeleted() {
                events.add("deleted");
            }
        };
        final FileLogger log = FileLogger.getInstance();
        log.registerListener(listener);
        try {
            log.info("before");
            log.delete();
            assertEquals("", log.getLastLines(10));
            log.error("after");
            // Events arrive in call order: the added line, then the deletion, then the line
            // written after it.
            assertEquals("[before, deleted, ERROR after]", events.toString());
            assertTrue(log.getLastLines(10).endsWith(" ERROR after\n"));
        } finally {
            // Unregistered in finally, because the logger is a shared singleton that outlives this
            // test.
            log.unregisterListener(listener);
        }
    }

    @Test
    public void linkFollowsSecureLinksAndPortSettings() {
        final WifiSlaveDeviceMainSwipeActivity activity = Robolectric.setupActivity(WifiSlaveDeviceMainSwipeActivity.class);
        // Sets the address directly, so no service start is needed.
        app().setFormatedIpAddress("127.0.0.1");
        assertEquals("http://127.0.0.1:1122/index.html?version=001", activity.buildUrl());

        app().getPref().edit().putString("pref_web_server_port", "8080").putBoolean("pref_send_secure_links", true).commit();
        final String secure = activity.buildUrl();
        assertTrue(secure, secure.matches("http://127\\.0\\.0\\.1:8080/id_[0-9a-f-]{36}/index\\.html\\?version=002"));
        // Each secure link carries a fresh id, so two calls in a row differ.
        assertNotEquals(secure, activity.buildUrl());
    }
}
