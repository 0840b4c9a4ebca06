/*
 * Tests VM's output redirection and its proxy lookup. For the output tests, main runs in a child
 * JVM: it redirects stdout and stderr to a Unix domain socket path, prints a line and starts the
 * CVM with app.Main on the given debug port. The parent binds the socket before starting the
 * child, reads everything sent to the socket, and checks that the child's own output is empty.
 * Port 5005 adds -Xdebug and the jdwp options to the CVM command, and port 0 leaves them out. When
 * nothing listens at the path, the output stays on the child's stdout.
 */
package com.oracle.cvm.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VMTest {

    /** Run in a JVM of its own: redirects, prints, starts the CVM on a port. */
    public static void main(String[] args) throws Exception {
        VM.redirectStdOutErr(args[0]);
        System.out.println("java line");
        VM.runOnDebugPort(Integer.valueOf(args[1]), "app.Main");
        // Gives the CVM thread a second to print before System.exit ends the JVM, so its line is
        // not lost.
        Thread.sleep(1000);
        System.exit(0);
    }

    private static Process child(Path socket, int port) throws IOException {
        // The child uses this JVM's java binary and the relative paths target/native,
        // target/classes and target/test-classes, so the tests need the project directory as their
        // working directory. Merging stderr into stdout leaves one stream to check.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=target/native", "-cp", "target/classes:target/test-classes",
                VMTest.class.getName(), socket.toString(), String.valueOf(port))
                .redirectErrorStream(true).start();
    }

    private static String readAll(InputStream in) throws IOException {
        // try with a resource closes the stream once everything up to its end has been read.
        try (in) {
            return new String(in.readAllBytes());
        }
    }

    private static String outputOnSocket(Path socket, int port) throws Exception {
        // The socket is bound before the child starts, so the child finds a listener when it
        // redirects.
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(socket));
            Process process = child(socket, port);
            // assertTimeoutPreemptively aborts the wait after 30 seconds, so a child that hangs
            // fails the test instead of stalling the build.
            return assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                // Only one connection is accepted, and it is read until the child closes it on
                // exit.
                String output = readAll(Channels.newInputStream(server.accept()));
                // An empty stdout shows that the child's lines went only to the socket.
                assertEquals("", readAll(process.getInputStream()));
                return output;
            });
        }
    }

    @Test
    void outputGoesToTheSocketWithTheDebugOptions(@TempDir Path dir) throws Exception {
        String output = outputOnSocket(dir.resolve("debug"), 5005);
        assertTrue(output.contains("java line\n"), output);
        assertTrue(output.contains("cvm stand-in: cvm -Xdebug "
                + "-agentlib:jdwp=server=y,suspend=y,transport=dt_socket,address=5005 app.Main\n"), output);

        output = outputOnSocket(dir.resolve("plain"), 0);
        assertTrue(output.contains("cvm stand-in: cvm app.Main\n"), output);
        assertFalse(output.contains("-Xdebug"), output);
    }

    @Test
    void outputStaysWhenNothingListens(@TempDir Path dir) throws Exception {
        Process process = child(dir.resolve("none"), 0);
        String output = readAll(process.getInputStream());
        assertTrue(output.contains("java line\n"), output);
        assertTrue(output.contains("cvm stand-in: cvm app.Main\n"), output);
        // When nothing listens, no file appears at the socket path.
        assertFalse(Files.exists(dir.resolve("none")));
    }

    @Test
    void proxyForURLAsTheCVMAsksForIt() throws Exception {
        // The method is private and static, so it is opened with setAccessible and invoked with a
        // null receiver.
        Method getProxyForURL = VM.class.getDeclaredMethod("getProxyForURL", String.class);
        getProxyForURL.setAccessible(true);
        ProxySelector saved = ProxySelector.getDefault();
        try {
            ProxySelector.setDefault(new ProxySelector() {
                public List<Proxy> select(URI uri) {
                    if (uri.getHost().equals("direct.example")) {
                        return List.of(Proxy.NO_PROXY);
                    }
                    return List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.example", 3128)));
                }

                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }
            });

            // An HTTP proxy comes back as host:port.
            assertEquals("proxy.example:3128", getProxyForURL.invoke(null, "http://www.example/page"));
            // NO_PROXY gives null, and so does the URL with a space in its host, which cannot be
            // parsed.
            assertNull(getProxyForURL.invoke(null, "http://direct.example/page"));
            assertNull(getProxyForURL.invoke(null, "http://bad host/"));
        } finally {
            // Restores the JVM-wide default, so other tests see the original selector.
            ProxySelector.setDefault(saved);
        }
    }
}
