/*
 * Exercises the utils helpers directly: list intersection and difference, HTTP fetching through
 * Connection against a local HttpServer, and FileUtils saving, reading, copying and logging under
 * the application's files directory. The error cases check that a failed copy surfaces as an
 * IOException and that the source stream is closed anyway.
 */
package com.prisara.paychextlo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.prisara.paychextlo.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void intersectionAndDifferenceKeepTheFirstListsOrderAndDuplicates() {
        // The value 1 appears twice in the first list, and both copies survive the intersection in
        // their original positions; 3 is the only element missing from the second list.
        List<Integer> first = Arrays.asList(3, 1, 2, 1);
        assertEquals(Arrays.asList(1, 2, 1), ArrayUtils.intersection(first, Arrays.asList(1, 2)));
        assertEquals(Arrays.asList(3), ArrayUtils.difference(first, Arrays.asList(1, 2)));
    }

    @Test
    public void connectionFetchesTextAndHandsStreamToListener() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/text", exchange -> {
            // The body uses CRLF and ends without a newline. The expected "one\ntwo\n" means
            // getConnect returns each line followed by \n, the last line included.
            byte[] body = "one\r\ntwo".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            assertEquals("one\ntwo\n", Connection.getConnect(base + "/text"));
            // An unregistered path gets the server's 404, for which getConnect is expected to
            // return null.
            assertNull(Connection.getConnect(base + "/missing"));

            final String[] received = new String[1];
            // The result cannot be read right after execute, so the test polls with Host.await,
            // which idles the main looper between checks for up to 10 s.
            new Connection(stream -> received[0] = Connection.convertStreamToString(stream), base + "/text").execute();
            assertTrue(Host.await(() -> received[0] != null));
            assertEquals("one\ntwo\n", received[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileUtilsSaveReadCopyAndLog() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        byte[] content = "content".getBytes(StandardCharsets.UTF_8);
        FileUtils.saveFile(new File(dir, "a.bin").getPath(), content);
        assertArrayEquals(content, FileUtils.readFile(new File(dir, "a.bin").getPath()));

        FileUtils.saveFile(new File(dir, "b.bin"), new BufferedInputStream(new ByteArrayInputStream(new byte[3000])));
        assertEquals(3000, FileUtils.readFile(new File(dir, "b.bin")).length);

        // The parent directories new/dir do not exist yet, so the copy is expected to create them.
        String copy = new File(dir, "new/dir/c.txt").getPath();
        FileUtils.copyFileFromAssets(RuntimeEnvironment.getApplication().getAssets().open("www/index.html"), copy);
        assertTrue(new String(FileUtils.readFile(copy), StandardCharsets.UTF_8).contains("<html>"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.CopyStream(new ByteArrayInputStream(new byte[2500]), out);
        assertEquals(2500, out.size());

        new File(FileUtils.logPath, FileUtils.logFileName).delete();
        FileUtils.logToFile("line 1");
        FileUtils.logToFile("line 2");
        // After the file is cleared, each logToFile call appends one line ending in \n, in call
        // order.
        assertEquals("line 1\nline 2\n", FileUtils.logToString());
    }

    @Test
    public void fileUtilsReportCopyErrorsAndCloseTheInput() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Yields 2000 bytes, after which every further read throws, so saveFile must pass the
        // IOException on instead of writing a short file silently.
        InputStream failing = new SequenceInputStream(new ByteArrayInputStream(new byte[2000]), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        });
        assertThrows(IOException.class, () -> FileUtils.saveFile(new File(dir, "d.bin"), new BufferedInputStream(failing)));

        boolean[] closed = new boolean[1];
        InputStream in = new ByteArrayInputStream(new byte[10]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The destination is the files directory itself, so opening it for writing fails; the
        // input must still be closed.
        assertThrows(IOException.class, () -> FileUtils.copyFileFromAssets(in, dir.getPath()));
        assertTrue(closed[0]);
    }
}
