/*
 * Tests the HTTP bridge against a local MockWebServer that GameServer answers. Requests run
 * asynchronously, and shadowed native methods turn each result into a line in NativeEngine.calls.
 * Each test reads that line with NativeEngine.next and a timeout. start clears the queue, so a
 * late result from an earlier test cannot be read as this one's.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import club777.server.GameServer;
import club777.vip.AppActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;
import org.cocos2dx.cpp.NativeEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxOkHttpRequestTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server and port.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws IOException {
        // Builds the activity so startup registration has run before any request is sent.
        Robolectric.buildActivity(AppActivity.class).setup();
        NativeEngine.calls.clear();
        server.setDispatcher(new GameServer());
        server.start();
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    @Test
    public void getSendsTheJsonHeadersAndReturnsTheBody() throws Exception {
        Cocos2dxOkHttpRequest.sendGet(1, server.url("/hello").toString(), "{\"X-Token\":\"t1\"}");
        // GameServer echoes "METHOD PATH BODY" trimmed, so an empty GET body leaves "GET /hello".
        assertEquals("nativeOnResponse 1 GET /hello", NativeEngine.next(10));
        assertEquals("t1", server.takeRequest().getHeader("X-Token"));
    }

    @Test
    public void postSendsJsonAndReturnsTheBody() throws Exception {
        Cocos2dxOkHttpRequest.sendPost(2, server.url("/score").toString(), "", "{\"a\":1}");
        // The third argument, the headers, is empty here; the request still carries a JSON
        // Content-Type for the body.
        assertEquals("nativeOnResponse 2 POST /score {\"a\":1}", NativeEngine.next(10));
        assertEquals("application/json; charset=utf-8", server.takeRequest().getHeader("Content-Type"));
    }

    @Test
    public void failuresReachTheNativeSideAsText() throws Exception {
        Cocos2dxOkHttpRequest.sendGet(3, server.url("/status/404").toString(), null);
        assertEquals("nativeOnFailure 3 Request failed with code: 404", NativeEngine.next(10));
        // The unread 404 response must still hand its connection back to the pool.
        Field client = Cocos2dxOkHttpRequest.class.getDeclaredField("client");
        client.setAccessible(true);
        ConnectionPool pool = ((OkHttpClient) client.get(null)).connectionPool();
        // The connection may be released just after the failure callback, so this waits up to 5 s
        // for every pooled connection to be idle.
        for (int i = 0; i < 50 && pool.idleConnectionCount() < pool.connectionCount(); i++) {
            Thread.sleep(100);
        }
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());
        // A null header string is accepted for POST as well as GET.
        Cocos2dxOkHttpRequest.sendPost(4, server.url("/status/500").toString(), null, "{}");
        assertEquals("nativeOnFailure 4 Request failed with code: 500", NativeEngine.next(10));

        int closedPort;
        // Binding port 0 picks a free port; closing the socket leaves a port nothing listens on,
        // so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Cocos2dxOkHttpRequest.sendGet(5, "http://localhost:" + closedPort + "/", null);
        // 30 s rather than 10 leaves room for OkHttp's connection attempts before it reports
        // failure.
        String failure = NativeEngine.next(30);
        assertTrue(failure, failure.startsWith("nativeOnFailure 5 Failed to connect to localhost"));
    }

    @Test
    public void headersThatAreNotJsonAreLeftOut() throws Exception {
        Cocos2dxOkHttpRequest.sendGet(6, server.url("/plain").toString(), "not json");
        // Malformed headers are dropped rather than failing the request.
        assertEquals("nativeOnResponse 6 GET /plain", NativeEngine.next(10));
    }
}
