/*
 * Runs stubs/BookServer.java as a child JVM on a loopback port and routes the app's plain http
 * traffic to it through the http.proxyHost and http.proxyPort system properties. The constructor
 * starts the process, polls its /log endpoint until it answers, and only then sets the proxy; stop
 * clears the properties and kills the process. Tests use log and await to check which requests
 * arrived, and until to pump the Robolectric main looper while the app works.
 */
package com.prirovia.bookcommon;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server's stand-in stubs/BookServer.java, started with its README command on a free
 * loopback port, with Java's proxy setting pointed at it: the app keeps its
 * http://www.books.example URLs and nothing leaves the machine.
 */
final class StubServer {
    /**
     * Taken from a socket that is closed again at once, then passed to the server as its first
     * argument.
     */
    final int port = freePort();
    final Process process;

    StubServer(String... salt) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/BookServer.java", String.valueOf(port)));
        // Any salt strings follow the port; an empty salt array adds nothing.
        command.addAll(Arrays.asList(salt));
        // Stdout is discarded, so the child never blocks on a full pipe; stderr shows in the test
        // output.
        process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Polls /log every 100 ms for up to 30 s, and rethrows the last IOException at the
        // deadline or as soon as the process has exited.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try {
                log();
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !process.isAlive()) {
                    throw e;
                }
            }
        }
        // Set only once the server answers, so the app never proxies to a port with no listener.
        proxy(port);
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free loopback port; try-with-resources closes the socket
        // on return.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Sends the app's http:// requests to a loopback port.
     */
    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * The requests the server received, one a line.
     */
    String log() throws IOException {
        URL url = new URL("http://127.0.0.1:" + port + "/log");
        // NO_PROXY, so this request goes straight to the server rather than through the proxy
        // properties.
        try (InputStream in = ((HttpURLConnection) url.openConnection(Proxy.NO_PROXY)).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Waits (10 s at most) until the server has received times requests whose URL holds part.
     */
    void await(String part, int times) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Pattern.quote makes ? and . match literally, and split with limit -1 keeps trailing
        // empty parts, so parts minus one is the count: "a/x b/x" split on "/x" gives three parts,
        // two hits.
        for (String log = log(); log.split(Pattern.quote(part), -1).length - 1 < times; log = log()) {
            // Fails with the whole log once 10 s have passed.
            assertTrue(part + " received " + times + " times in:\n" + log, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper's tasks until done holds (10 s at most).
     */
    static void until(BooleanSupplier done, String what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            // Idling the main looper runs tasks posted by background work, which is what can make
            // done true.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last idle after done holds, so tasks posted at that moment have run before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void stop() throws InterruptedException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        process.destroy();
        // Waits for the process to exit, so its port is released before the next test.
        process.waitFor();
    }
}
