/*
 * Runs SafetyNetHelper.checkSafetyNetMode three times against a fake security-app provider and the
 * stub servers. The first check finds the account in SafetyNet mode. After the stub recovers it,
 * the check reports a recovery with auto-login, and the third check reports nothing. JpBuild makes
 * the release type a JP build, and tearDown clears the preference flags the run leaves behind.
 */
package com.pelsavio.wifiprotection.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;

import androidx.lifecycle.LiveData;

import com.pelsavio.release.ConsumerReleaseType;
import com.pelsavio.service.JobHost;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.stubs.SafetyNet;
import com.pelsavio.stubs.StubServers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

/**
 * SafetyNet mode as the launch screen asks for it, with the security app's token and the stand-in.
 * Only JP builds check it, and the release type is a build constant: the test runs as a JP build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SafetyNetHelperTest.JpBuild.class, instrumentedPackages = "com.pelsavio.release")
public class SafetyNetHelperTest {
    /**
     * Three dot-separated parts. The middle one is the JSON claims the helper reads, encoded as
     * URL-safe Base64 without padding or line breaks. The outer parts are passed as they stand.
     */
    private static final String TOKEN = "e30." + Base64.encodeToString(
            "{\"safetynet_id\":7,\"email\":\"ann@account.example\",\"license\":\"AK-1\"}".getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".sig";

    /**
     * Shadows the release type. The class's package is listed as instrumented, which Robolectric
     * needs before it can shadow it.
     */
    @Implements(ConsumerReleaseType.class)
    public static class JpBuild {
        @Implementation
        protected static int getReleaseType() {
            return ConsumerReleaseType.JP_VERSION;
        }
    }

    /** The security app's SSO provider, holding its SafetyNet token. */
    public static class SecurityApp extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"token"});
            cursor.addRow(new Object[]{TOKEN});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The LiveData is filled from background work, so JobHost runs jobs until it has a value or
     * reaches the 10000 limit.
     */
    private static SafetyNetHelper.SafetyNetCheckResult check(Application app) throws Exception {
        LiveData<SafetyNetHelper.SafetyNetCheckResult> result = SafetyNetHelper.checkSafetyNetMode(app);
        assertTrue(JobHost.runUntil(() -> result.getValue() != null, 10000));
        return result.getValue();
    }

    /** The flags stay in the preferences the next test reads. */
    @After
    public void tearDown() {
        PreferenceHelper preferences = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        preferences.setEulaAccepted(false);
        preferences.setSafetyNetSkip(false);
    }

    @Test
    public void blockedUntilRecoveredThenAutoLoginOnceThenNone() throws Exception {
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // The EULA flag is set before the check runs.
        PreferenceHelper.getInstance(app).setEulaAccepted(true);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.example.tmmspersonal.provider.sso";
        provider.packageName = "com.example.tmmspersonal";
        // Registers the provider under the security app's authority, so queries to that authority
        // reach SecurityApp.
        Robolectric.buildContentProvider(SecurityApp.class).create(provider);
        PackageInfo securityApp = new PackageInfo();
        securityApp.packageName = provider.packageName;
        securityApp.providers = new ProviderInfo[]{provider};
        // Signed with the same key as this app, as the maker signs its apps.
        securityApp.signatures = new Signature[]{new Signature("00")};
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = securityApp.signatures;
        // Installing the package makes it visible through the package manager, together with its
        // provider entry.
        shadowOf(app.getPackageManager()).installPackage(securityApp);

        SafetyNetHelper.SafetyNetCheckResult blocked = check(app);
        assertTrue(blocked.isSafetyNetMode());
        assertEquals("ann@account.example", blocked.getEmail());
        assertEquals("AK-1", blocked.getLicense());

        // 7 is the safetynet_id in the token, so the stub recovers that same account.
        SafetyNet.recover(7, true);
        SafetyNetHelper.SafetyNetCheckResult recovered = check(app);
        assertFalse(recovered.isSafetyNetMode());
        assertTrue(recovered.isRecovered() && recovered.isAutoLogin());

        // Once out of SafetyNet mode the check is skipped.
        SafetyNetHelper.SafetyNetCheckResult none = check(app);
        assertFalse(none.isSafetyNetMode() || none.isAutoLogin());
    }
}
