/*
 * Opens VersionControlBlockActivity through the same intent the app builds, once per
 * version-control type, and checks each page's title, button, link and body text. It then checks
 * where the button or link goes and how back behaves. RestrictRegionActivity is checked for its
 * visible title. open() wraps a VersionControlType in the intent extra, and assertPage() compares
 * one page against a row of expectations.
 */
package com.pelsavio.mainui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavio.service.VersionControl;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The block pages as their intents open them: VersionControlBlockActivity for each
 * VersionControlType, and RestrictRegionActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockPagesTest {

    @Test
    public void eachVersionControlTypeShowsItsPage() {
        // type, title, button (null: none), whether the link shows
        assertPage("force_upgrade", "Update required", "Update", false);
        // This page's button opens the URL carried in the intent, as the second test shows.
        assertPage("app_eos_with_alternative_app", "This app has reached its end of service", "Get the new app", false);
        assertPage("server_in_maintenance", "Wi-Fi Protection is under maintenance", "Continue", false);
        // No button and no link: this page offers no way on.
        assertPage("cannot_support_new_os_upgraded", "Wi-Fi Protection does not support this Android version", null, false);
        // The only page with the link shown, and it has no button.
        assertPage("app_eos", "Wi-Fi Protection has reached its end of service", null, true);
    }

    @Test
    public void theButtonsAndTheLinkLeadOnAndBackStays() {
        Activity upgrade = open("force_upgrade", "");
        upgrade.findViewById(R.id.actionBtn).performClick();
        // With an empty URL in the intent, the update button's target is built from the app's own
        // package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + upgrade.getPackageName(),
                shadowOf(upgrade).getNextStartedActivity().getDataString());
        upgrade.onBackPressed();
        // Back leaves the forced-upgrade page open, so it cannot be dismissed that way.
        assertFalse(upgrade.isFinishing());

        Activity alternative = open("app_eos_with_alternative_app", "https://store.example/successor");
        alternative.findViewById(R.id.actionBtn).performClick();
        // The alternative-app button opens exactly the URL given in the VersionControlType.
        assertEquals("https://store.example/successor", shadowOf(alternative).getNextStartedActivity().getDataString());

        Activity maintenance = open("server_in_maintenance", "");
        maintenance.findViewById(R.id.actionBtn).performClick();
        assertEquals(TMPWPMainActivity.class.getName(),
                shadowOf(maintenance).getNextStartedActivity().getComponent().getClassName());
        // Continue starts the main activity and finishes the block page, so it does not stay
        // underneath.
        assertTrue(maintenance.isFinishing());

        Activity eos = open("app_eos", "");
        eos.findViewById(R.id.block_link).performClick();
        // The intent's URL is empty here, so the link's target comes from the page itself, not
        // from the intent.
        assertEquals("https://help.example/EN-US/end-of-service", shadowOf(eos).getNextStartedActivity().getDataString());
    }

    @Test
    public void restrictRegionPageShows() {
        Activity page = Robolectric.buildActivity(RestrictRegionActivity.class).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        // The title is found by position, as the first child of the content's first child.
        // Reordering that layout breaks this line.
        TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(title.isShown());
        assertEquals("Not available in your region", title.getText().toString());
    }

    private static void assertPage(String type, String title, String button, boolean link) {
        Activity page = open(type, "");
        // Each message is the type, so a failure names the page it came from.
        assertEquals(type, title, ((TextView) page.findViewById(R.id.block_title)).getText().toString());
        TextView action = page.findViewById(R.id.actionBtn);
        // A hidden button is compared as null, which is what a null button in the table means.
        assertEquals(type, button, action.isShown() ? action.getText().toString() : null);
        assertEquals(type, link, page.findViewById(R.id.block_link).isShown());
        // Every page must show some body text, whatever it says.
        assertFalse(type, ((TextView) page.findViewById(R.id.block_body)).getText().toString().isEmpty());
    }

    private static Activity open(String type, String url) {
        // The type and URL are set on the public fields and passed whole under the extra name
        // "VersionControlType".
        VersionControl.VersionControlType vc = new VersionControl.VersionControlType();
        vc.type = type;
        vc.url = url;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VersionControlBlockActivity.class)
                .putExtra("VersionControlType", vc);
        return Robolectric.buildActivity(VersionControlBlockActivity.class, intent).setup().get();
    }
}
