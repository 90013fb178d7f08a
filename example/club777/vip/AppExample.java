/*
 * Drives the app end to end under Robolectric and prints every result. It builds AppActivity, sets
 * the Android ID, and calls C777SDK's device ID, clipboard, toast and analytics entry points, then
 * the HTTP and WebSocket entry points. HTTP and WebSocket results arrive later, on other threads,
 * through NativeEngine's queue. So each such call is followed by printNativeCall, which blocks for
 * the next queued call. Inputs come from -D system properties with local defaults. WebSocket send
 * and close run only once the open event for id 100 has arrived.
 */
package club777.vip;

import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;

import okhttp3.WebSocket;
import org.cocos2dx.cpp.NativeEngine;
import org.cocos2dx.lib.Cocos2dxOkHttpRequest;
import org.cocos2dx.lib.Cocos2dxOkHttpWebSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the native game: starts the app, then calls each entry point with the -D inputs and prints what
 * comes back. Run it with `mvn test -Dtest=AppExample` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Bound on every wait: 15 s per queued native call, and 150 polls of 100 ms for the analytics
     * log line.
     */
    private static final int WAIT_SECONDS = 15;

    /**
     * Takes the oldest queued call. A null means nothing came within the bound and is printed as
     * such. A reply that comes later stays queued, so the following printNativeCall would print it
     * in place of its own.
     */
    private static String printNativeCall() throws InterruptedException {
        String call = NativeEngine.next(WAIT_SECONDS);
        System.out.println("native side: " + (call != null ? call : "(nothing within " + WAIT_SECONDS + " s)"));
        return call;
    }

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url", "http://localhost:8080");
        String ws = System.getProperty("ws", "ws://localhost:8080/game");
        String ca = System.getProperty("ca", "");
        String text = System.getProperty("text", "Xin chào");
        String androidId = System.getProperty("androidId", "device-42");
        // Sends Android log output, including the analytics event lines, to standard output.
        ShadowLog.stream = System.out;

        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // getDeviceID reads this setting, so it is written before the call; the tests show the
        // result as "android_id" followed by this value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        System.out.println("getDeviceID: " + C777SDK.getDeviceID());

        C777SDK.copyToClipboard(text);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        // copyToClipboard also shows a fixed confirmation toast, which this prints; the next toast
        // is the text itself from displayMessageNatives.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        C777SDK.displayMessageNatives(text);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        C777SDK.logFirebaseCustomEvent("example_event", text);
        // The event is logged off this thread, so this polls for the log tag for up to 15 s and
        // carries on silently if it never shows.
        for (int i = 0; i < WAIT_SECONDS * 10 && ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty(); i++) {
            Thread.sleep(100);
        }

        // Headers travel as a JSON object in a string; the tests show null or non-JSON header
        // strings being left out while the request still goes.
        Cocos2dxOkHttpRequest.sendGet(1, url + "/hello", "{\"Accept\":\"text/plain\"}");
        printNativeCall();
        Cocos2dxOkHttpRequest.sendPost(2, url + "/score", "{}", "{\"text\":\"" + text + "\"}");
        printNativeCall();
        // GameServer answers /status/404 with code 404, which reaches the native side as
        // nativeOnFailure rather than nativeOnResponse.
        Cocos2dxOkHttpRequest.sendGet(3, url + "/status/404", null);
        printNativeCall();

        WebSocket webSocket = Cocos2dxOkHttpWebSocket.createWebsocket(100, ws, ca);
        // Open is event 0 for cppPtr 100 with an empty message. An error event or a timeout (null)
        // skips send and close.
        if ("nativeOnEvents 0 100 ".equals(printNativeCall())) {
            Cocos2dxOkHttpWebSocket.send(webSocket, text);
            printNativeCall();
            Cocos2dxOkHttpWebSocket.close(webSocket);
            printNativeCall();
        }
    }
}
