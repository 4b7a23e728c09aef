/*
 * Checks that MWFakeLocationDetectUtil.isSuspecious gives 1 while ADB is enabled in the secure
 * settings and 0 once it is off, using the settings store Robolectric provides for the test
 * application.
 */
package android.wemet.client;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MWFakeLocationDetectUtilTest {

    @Test
    public void suspiciousOnlyWhenAdbIsOn() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        assertEquals(1, MWFakeLocationDetectUtil.getInstance().isSuspecious(context));
        // Turning it off on the same context shows that the result follows the current setting.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
        assertEquals(0, MWFakeLocationDetectUtil.getInstance().isSuspecious(context));
    }
}
