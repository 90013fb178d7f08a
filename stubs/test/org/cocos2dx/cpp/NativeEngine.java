// Stand-in for the game's native (C++) engine, which can't run here: Robolectric shadows take the
// place of the JNI methods that the network classes call, and queue each call as one line,
// "name id-or-cppPtr text", for whoever plays the native side (the tests and the example).
package org.cocos2dx.cpp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxOkHttpRequest;
import org.cocos2dx.lib.Cocos2dxOkHttpWebSocket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeEngine {
    public static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    /** The next call that reached the native side, or null when none comes within the bound. */
    public static String next(long seconds) throws InterruptedException {
        return calls.poll(seconds, TimeUnit.SECONDS);
    }

    @Implements(Cocos2dxOkHttpRequest.class)
    public static class HttpRequest {
        @Implementation
        protected static void nativeOnResponse(int requestID, String response) {
            calls.add("nativeOnResponse " + requestID + " " + response);
        }

        @Implementation
        protected static void nativeOnFailure(int requestID, String errMsg) {
            calls.add("nativeOnFailure " + requestID + " " + errMsg);
        }
    }

    @Implements(Cocos2dxOkHttpWebSocket.class)
    public static class WebSocket {
        @Implementation
        protected static void nativeOnEvents(int eventType, int cppPtr, String msg) {
            calls.add("nativeOnEvents " + eventType + " " + cppPtr + " " + msg);
        }
    }
}
