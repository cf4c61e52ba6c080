/*
 * Checks that Robolectric builds the application context from the app's manifest: the package name
 * comes out as expected, and the label loaded through the package manager matches the app_name
 * string resource.
 */
package com.pelsavio.wifiprotection;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

    @Test
    public void appContextComesFromTheManifestAndReadsItsResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.pelsavio.wifiprotection.us", context.getPackageName());
        // Comparing strings, not resource ids, lets the check pass however the manifest supplies
        // its label.
        assertEquals(context.getString(R.string.app_name), context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
    }
}
