/*
 * Inserts a client token through the content resolver at SsoTokenMetaData.CONTENT_URI, reads it
 * back by the row Uri the insert returned, and checks that SsoUtils.getClientToken finds the same
 * value.
 */
package com.pelsavio.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelsavio.util.SsoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SsoTokenProviderTest {

    @Test
    public void aStoredClientTokenComesBackByItsRowAndToTheSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put(SsoTokenMetaData.PrivateTable.CONTENT, "client-token-1");
        Uri row = app.getContentResolver().insert(SsoTokenMetaData.CONTENT_URI, values);

        try (Cursor cursor = app.getContentResolver().query(row, null, null, null, null)) {
            // Its result is not checked, so an empty cursor fails at getString instead of here.
            cursor.moveToFirst();
            assertEquals("client-token-1", cursor.getString(cursor.getColumnIndex(SsoTokenMetaData.PrivateTable.CONTENT)));
        }
        assertEquals("client-token-1", SsoUtils.getClientToken(app));
    }
}
