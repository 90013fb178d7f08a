/*
 * Tests the WebSocket bridge. createWebsocket(cppPtr, url, ca) returns a socket, or null when the
 * CA cannot be read. Every event reaches NativeEngine as "nativeOnEvents type cppPtr msg", and
 * here types 0, 1, 2 and 3 appear as open, error, close and message. ca is empty for default
 * trust, a file path, or "@assets/" followed by an asset name. The client is cached statically
 * together with its CA, so tests reset it before building a differently trusted one.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import club777.server.GameServer;
import club777.vip.AppActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import okhttp3.WebSocket;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.cocos2dx.cpp.NativeEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxOkHttpWebSocketTest {
    /**
     * Tests start the server themselves, because TLS must be configured before start.
     */
    private final MockWebServer server = new MockWebServer();
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Clears both the call queue and the cached client, so no state carries over between
        // tests.
        resetClient();
        server.setDispatcher(new GameServer());
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    // The client is built once per process and keeps its CA; each test builds its own.
    private void resetClient() throws Exception {
        NativeEngine.calls.clear();
        Field client = Cocos2dxOkHttpWebSocket.class.getDeclaredField("client");
        client.setAccessible(true);
        // Nulling the static field makes the next createWebsocket build a new client with that
        // call's CA.
        client.set(null, null);
    }

    private String startWss(HeldCertificate certificate) throws Exception {
        // The second argument false serves HTTPS directly, not as a tunnelling proxy; it must be
        // set before start.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.start();
        // The port is only known after start.
        return "wss://localhost:" + server.getPort() + "/game";
    }

    private void assertOpens(String url, String ca) throws InterruptedException {
        assertNotNull(Cocos2dxOkHttpWebSocket.createWebsocket(9, url, ca));
        // A successful open reports event 0 with an empty message.
        assertEquals("nativeOnEvents 0 9 ", NativeEngine.next(10));
    }

    @Test
    public void openSendEchoClose() throws Exception {
        server.start();
        WebSocket webSocket = Cocos2dxOkHttpWebSocket.createWebsocket(7, "ws://localhost:" + server.getPort() + "/game", "");
        assertEquals("nativeOnEvents 0 7 ", NativeEngine.next(10));
        Cocos2dxOkHttpWebSocket.send(webSocket, "ping");
        // GameServer echoes text frames, so the sent text comes back as event 3.
        assertEquals("nativeOnEvents 3 7 ping", NativeEngine.next(10));
        Cocos2dxOkHttpWebSocket.close(webSocket);
        // The close event's message is the reason text that close sends.
        assertEquals("nativeOnEvents 2 7 Client closing connection", NativeEngine.next(10));
    }

    @Test
    public void aGivenPemFileIsTheTrustThatLetsWssConnect() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        String url = startWss(certificate);
        // With default trust the self-signed certificate is rejected. The socket is still
        // returned, and the failure arrives later as event 1.
        assertNotNull(Cocos2dxOkHttpWebSocket.createWebsocket(9, url, ""));
        assertTrue(NativeEngine.next(10).startsWith("nativeOnEvents 1 9 "));

        // Without this reset the cached default-trust client would be reused and the PEM file
        // ignored.
        resetClient();
        File pem = File.createTempFile("ca-", ".PEM");
        pem.deleteOnExit();
        Files.writeString(pem.toPath(), certificate.certificatePem());
        assertOpens(url, pem.getPath());
    }

    @Test
    public void aDerCerFromTheAppsAssetsIsTrusted() throws Exception {
        // The server holds the certificate that src/test/assets/ca.cer ships, with its key.
        X509Certificate certificate;
        try (InputStream cer = activity.getAssets().open("ca.cer");
             InputStream key = getClass().getResourceAsStream("/ca-key.der")) {
            // The server presents the very certificate the app loads from its assets, so trusting
            // that asset must be enough to connect.
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(cer);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key.readAllBytes());
            // The shipped key is an EC private key in PKCS#8 DER form, paired here with the
            // certificate's public key.
            KeyPair keyPair = new KeyPair(certificate.getPublicKey(), KeyFactory.getInstance("EC").generatePrivate(keySpec));
            assertOpens(startWss(new HeldCertificate(keyPair, certificate)), "@assets/ca.cer");
        }
    }

    @Test
    public void aCaThatCannotBeReadIsAnErrorEvent() throws Exception {
        // An unreadable CA fails before any connection: null is returned and event 1 carries the
        // exception message, the path with the reason for a file and just the name for an asset.
        assertNull(Cocos2dxOkHttpWebSocket.createWebsocket(9, "wss://localhost/", "/no/such/ca.pem"));
        assertEquals("nativeOnEvents 1 9 /no/such/ca.pem (No such file or directory)", NativeEngine.next(10));
        assertNull(Cocos2dxOkHttpWebSocket.createWebsocket(9, "wss://localhost/", "@assets/missing.cer"));
        assertEquals("nativeOnEvents 1 9 missing.cer", NativeEngine.next(10));
    }

    @Test
    public void aRefusedConnectionIsAnErrorEvent() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The refusal happens after createWebsocket returns, so a socket is still returned and the
        // error comes as event 1.
        assertNotNull(Cocos2dxOkHttpWebSocket.createWebsocket(9, "ws://localhost:" + closedPort + "/", ""));
        String event = NativeEngine.next(30);
        assertTrue(event, event.startsWith("nativeOnEvents 1 9 Failed to connect to localhost"));
    }

    @Test
    public void sendAndCloseIgnoreANullSocket() {
        Cocos2dxOkHttpWebSocket.send(null, "ping");
        // Passes as long as neither call throws on a null socket.
        Cocos2dxOkHttpWebSocket.close(null);
    }
}
