/*
 * Checks that CertificateSharingHelper takes the certificate set from another package's content
 * provider only when every item can be read. SharedCertificates serves files from a temporary
 * folder under the authority share.certificate.<package>. The test writes one file per CERT_TYPE
 * and expects success. It then deletes the client key and expects failure, and it also expects
 * failure for a package with no provider.
 */
package com.pelsavio.vpn.dryamato.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CertificateSharingHelperTest {

    /** The sister app's provider: each certificate item it holds is a file named after the item. */
    public static class SharedCertificates extends ContentProvider {
        /**
         * Folder the provider reads from; it is static because Robolectric builds the provider
         * instance itself.
         */
        static File sDir;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The last path segment of the URI picks the file, so items are named by
            // CERT_TYPE.toString(), and a missing file throws FileNotFoundException back to the
            // reader.
            return ParcelFileDescriptor.open(new File(sDir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Only file access is exercised, and the remaining provider operations return empty
         * results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void allFiveItemsAreCopiedOrTheSharingFails() throws Exception {
        SharedCertificates.sDir = Files.createTempDirectory("certs").toFile();
        for (YamatoCertManager.CERT_TYPE type : YamatoCertManager.CERT_TYPE.values()) {
            // Each file holds its own type name as UTF-8 text.
            Files.write(new File(SharedCertificates.sDir, type.toString()).toPath(), type.toString().getBytes(StandardCharsets.UTF_8));
        }
        Robolectric.setupContentProvider(SharedCertificates.class, "share.certificate.com.sister");
        CertificateSharingHelper helper = CertificateSharingHelper.getInstance(RuntimeEnvironment.getApplication());

        assertTrue(helper.getSharingCertificates("com.sister"));

        // With one item gone the whole sharing must fail, rather than copying the items that
        // remain.
        new File(SharedCertificates.sDir, YamatoCertManager.CERT_TYPE.CLIENT_KEY.toString()).delete();
        assertFalse(helper.getSharingCertificates("com.sister"));
        // No provider is registered under this package's authority.
        assertFalse(helper.getSharingCertificates("com.none"));
    }
}
