/*
 * Reports whether USB debugging is on, from the secure setting ADB_ENABLED, as 1 or 0, through one
 * lazily created shared instance.
 */
package android.wemet.client;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class MWFakeLocationDetectUtil {
  private static final String TAG = "WmApp";
  private static MWFakeLocationDetectUtil instance = null;

  public static MWFakeLocationDetectUtil getInstance() {
    if (instance == null) {
      instance = new MWFakeLocationDetectUtil();
    }
    return instance;
  }

  // 检测开发者模式。
  public int isSuspecious(Context context) {
    boolean developmentSettingsEnabled = false;
    try {
      // A missing setting reads as 0, so only a stored value above zero counts as enabled.
      developmentSettingsEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) > 0;
    } catch (Exception e) {
      Log.e(TAG, context.getPackageName() + " => " + e.getMessage());
    } finally {
      Log.e(TAG, context.getPackageName() + " => isSuspecious,开发者模式==> " + developmentSettingsEnabled);
    }
    // If the lookup threw, the flag stays false and the result is 0.
    return developmentSettingsEnabled ? 1 : 0;
  }

}
