/*
 * Starts a JDK HttpsServer whose key comes from a PKCS12 test resource and checks that the client
 * reads over TLS only when configured as insecure. start builds the SSLContext from the key store
 * and wraps the server in a LocalServer whose scheme override makes uri return https addresses.
 * Each test builds and shuts down its own client, and the insecure test also collects the
 * SslSessionInfo handed to handshakeCallback.
 */
package org.bitbucket.lorridor.snoopy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.bitbucket.lorridor.snoopy.client.Snoopy;
import org.bitbucket.lorridor.snoopy.client.SnoopyConfig;
import org.bitbucket.lorridor.snoopy.client.SslSessionInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 14: HTTPS against a local server with a self-signed certificate (src/test/resources/localhost.p12).
 */
class HttpsTest {

    static LocalServer server;

    @BeforeAll
    static void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = HttpsTest.class.getResourceAsStream("/localhost.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // The null trust managers and random source select the platform defaults; the server needs
        // only its own key.
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free port, and a backlog of 0 selects the system default.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        // The scheme override is needed because uri otherwise builds http addresses for an https
        // server.
        server = new LocalServer(https) {
            @Override
            protected String scheme() {
                return "https";
            }
        }.handle("/secure", exchange -> LocalServer.text(exchange, "secret " + exchange.getRequestURI().getQuery()));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void insecureClientReadsOverTlsAndReceivesTheSession() {
        List<SslSessionInfo> sessions = new CopyOnWriteArrayList<>();
        Snoopy snoopy = Snoopy.builder().config(SnoopyConfig.builder().insecure(true).build()).build();
        try {
            // The query is echoed into the body, which tells the two requests apart.
            assertEquals("secret 1", snoopy.get(server.uri("/secure?1")).handshakeCallback(sessions::add).consumeAsString());
            SslSessionInfo session = sessions.get(0);
            assertEquals("127.0.0.1", session.getHost());
            // The session reports the server's real host and bound port, and the protocol name
            // must be some TLS 1.x version.
            assertEquals(server.uri("/").getPort(), session.getPort());
            assertTrue(session.getProtocol().startsWith("TLSv1."), session.getProtocol());
            assertNotNull(session.getCipherSuite());
            // The first certificate is the server's own, and its subject names localhost.
            assertTrue(((X509Certificate) session.getCertificates()[0]).getSubjectX500Principal().getName().contains("CN=localhost"));

            // The pooled connection serves a second request, whose callback gets the same session.
            assertEquals("secret 2", snoopy.get(server.uri("/secure?2")).handshakeCallback(sessions::add).consumeAsString());
            // The list holds one entry for each of the two requests.
            assertEquals(2, sessions.size());
            assertEquals(session.getCipherSuite(), sessions.get(1).getCipherSuite());
        } finally {
            snoopy.shutdown();
        }
    }

    @Test
    void untrustedCertificateFailsWithoutInsecure() {
        // The default config verifies the server certificate, and this self-signed one is not
        // trusted.
        Snoopy snoopy = Snoopy.builder().config(SnoopyConfig.defaults()).build();
        try {
            Throwable error = assertThrows(RuntimeException.class, () -> snoopy.get(server.uri("/secure?1")).consumeAsString());
            // The handshake failure may arrive wrapped in several exceptions, so the cause chain
            // is followed until an SSLHandshakeException is found or the chain ends.
            while (error.getCause() != null && !(error instanceof SSLHandshakeException)) {
                error = error.getCause();
            }
            assertTrue(error instanceof SSLHandshakeException, error.toString());
        } finally {
            snoopy.shutdown();
        }
    }
}
