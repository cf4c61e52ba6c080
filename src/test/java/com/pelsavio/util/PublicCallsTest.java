/*
 * Checks two helpers. MoreDetailsUtil.openMoreDetailsPage sends a VIEW intent for the help page
 * with the device locale mapped through LangMapping. EdgeToEdgeHelper pads a view by the
 * system-bar insets it receives: on all sides for enableEdgeToEdge, and only on the chosen sides
 * for applyCustomInsets.
 */
package com.pelsavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Test
    @Config(qualifiers = "fr-rCA")
    public void moreDetailsOpenTheHelpPageInTheMappedLanguage() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        MoreDetailsUtil.openMoreDetailsPage(screen, MoreDetailsUtil.FUNID_VPN);

        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The fr-CA qualifier gives FR-FR in the URL, the same mapping getMapLang gives for fr_CA.
        assertEquals("https://help.example/ikb?target=SERVICE&funid=VPN&locale=FR-FR", page.getDataString());
    }

    @Test
    public void edgeToEdgePadsForTheSystemBars() {
        WindowInsetsCompat bars = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build();
        View all = new View(RuntimeEnvironment.getApplication());
        EdgeToEdgeHelper.enableEdgeToEdge(null, all);
        // With a null window the view stays unpadded.
        assertEquals(0, all.getPaddingTop());
        EdgeToEdgeHelper.enableEdgeToEdge(new android.app.Dialog(RuntimeEnvironment.getApplication()).getWindow(), all);
        // The listener set by enableEdgeToEdge consumes the insets it applies.
        assertTrue(ViewCompat.dispatchApplyWindowInsets(all, bars).isConsumed());
        assertEquals(24, all.getPaddingTop());
        assertEquals(48, all.getPaddingBottom());

        View top = new View(RuntimeEnvironment.getApplication());
        top.setPadding(5, 5, 5, 5);
        EdgeToEdgeHelper.applyCustomInsets(top, false, true, false, false);
        // applyCustomInsets passes the insets on unchanged instead of consuming them.
        assertEquals(bars, ViewCompat.dispatchApplyWindowInsets(top, bars));
        assertEquals(5, top.getPaddingLeft());
        // Only the top flag is set, so the top padding of 5 becomes the 24 inset while the other
        // sides keep 5.
        assertEquals(24, top.getPaddingTop());
        assertEquals(5, top.getPaddingBottom());
    }
}
