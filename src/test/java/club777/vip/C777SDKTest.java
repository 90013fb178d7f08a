/*
 * Robolectric tests of C777SDK's entry points. Before each test the activity is built, which runs
 * AppActivity.onCreate and so C777SDK's init. Each check then reads the result through
 * Robolectric's shadows of toasts, the clipboard and the log. The analytics test has to poll,
 * because the event is written off the test thread.
 */
package club777.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class C777SDKTest {
    private AppActivity activity;

    @Before
    public void startApp() {
        // setup() drives the activity through onCreate, so the SDK is initialised before every
        // test.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void startHandsTheActivityOnSoItsToastsShow() {
        // A toast needs an activity; this pins that startup stored the activity in Cocos2dxHelper.
        assertSame(activity, Cocos2dxHelper.getActivity());
        C777SDK.displayMessageNatives("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyToClipboardSetsTheTextAndConfirms() {
        C777SDK.copyToClipboard("code-123");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying always shows this fixed confirmation, not the copied text.
        assertEquals("Đã copy vào bộ nhớ tạm!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceIdIsPrefixedEvenWhenUnset() {
        // With no ID set, the prefix is joined with null as text; there is no fallback value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("android_idnull", C777SDK.getDeviceID());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        assertEquals("android_idabc123", C777SDK.getDeviceID());
    }

    @Test
    public void customEventReachesTheAnalyticsLogFromThePool() throws InterruptedException {
        C777SDK.logFirebaseCustomEvent("level_up", "5");
        // Waits up to 5 s in 20 ms steps. If nothing arrives, get(0) below throws instead of
        // failing the assert.
        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The FirebaseAnalytics class in this build logs events as name plus the Bundle's text;
        // the SDK puts the event's text under the key "value".
        assertEquals("logEvent level_up Bundle[{value=5}]", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }
}
