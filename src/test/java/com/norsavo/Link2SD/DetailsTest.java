/*
 * Drives the main list and the details screen under Robolectric and checks which intent, toast,
 * dialog or confirm screen each per-app action ends in. start installs Alpha and launches the main
 * activity. pick and tap then open a row's context menu and click an entry by its item id,
 * draining the main looper so that the resulting intent or dialog is recorded. next pops the
 * activity's next started intent, so each check consumes exactly one intent and a missing one
 * reads as null. The static partition flags that one test sets are reset after every test.
 */
package com.norsavo.Link2SD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.PackageEntry;

/** The details screen and the per-app actions of the list's context menu and the details' Actions button. */
public class DetailsTest extends AppTestBase {
    /**
     * Package name used for the install, for the Settings resolve info and in every expected
     * intent URI.
     */
    private static final String ALPHA = "org.example.alpha";
    /**
     * Source path of Alpha's apk, recorded by start; the reinstall check expects it inside a file
     * URI.
     */
    private String apk;

    /**
     * Runs after every test: hasSdExt and sdExtMounted are static on Link2SD, so a test that sets
     * them true would otherwise leave later tests seeing a mounted second partition.
     */
    @After
    public void noPartition() {
        Link2SD.hasSdExt = false;
        Link2SD.sdExtMounted = false;
    }

    /** Installs Alpha (row 0; the own app is row 1), with no icon of its own, and starts. */
    private Link2SD start() throws Exception {
        // Only sourceDir of the returned package info is kept; the other arguments go to
        // AppTestBase.install as they stand.
        apk = install(ALPHA, "Alpha", 3000, 1000000000000L, 6000).applicationInfo.sourceDir;
        return launch();
    }

    /** Long-presses a row of the list and taps an entry of the context menu it shows. */
    private static void pick(Link2SD main, int row, int itemId) {
        ListView list = Link2SD.getAppListView(main);
        // Showing the menu for the child at the given row makes it the latest dialog, which tap
        // then searches.
        list.showContextMenuForChild(list.getChildAt(row));
        tap(itemId);
    }

    /**
     * Matches entries by item id rather than by position, so callers need not know the menu's
     * order; fails the test when no entry carries the id.
     */
    private static void tap(int itemId) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Each adapter item is cast to MenuItem, so this only works while the latest dialog is
            // a context menu built from menu items.
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                // Idling runs what the click posted, so the started intent, toast or dialog exists
                // before the caller checks it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    /**
     * Removes and returns the next intent the activity started, or null when there is none;
     * calling it again yields a later intent, not the same one.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String title() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    /** A device's Settings app: it resolves the app details screen of Alpha. */
    private static void settingsApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Details";
        // The registered intent must equal the one the app builds, both the action and the package
        // URI, for the package manager lookup to match it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ALPHA, null)), info);
    }

    /** Taps the row: the details screen starts, refreshes the entry, and closes at AppLinkManager's hidden mounts path. */
    private static App details(Link2SD main) {
        ListView list = Link2SD.getAppListView(main);
        // Clicks position 0, Alpha's row, which starts App with an intent that next then reads
        // back.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = next(main);
        assertEquals(App.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so by the time this returns the App activity has
        // already run its start-up path.
        return Robolectric.buildActivity(App.class, intent).setup().get();
    }

    @Test
    public void tappedRowOpensDetailsThatCloseOnTheHiddenMountsPath() throws Exception {
        // Right after start the details screen is already finishing and its name view is still
        // empty, yet the shared app info already holds Alpha's label.
        App app = details(start());
        TextView name = (TextView) app.findViewById(R.id.miaposi_TextAppName);
        System.out.println("Details: finishing=" + app.isFinishing() + " name='" + name.getText() + "'");
        assertTrue(app.isFinishing());
        assertEquals("", name.getText().toString());
        assertEquals("Alpha", App.getAppInfo().displayName);

        // populateViews, as the tasks' message 3 to App.handler runs it: a user app on a phone with no second partition
        App.handler.sendEmptyMessage(3);
        shadowOf(Looper.getMainLooper()).idle();
        TextView symlink = (TextView) app.findViewById(R.id.miaposi_symlinkLabel);
        Button move = (Button) app.findViewById(R.id.miaposi_ButtonMove);
        System.out.println("Details: " + name.getText() + " | " + symlink.getText() + " | "
                + ((TextView) app.findViewById(R.id.miaposi_TextSizeLabel)).getText() + " | " + move.getText());
        assertEquals("Alpha", name.getText().toString());
        // With no second partition, the symlink row reads the label, a dash, the ext alert title
        // and a trailing dash.
        assertEquals(app.getString(R.string.miaposi_symlink) + " - " + app.getString(R.string.miaposi_ext_alert_title) + " -",
                symlink.getText().toString());
        // Create link stays disabled without a partition, while the move button is visible and
        // offers moving to the SD card.
        assertFalse(app.findViewById(R.id.miaposi_ButtonCreateLink).isEnabled());
        assertEquals(app.getString(R.string.miaposi_movetoSD), move.getText().toString());
        assertEquals(View.VISIBLE, move.getVisibility());

        // a frozen system app: state tag, system alert, no move button
        App.getAppInfo().isSystemApp = true;
        // The flags are changed on the shared app info and message 3 is sent again, so the same
        // views are refilled from the new state.
        App.getAppInfo().isEnabled = false;
        App.handler.sendEmptyMessage(3);
        shadowOf(Looper.getMainLooper()).idle();
        // A disabled app has its frozen tag appended to the name as " -tag-".
        assertEquals("Alpha -" + app.getString(R.string.miaposi_frozen) + "-", name.getText().toString());
        // The system app alert has its [br] markers turned into newlines before it is shown.
        assertEquals(app.getString(R.string.miaposi_system_app_alert).replace("[br]", "\n"),
                ((TextView) app.findViewById(R.id.miaposi_TextMsg)).getText().toString());
        assertEquals(View.GONE, move.getVisibility());
    }

    @Test
    public void menuActionsStartTheirIntentsOrToast() throws Exception {
        Link2SD main = start();
        settingsApp();
        // Alpha has the default (not a bitmap) icon: the long press still opens its menu, headed by its label
        Link2SD.getAppListView(main).showContextMenuForChild(Link2SD.getAppListView(main).getChildAt(0));
        // The context menu's title is the app's label, even though Alpha's icon is not a bitmap.
        assertEquals("Alpha", title());
        pick(main, 0, R.string.miaposi_launch);   // Alpha has no launcher activity
        // Launch with no launcher activity only shows a toast, so next returns null because
        // nothing was started.
        assertEquals(main.getString(R.string.miaposi_launch_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, next(main));
        // Row 1 is this app itself, whose launch intent names MainActivity.
        pick(main, 1, R.string.miaposi_launch);
        assertEquals(MainActivity.class.getName(), next(main).getComponent().getClassName());
        pick(main, 0, R.string.miaposi_manage);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + ALPHA, action(next(main)));
        pick(main, 0, R.string.miaposi_view_on_market);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=" + ALPHA, action(next(main)));
        pick(main, 0, R.string.miaposi_share);
        // Share starts a chooser, so the actual send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = next(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " Alpha", share.getAction() + " " + share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the end of the text is checked: it ends with a query for the package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?q=" + ALPHA));
        pick(main, 0, R.string.miaposi_reinstall);
        Intent view = next(main);
        // Reinstall views the apk file recorded by start, with the package archive MIME type.
        assertEquals("file://" + apk + " application/vnd.android.package-archive", view.getData() + " " + view.getType());
        pick(main, 0, R.string.miaposi_uninstall);
        assertEquals(Intent.ACTION_DELETE + " package:" + ALPHA, action(next(main)));

        // the details screen's Actions button opens the same menu on App
        App app = actions(main);
        tap(R.string.miaposi_view_on_market);
        // The intent is read from app, not from main, because the details activity started it.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=" + ALPHA, action(next(app)));
    }

    /** Opens the details screen, fills its views as the tasks' message 3 does, and presses Actions. */
    private static App actions(Link2SD main) {
        App app = details(main);
        App.handler.sendEmptyMessage(3);
        shadowOf(Looper.getMainLooper()).idle();
        app.findViewById(R.id.miaposi_ButtonActions).performClick();
        return app;
    }

    /**
     * Joins the action and the data URI so that one assertEquals checks both, e.g.
     * "android.intent.action.DELETE package:org.example.alpha".
     */
    private static String action(Intent intent) {
        return intent.getAction() + " " + intent.getData();
    }

    /** The started LinkConfirm asks for the given action, and closes at AppLinkManager's hidden mounts path. */
    private static void confirmCloses(Activity from, int whatfor) {
        // whatfor is read with a default of -1, so a missing extra fails the comparison instead of
        // matching a real action code.
        Intent intent = next(from);
        assertEquals(LinkConfirm.class.getName() + " " + whatfor,
                intent.getComponent().getClassName() + " " + intent.getIntExtra("whatfor", -1));
        // The confirm screen finishes during setup, as the details screen does.
        assertTrue(Robolectric.buildActivity(LinkConfirm.class, intent).setup().get().isFinishing());
    }

    @Test
    public void linkAndMoveStopAtTheSdChecksOrAtAClosingConfirmScreen() throws Exception {
        Link2SD main = start();
        settingsApp();
        // Without a second partition, create link and remove link both stop at the ext alert
        // dialog, while move to SD still reaches LinkConfirm with whatfor 3.
        pick(main, 0, R.string.miaposi_create_link);
        assertEquals(main.getString(R.string.miaposi_ext_alert_title), title());
        pick(main, 0, R.string.miaposi_remove_link);
        assertEquals(main.getString(R.string.miaposi_ext_alert_title), title());
        pick(main, 0, R.string.miaposi_movetoSD);
        confirmCloses(main, 3);

        // a second partition found and mounted, as the SD check records it
        Link2SD.hasSdExt = true;
        Link2SD.sdExtMounted = true;
        // Row 1, this app itself, gets the internal storage warning toast instead of a confirm
        // screen.
        pick(main, 1, R.string.miaposi_create_link);
        assertEquals(main.getString(R.string.miaposi_internal_storage_warning), ShadowToast.getTextOfLatestToast());
        pick(main, 0, R.string.miaposi_create_link);
        // For Alpha, create link opens LinkConfirm with whatfor 0 and remove link opens it with 1.
        confirmCloses(main, 0);
        pick(main, 0, R.string.miaposi_remove_link);
        confirmCloses(main, 1);

        // states this machine has no files for: on the SD card, then movable (no root: the system settings)
        PackageEntry alpha = Link2SD.getAppAdapter(main).getEntry(0);
        alpha.isOnSdCard = true;
        pick(main, 0, R.string.miaposi_movetophone);
        confirmCloses(main, 4);   // LinkConfirm refreshed the entry from its package info
        // isOnSdCard is set again because the confirm screen above refreshed the entry.
        alpha.isOnSdCard = true;
        // With installLocation 0 and no root, move to phone opens the system app details instead
        // of a confirm screen.
        alpha.installLocation = 0;
        pick(main, 0, R.string.miaposi_movetophone);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + ALPHA, action(next(main)));
        // For a system app, uninstall goes through LinkConfirm with whatfor 2 instead of
        // ACTION_DELETE.
        alpha.isSystemApp = true;
        pick(main, 0, R.string.miaposi_uninstall);
        confirmCloses(main, 2);
    }

    /**
     * Runs the action and returns the method name in the top frame of a NullPointerException, or
     * null if the action completes; other exceptions propagate.
     */
    private static String npeAt(Runnable action) {
        try {
            action.run();
        } catch (NullPointerException e) {
            return e.getStackTrace()[0].getMethodName();
        }
        return null;
    }

    @Test
    public void freezeAndConvertStopAtAppLinkManagerClearTurnsToSettings() throws Exception {
        Link2SD main = start();
        settingsApp();
        // Freeze and convert to system app both end with unmountStaleLinks as the top frame.
        assertEquals("unmountStaleLinks", npeAt(() -> pick(main, 0, R.string.miaposi_freeze)));
        assertEquals("unmountStaleLinks", npeAt(() -> pick(main, 0, R.string.miaposi_convert_to_system_app)));
        // the root shell refuses, so both clear actions open the system's app details instead
        pick(main, 0, R.string.miaposi_clear_data);
        // Clear data and clear cache each start exactly one details settings intent, which next
        // consumes in turn.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + ALPHA, action(next(main)));
        pick(main, 0, R.string.miaposi_clear_cache);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + ALPHA, action(next(main)));

        // on the details screen the manager was never built
        App app = actions(main);
        // On the details screen the same freeze entry throws in onContextItemSelected itself.
        assertEquals("onContextItemSelected", npeAt(() -> tap(R.string.miaposi_freeze)));
    }
}
