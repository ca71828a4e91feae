/*
 * Checks the about, what's new and Plus promo dialogs by reading each dialog's title and body text
 * and pressing its buttons. shown asserts that the latest alert dialog is showing and has the
 * expected title. body reads the about text view from the dialog's custom view. press clicks a
 * button and then idles the main looper, so that the next dialog or started intent is recorded
 * before it is checked.
 */
package com.norsavo.Link2SD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The about and what's new dialogs, and the buy promo behind the plus badge. */
public class MenuAboutTest extends AppTestBase {

    private static AlertDialog shown(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static String body(AlertDialog dialog) {
        return ((TextView) shadowOf(dialog).getView().findViewById(R.id.miaposi_about)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutWhatsNewAndPromoDialogsShow() throws Exception {
        // First start of this version: LoadAppsTask shows what's new once.
        Link2SD main = launch();
        assertEquals("1.0\nFirst version.", body(shown("What's new")));

        shadowOf(main).clickMenuItem(R.id.miaposi_aboutmenu);
        AlertDialog about = shown("About");
        assertEquals("App Linker Version 1.0\n\nLists the installed apps with their sizes. Links app files to the second "
                + "partition of the SD card, moves apps between phone and SD card and clears app caches. Most actions "
                + "need root access.", body(about));
        // While unlicensed, the about dialog's neutral button reads Get Plus.
        assertEquals("Get Plus", about.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Negative on About opens What's new, with the same text shown at start.
        press(about, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog whatsNew = shown("What's new");
        assertEquals("1.0\nFirst version.", body(whatsNew));
        // Unlicensed, the neutral button opens the market page of the companion package.
        press(whatsNew, AlertDialog.BUTTON_NEUTRAL);
        // The market intent is read from main, because the dialogs belong to the main activity.
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.norsavo.", market.getDataString());

        // The plus badge opens the buy promo; its button asks the market for the hidden key package.
        Link2SD.getPlusAnimLayout(main).performClick();
        // The promo uses a plain message instead of the custom about view, so it is read with
        // getMessage.
        AlertDialog promo = shown("App Linker Plus");
        assertEquals("This feature needs the Plus version.", shadowOf(promo).getMessage().toString());
        press(promo, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
