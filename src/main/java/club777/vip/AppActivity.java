/*
 * Registers the new activity with the engine helper and then with C777SDK, so code that later asks
 * for the current activity finds this one.
 */
package club777.vip;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxHelper;

/** The app's start: hands the activity to the engine's Java helper and to C777SDK. */
public class AppActivity extends Activity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Cocos2dxHelper.init(this);
    C777SDK.getInstance().init(this);
  }
}
