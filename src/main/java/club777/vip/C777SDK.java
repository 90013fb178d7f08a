/*
 * Singleton bridge that lets static callers reach Android services. `init` stores the activity and
 * its application context. The static helpers then show toasts and copy to the clipboard on the UI
 * thread, log analytics events on a two-thread pool, and read the device's Android ID. Every
 * static helper goes through `getInstance`, so `init` must run on that same instance first;
 * otherwise the stored context and activity are still null.
 */
package club777.vip;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class C777SDK
{
  private Context myAndroidContext = null;
  private Activity myAndroidActivity = null;
  private ExecutorService _pool;

  private static C777SDK instance = null;

  public C777SDK()
  {
    // Two worker threads serve every `executeInBackground` call, and extra tasks wait in the queue
    // until one is free.
    _pool = Executors.newFixedThreadPool(2);
  }

  public void init(final Activity activity)
  {
    myAndroidContext = activity.getApplicationContext();
    myAndroidActivity = activity;
  }

  public void executeInBackground (Runnable runnable)
  {
    _pool.execute(runnable);
  }

  public void _doLogFirebaseCustomEvent(String params, String value)
  {
    Bundle bundle = new Bundle();
    bundle.putString("value", value);
    // The `params` argument is used as the event name, and the bundle's single entry, under key
    // "value", carries the `value` argument.
    FirebaseAnalytics.getInstance(myAndroidContext).logEvent(params, bundle);
  }

  public static C777SDK getInstance()
  {
    if (instance == null)
    {
      instance = new C777SDK();
    }
    return instance;
  }

  public static void displayMessageNatives(final String msg)
  {
    // Toasts must be made on the UI thread, so the work is posted to the stored activity instead
    // of running on the caller's thread.
    getInstance().myAndroidActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        Toast.makeText(getInstance().myAndroidActivity, msg, Toast.LENGTH_LONG).show();
      }
    });
  }

  public static void logFirebaseCustomEvent(final String params, final String value)
  {
    getInstance().executeInBackground(new Runnable()
    {
      public void run()
      {
        getInstance()._doLogFirebaseCustomEvent(params, value);
      }
    });
  }

  public static void copyToClipboard(final String text)
  {
    getInstance().myAndroidActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          ClipboardManager clipboard = (ClipboardManager) getInstance().myAndroidActivity.getSystemService(Context.CLIPBOARD_SERVICE);
          ClipData clip = ClipData.newPlainText("Copy Text Success", text);
          clipboard.setPrimaryClip(clip);

          // After a successful copy a fixed toast confirms it; any exception instead shows its own
          // text as a toast.
          displayMessageNatives("Đã copy vào bộ nhớ tạm!");
        }
        catch (Exception e)
        {
          displayMessageNatives(e.toString());
        }
      }
    });
  }

  public static String getDeviceID()
  {
    String android_id = Settings.Secure.getString(getInstance().myAndroidContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    // The prefix is joined without a separator, so an ID of abc123 gives android_idabc123.
    return "android_id" + android_id;
  }
}
