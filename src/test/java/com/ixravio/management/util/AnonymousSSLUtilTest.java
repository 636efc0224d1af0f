/*
 * Checks that AnonymousSSLUtil's server and client sockets speak TLS with anonymous cipher suites
 * only. One executor thread accepts a single connection and answers the received byte plus one,
 * while the main thread writes 41 and expects 42. The Future hands back the byte the server saw,
 * checked after the client socket closes.
 */
package com.ixravio.management.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

/**
 * An anonymous TLS client and server exchange bytes on loopback.
 */
public class AnonymousSSLUtilTest {

    @Test
    public void exchangesBytesOverAnonymousTLS() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Port 0 lets the system pick a free loopback port; a backlog of 1 suffices for the single
        // client.
        try (SSLServerSocket server = AnonymousSSLUtil.createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Every enabled suite must be anonymous, so neither side presents a certificate.
            for (String suite : server.getEnabledCipherSuites()) {
                assertTrue(suite, suite.contains("_anon_"));
            }
            Future<Integer> echoed = executor.submit(() -> {
                try (SSLSocket accepted = (SSLSocket) server.accept()) {
                    InputStream in = accepted.getInputStream();
                    int value = in.read();
                    accepted.getOutputStream().write(value + 1);
                    accepted.getOutputStream().flush();
                    return value;
                }
            });
            try (SSLSocket client = AnonymousSSLUtil.createSocket("127.0.0.1", server.getLocalPort())) {
                OutputStream out = client.getOutputStream();
                out.write(41);
                out.flush();
                assertEquals(42, client.getInputStream().read());
                assertTrue(client.getSession().getCipherSuite().contains("_anon_"));
            }
            // The timeout keeps the test from hanging if the server thread never receives the
            // byte.
            assertEquals(Integer.valueOf(41), echoed.get(10, TimeUnit.SECONDS));
        } finally {
            // The executor is shut down whether or not the assertions pass.
            executor.shutdownNow();
        }
    }
}
