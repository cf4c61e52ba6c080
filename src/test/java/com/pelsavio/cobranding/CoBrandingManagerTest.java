/*
 * Checks where the co-branding logo comes from: the APK's defaults, then a downloaded zip once
 * installFromZipFile runs, which upgrade() keeps and rollbackToDefaultFiles() drops. It also
 * checks that ZipPackage refuses an entry whose path climbs out of its target folder. Both tests
 * build their zip with zip(), whose PNG is 40 pixels wide against the default's 96, so the width
 * alone shows which set is served.
 */
package com.pelsavio.cobranding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.BitmapDrawable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Co-branding images as AboutPageActivity gets them: the defaults copied out of the APK's
 * assets/resources, and a downloaded zip installed over them.
 */
@RunWith(RobolectricTestRunner.class)
public class CoBrandingManagerTest {
    /**
     * The one image name both tests put into a zip and ask getDrawable for.
     */
    private static final String LOGO = "ico_tm_logo_1.png";

    @Test
    public void zipInstallReplacesTheDefaultsUntilRollback() throws Exception {
        CoBrandingManager manager = CoBrandingManager.getInstance(RuntimeEnvironment.getApplication());
        // The default logo is 96 pixels wide, so this proves nothing has been installed yet.
        assertEquals(96, width(manager));

        // The entry is prefixed with the same type that installFromZipFile is given next, so the
        // installer finds the logo under that type.
        File zip = zip(manager.getType() + LOGO);
        manager.installFromZipFile(zip.getPath(), manager.getType());
        assertEquals(40, width(manager));
        assertTrue(manager.isCobrandingZip());
        // Installing consumes the zip, so the downloaded file is gone afterwards.
        assertFalse(zip.exists());

        // An app upgrade keeps the downloaded set; a rollback brings back the APK's own.
        manager.upgrade();
        assertEquals(40, width(manager));
        manager.rollbackToDefaultFiles();
        assertEquals(96, width(manager));
        assertFalse(manager.isCobrandingZip());
    }

    @Test
    public void zipEntryLeadingOutOfTheFolderIsRefused() throws Exception {
        // Under the folder a/res_files, the two ".." steps climb back up to the cache directory
        // that holds the zip, which is where the catch block looks for a stray file.
        File zip = zip("phone/../../" + LOGO);
        File folder = new File(zip.getParentFile(), "a/res_files");
        // The zip is read through a stream supplier; its entries are listed first, then extract is
        // asked to unpack those under "phone/".
        ZipPackage zipPackage = new ZipPackage(() -> new FileInputStream(zip));
        zipPackage.readEntries();
        try {
            zipPackage.extract(folder, "phone/");
            fail("extracted outside " + folder);
        } catch (IOException expected) {
            // A refusal must also leave nothing written at the place the entry pointed to.
            assertFalse(new File(zip.getParentFile(), LOGO).exists());
        }
    }

    /**
     * Fails with a ClassCastException if getDrawable returns anything but a BitmapDrawable.
     */
    private static int width(CoBrandingManager manager) {
        return ((BitmapDrawable) manager.getDrawable(LOGO)).getBitmap().getWidth();
    }

    /** A zip holding one 40x20 PNG under the entry name. */
    private static File zip(String entry) throws IOException {
        // The zip goes in the app's cache directory, so the extraction folder in the second test
        // sits beside it.
        File zip = File.createTempFile("cobranding", ".zip", RuntimeEnvironment.getApplication().getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            // A blank ARGB image written straight into the entry; only its size matters. Closing
            // the stream finishes the entry and the archive.
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", out);
        }
        return zip;
    }
}
