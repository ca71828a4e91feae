/*
 * Drives the settings screen end to end under Robolectric: each test opens it from the main
 * screen's menu, taps preferences as a user would, and checks stored values, summaries, dialogs
 * and the activities that get started. openSettings builds the Preferences activity from the
 * intent the menu click started. open, pick and type drive dialog preferences and idle the main
 * looper so their listeners run. restartMain checks the restart handshake: settings finishes and
 * relaunches itself, Link2SD.restartRequested is set, and the old main screen finishes on its next
 * resume and is rebuilt from its relaunch intent. Default shared preferences and Link2SD's static
 * flags carry state from one step of a test to the next.
 */
package com.norsavo.Link2SD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.norsavo.Link2SD.preferences.AutoLinkSettings;
import com.norsavo.Link2SD.preferences.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened from the main screen's options menu. */
public class MenuSettingsTest extends AppTestBase {

    private static Preferences openSettings(Link2SD main) {
        // Robolectric records the activity the menu click starts instead of launching it, so the
        // next line builds and sets up Preferences from that intent; without setup there would be
        // no preference screen to search.
        shadowOf(main).clickMenuItem(R.id.miaposi_settings);
        return Robolectric.buildActivity(Preferences.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Opens a preference's dialog as a tap does; returns it once its window is attached. */
    private static AlertDialog open(Preferences settings, String key) {
        // Only keys of dialog preferences work here; any other preference type throws
        // ClassCastException.
        DialogPreference pref = (DialogPreference) settings.findPreference(key);
        pref.performClick(settings.getPreferenceScreen());
        // Running the posted main-looper tasks lets the dialog finish showing, so its list items
        // and buttons exist when pick and type use them.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        return (AlertDialog) pref.getDialog();
    }

    private static void pick(Preferences settings, String key, int index) {
        // The index follows the preference's entry order: for theme, 1 is Light and 0 the dark
        // default, as themeAndLanguageRestartTheMainScreen shows.
        shadowOf(open(settings, key)).clickOnItem(index);
        // Idling runs the change listener, which stores the value and triggers any restart.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the threshold's dialog and presses OK; returns the stored threshold. */
    private static String type(Preferences settings, String text) {
        AlertDialog dialog = open(settings, "clear_cache_at_startup_threshold");
        ((EditTextPreference) settings.findPreference("clear_cache_at_startup_threshold")).getEditText().setText(text);
        // OK is pressed only after setText, so the dialog commits the new text; a refused text
        // leaves the stored value as it was.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fallback is "1", so a threshold that was never stored also reads as 1, which matches
        // the 1MB summary shown before any change.
        return PreferenceManager.getDefaultSharedPreferences(settings).getString("clear_cache_at_startup_threshold", "1");
    }

    /** Settings restart themselves; the main screen restarts on its next resume. */
    private static Link2SD restartMain(Link2SD main, Preferences settings) {
        // Order matters: settings must have finished and restarted itself before main is resumed,
        // because the static restartRequested flag is what makes main finish.
        assertTrue(settings.isFinishing());
        assertEquals(Preferences.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Link2SD.restartRequested);
        // Instrumentation calls onResume directly on the already built activity, as on a return to
        // it; seeing the flag, main finishes and starts its relaunch intent.
        new Instrumentation().callActivityOnResume(main);
        assertTrue(main.isFinishing());
        Intent again = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, again).setup().get();
    }

    @Test
    public void themeAndLanguageRestartTheMainScreen() throws Exception {
        Link2SD main = launch();
        // The theme flag is static, so it starts dark here and later keeps whatever the last
        // restart set.
        assertFalse(Link2SD.isLightTheme);
        Preferences settings = openSettings(main);
        pick(settings, "theme", 1);
        main = restartMain(main, settings);
        assertTrue(Link2SD.isLightTheme);

        settings = openSettings(main);
        assertEquals("Light", settings.findPreference("theme").getSummary());
        pick(settings, "theme", 0);
        main = restartMain(main, settings);
        assertFalse(Link2SD.isLightTheme);
        // Switching back to dark leaves the locale at Robolectric's default en_US.
        assertEquals("en_US", main.getResources().getConfiguration().locale.toString());

        settings = openSettings(main);
        pick(settings, "language", 1);
        main = restartMain(main, settings);
        // Language index 1 stores "en", and after the restart the configuration locale is a plain
        // en with no country.
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(main).getString("language", null));
        assertEquals("en", main.getResources().getConfiguration().locale.toString());
    }

    @Test
    public void thresholdTakesOnlyANumberAndShowsItsSize() throws Exception {
        Preferences settings = openSettings(launch());
        EditTextPreference threshold = (EditTextPreference) settings.findPreference("clear_cache_at_startup_threshold");
        // The threshold depends on clear_cache_at_startup and stays disabled until that box is
        // ticked.
        assertFalse(threshold.isEnabled());
        assertEquals("1MB", threshold.getSummary());
        settings.findPreference("clear_cache_at_startup").performClick(settings.getPreferenceScreen());
        assertTrue(threshold.isEnabled());

        // A non-numeric entry is refused: the stored value stays 1, and a Failed dialog shows the
        // parse exception's text.
        assertEquals("1", type(settings, "x5"));
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed", shadowOf(failure).getTitle().toString());
        assertEquals("java.lang.NumberFormatException: For input string: \"x5\"", shadowOf(failure).getMessage().toString());
        // Empty text is refused in the same way; 2048 is accepted and stored as typed.
        assertEquals("1", type(settings, ""));
        assertEquals("2048", type(settings, "2048"));
        // The hidden unit texts of CommonHelper.formatSize leave the bracket empty.
        assertEquals("2048MB ()", threshold.getSummary());
    }

    @Test
    public void autoIntervalIsRefusedWithTheBuyPromo() throws Exception {
        Preferences settings = openSettings(launch());
        ListPreference interval = (ListPreference) settings.findPreference("clear_cache_auto_interval");
        // A row built with no view to reuse shows the plus icon, which marks the entry as needing
        // the Plus version.
        View row = interval.getView(null, settings.getListView());
        assertEquals(View.VISIBLE, row.findViewById(R.id.miaposi_pref_icon_plus).getVisibility());

        // Choosing index 3 brings up the promo instead of storing the choice, so the value stays
        // "0" and the summary stays Off.
        pick(settings, "clear_cache_auto_interval", 3);
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(promo.isShowing());
        assertEquals("This feature needs the Plus version.", shadowOf(promo).getMessage().toString());
        assertEquals("0", interval.getValue());
        assertEquals("Off", interval.getSummary());
    }

    @Test
    public void installLocationEndsAtNoRoot() throws Exception {
        Preferences settings = openSettings(launch());
        // The tap starts a root command behind a progress dialog, which is grabbed at once, before
        // the command ends.
        settings.findPreference("install_location").performClick(settings.getPreferenceScreen());
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        // su is refused, so the command goes to a plain sh, which ends once its input is closed.
        assertTrue(settle(() -> !wait.isShowing()));
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Root access is needed for this and was not granted.", shadowOf(failure).getMessage().toString());

        // A chosen location goes to the root shell, which refuses: the choice is not taken.
        Preference location = settings.findPreference("install_location");
        // Calling the change listener directly with "2" returns false, which tells the preference
        // framework not to store the value.
        assertFalse(location.getOnPreferenceChangeListener().onPreferenceChange(location, "2"));
        assertEquals("Root access is needed for this and was not granted.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void autoLinkEntryOpensItsScreen() throws Exception {
        Preferences settings = openSettings(launch());
        // The auto-link entry is the first on the screen, and it opens AutoLinkSettings through an
        // intent rather than a dialog.
        settings.getPreferenceScreen().getPreference(0).performClick(settings.getPreferenceScreen());
        Intent intent = shadowOf(settings).getNextStartedActivity();
        AutoLinkSettings autoLink = Robolectric.buildActivity(AutoLinkSettings.class, intent).setup().get();
        CheckBoxPreference on = (CheckBoxPreference) autoLink.findPreference("autolinkon");
        // The auto-link options depend on autolinkon; ticking it stores true and enables all four
        // of them.
        assertFalse(autoLink.findPreference("autolinkapk").isEnabled());
        on.performClick(autoLink.getPreferenceScreen());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(autoLink).getBoolean("autolinkon", false));
        for (String key : new String[] {"autolinkapk", "autolinkdex", "autolinklib", "autolinknotifyon"}) {
            assertTrue(key, autoLink.findPreference(key).isEnabled());
        }
    }

    @Test
    public void aboutWhatsNewAndGetPlusEntries() throws Exception {
        Preferences settings = openSettings(launch());
        // About and What's new open dialogs, checked by title; Get Plus instead opens the Plus
        // package's store page.
        for (String[] entry : new String[][] {{"about", "About"}, {"whatsnew", "What's new"}}) {
            settings.findPreference(entry[0]).performClick(settings.getPreferenceScreen());
            assertEquals(entry[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        settings.findPreference("plus").performClick(settings.getPreferenceScreen());
        assertEquals("market://details?id=com.norsavo.link2sd.plus", shadowOf(settings).getNextStartedActivity().getDataString());
    }
}
