/*
 * Exercises the main screen's sliding drawer under Robolectric: opening and closing it, and what
 * each of its nine rows ends in. rowDialog taps a row and waits, through settle, until a new
 * dialog that is not a progress dialog appears; it returns that dialog's title and message joined
 * by " | ", so each check is one string. frames steps the main looper in 20 ms slices and calls
 * computeScroll after each, so the drawer's slide finishes before its open state is read. The
 * cache test installs FreeingPackageManager, whose freeStorageAndNotify reinstalls Alpha with an
 * empty cache before it notifies the observer.
 */
package com.norsavo.Link2SD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The drawer (sliding menu) of the main screen and its nine rows. */
public class DrawerTest extends AppTestBase {

    @Test
    public void homeButtonBackAndMoreOpenAndCloseTheDrawerHidingTheActionItems() throws Exception {
        Link2SD activity = launch();
        ListView drawer = Link2SD.getSlidingMenuList(activity);
        // Row 8, the last of the nine rows, is quick reboot.
        assertEquals(9, drawer.getAdapter().getCount());
        assertEquals("Quick reboot", ((TextView) drawer.getAdapter().getView(8, null, drawer)).getText().toString());

        activity.findViewById(R.id.miaposi_home_button).performClick();
        frames(activity);
        assertTrue(Link2SD.getDrawerLayout(activity).isDrawerOpen(drawer));
        // While the drawer is open, the filter, sort and more items are hidden.
        assertFalse(actionItemsShown(activity));

        // Back closes the open drawer rather than finishing the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(activity);
        assertFalse(Link2SD.getDrawerLayout(activity).isDrawerOpen(drawer));
        assertTrue(actionItemsShown(activity));
        assertFalse(activity.isFinishing());

        // The more item opens the same drawer, and the home button then closes it.
        shadowOf(activity).clickMenuItem(R.id.miaposi_more);
        frames(activity);
        assertTrue(Link2SD.getDrawerLayout(activity).isDrawerOpen(drawer));
        activity.findViewById(R.id.miaposi_home_button).performClick();
        frames(activity);
        assertFalse(Link2SD.getDrawerLayout(activity).isDrawerOpen(drawer));
    }

    @Test
    public void refreshClosesTheDrawerAndShowsTheReloadedList() throws Exception {
        install("org.example.alpha", "Alpha", 3000, 1000000000000L, 6000);
        Link2SD activity = launch();
        // Waits for the first load to count Alpha and this app before Beta is installed, so the
        // later count of 3 can only come from the refresh.
        settle(() -> "All apps (2)".equals(Link2SD.getFilterTitle(activity).getText().toString()));
        install("org.example.beta", "Beta", 1000, 1100000000000L, 2000);
        activity.findViewById(R.id.miaposi_home_button).performClick();
        frames(activity);

        // Row 0 is refresh: the loading container shows at once, before frames lets the drawer
        // close.
        Link2SD.getSlidingMenuList(activity).performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, Link2SD.getLoadingContainer(activity).getVisibility());
        frames(activity);
        assertFalse(Link2SD.getDrawerLayout(activity).isDrawerOpen(Link2SD.getSlidingMenuList(activity)));

        assertTrue(settle(() -> Link2SD.getAppListView(activity).getAdapter().getCount() == 3));
        assertEquals("All apps (3)", Link2SD.getFilterTitle(activity).getText().toString());
        assertEquals(View.GONE, Link2SD.getLoadingContainer(activity).getVisibility());
    }

    @Test
    public void recreateMountScriptsFindsNoSdCardOrNoSecondPartition() throws Exception {
        Link2SD activity = launch();
        // With external storage removed, row 1 reports that no SD card was found.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("No second partition | No SD card found.", rowDialog(activity, 1));

        // The partition list is never reached: the hidden mounts path reads as no device found.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("No second partition | : device not found[br][br]No second partition was found on the SD"
                + " card. Create a second partition on the SD card to link apps to it.", rowDialog(activity, 1));
        // The failed check leaves hasSdExt false.
        assertFalse(Link2SD.hasSdExt);
    }

    @Test
    public void relinkRowsStopInAppLinkManagersConstructorOnTheHiddenMountsPath() throws Exception {
        Link2SD activity = launch();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Rows 2 to 4 each throw out of performItemClick; row is copied into an effectively final
        // local so the lambda can use it.
        for (int row = 2; row <= 4; row++) {
            int position = row;
            assertThrows(NullPointerException.class,
                    () -> Link2SD.getSlidingMenuList(activity).performItemClick(null, position, position));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // None of these rows showed a dialog: after idling, the latest dialog is still the one
        // from before.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cleanupRowsReportNoMountedPartitionAndNoRoot() throws Exception {
        Link2SD activity = launch();
        // Row 5 fails because no partition is mounted, and row 6 fails because root is not
        // granted.
        assertEquals("Failed | The second partition of the SD card is not mounted.", rowDialog(activity, 5));
        assertEquals("Failed | Root access is needed for this and was not granted.", rowDialog(activity, 6));
    }

    @Test
    @Config(shadows = FreeingPackageManager.class)
    public void clearCacheConfirmsShowsDetailsClearsAndThenFindsNoCache() throws Exception {
        // The shadow package manager reports 5000 bytes of cache for Alpha; settle waits until the
        // loader has copied that into the entry.
        installWithCache(5000);
        Link2SD activity = launch();
        assertTrue(settle(() -> alpha().cacheSize == 5000));

        // The 5000 cached bytes show as 5 in the question.
        assertEquals("Clear cache of all apps | Clear 5 of cached data?", rowDialog(activity, 7));
        // Neutral opens the per-app list, one bullet line for each app that has a cache.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        String list = ((TextView) shadowOf(details).getView().findViewById(R.id.miaposi_about)).getText().toString();
        assertEquals("\u2022Alpha 5", list);
        press(details, AlertDialog.BUTTON_POSITIVE);   // Close asks again
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing() && again != details);

        // Positive clears: the shadow's freeStorageAndNotify empties the cache and reports
        // success, so a Done toast shows and Alpha's entry reads 0.
        press(again, AlertDialog.BUTTON_POSITIVE);
        assertTrue(settle(() -> "Done".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(settle(() -> alpha().cacheSize == 0));
        // With nothing cached, the same row now answers that there is no cache.
        assertEquals("Clear cache of all apps | There is no cache to clear.", rowDialog(activity, 7));
    }

    @Test
    public void quickRebootAsksThenFindsNoProcessToStopAndShowsNoFailure() throws Exception {
        Link2SD activity = launch();
        assertEquals("Quick reboot | Restart the system now?", rowDialog(activity, 8));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming shows a progress dialog, which is then dismissed without any later dialog.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(settle(() -> !progress.isShowing()));
        assertEquals(progress, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The system's part of freeStorageAndNotify: the caches are gone, then the observer is told. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class FreeingPackageManager extends ShadowApplicationPackageManager {
        /**
         * Reinstalls Alpha with zero cache before calling the observer, so any reload the callback
         * starts sees the cleared size. The checked exceptions from install are rethrown unchecked
         * because this override declares none.
         */
        @Implementation
        protected void freeStorageAndNotify(long size, IPackageDataObserver observer) {
            try {
                installWithCache(0);
                observer.onRemoveCompleted(null, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Installs Alpha, then adds it again together with a PackageStats that holds the given cache
     * size in bytes.
     */
    private static void installWithCache(long cacheBytes) throws Exception {
        PackageInfo info = install("org.example.alpha", "Alpha", 3000, 1000000000000L, 6000);
        PackageStats stats = new PackageStats(info.packageName);
        stats.cacheSize = cacheBytes;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
    }

    /**
     * Scans the shared static appEntries for Alpha's entry; returns null until a load has put it
     * there.
     */
    private static unnamed.PackageEntry alpha() {
        for (Object entry : Link2SD.appEntries) {
            if (((unnamed.PackageEntry) entry).packageName.equals("org.example.alpha")) {
                return (unnamed.PackageEntry) entry;
            }
        }
        return null;
    }

    /** Taps a drawer row; returns "title | message" of the dialog it ends in (not a progress dialog). */
    private static String rowDialog(Link2SD activity, int row) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Link2SD.getSlidingMenuList(activity).performItemClick(null, row, row);
        // Skips any progress dialog shown along the way and waits for a dialog that differs from
        // the one shown before the tap.
        assertTrue(settle(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != before && !(latest instanceof ProgressDialog);
        }));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the click's follow-up dialog or task run before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the frames a screen would draw while the drawer slides. */
    private static void frames(Link2SD activity) {
        // 40 steps of 20 ms give 800 ms of simulated time, with computeScroll after each step
        // advancing the drawer's scroller.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Link2SD.getDrawerLayout(activity).computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the three private action item fields by reflection and returns true only when all
     * three are visible.
     */
    private static boolean actionItemsShown(Link2SD activity) throws Exception {
        boolean shown = true;
        for (String name : new String[] {"filterItem", "sortItem", "moreItem"}) {
            Field field = Link2SD.class.getDeclaredField(name);
            field.setAccessible(true);
            shown &= ((com.actionbarsherlock.view.MenuItem) field.get(activity)).isVisible();
        }
        return shown;
    }
}
