/*
 * Robolectric tests of the main app list, driven through the launched activity's menu, search
 * view, list taps and action mode. Packages are registered with the shadow package manager before
 * launch, and their apk files are written to disk so that sizes and dates are real. Each check
 * goes through settle, because loading and sorting finish on background threads and through posted
 * messages. The asserted strings join the filter title to the adapter's display names in row
 * order, so changing a label, a title resource or the default sort order changes the expected
 * text.
 */
package com.norsavo.Link2SD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppDatabase;
import unnamed.PackageEntry;

/** The main screen's app list: load, sort, filter, search and multi-select, from the launcher. */
public class AppListTest extends AppTestBase {
    /**
     * Apk modification times in milliseconds; the second is later, so a newest-first order puts
     * Beta before Alpha.
     */
    private static final long Y2001 = 1000000000000L, Y2004 = 1100000000000L;

    /** Installs a package with its own data dir (none on disk) whose size query also answers a cache size. */
    private static PackageInfo add(String pkg, String label, int apk, long date, long data, long cache) throws Exception {
        // The base install sets the cache folder as dataDir; the per-package path below keeps the
        // data folders apart.
        PackageInfo info = install(pkg, label, apk, date, data);
        info.applicationInfo.dataDir = "/data/data/" + pkg;
        PackageStats stats = new PackageStats(pkg);
        stats.dataSize = data;
        stats.cacheSize = cache;
        stats.codeSize = apk;
        // Registers the package again, now with stats that carry the cache and code sizes as well.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
        return info;
    }

    /**
     * Alpha and Beta oppose each other on every size so that each sort order gives a different row
     * order; Beta's info is returned so that tests can change only Beta.
     */
    private static PackageInfo addTwo() throws Exception {
        add("org.example.alpha", "Alpha", 3000, Y2001, 6000, 1000);
        return add("org.example.beta", "Beta", 1000, Y2004, 2000, 5000);
    }

    /**
     * Where the list screen keeps its sortby and filter values.
     */
    private static SharedPreferences listPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private static String rows(Link2SD a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < Link2SD.getAppAdapter(a).getCount(); i++) {
            b.append(i > 0 ? "," : "").append(Link2SD.getAppAdapter(a).getEntry(i).displayName);
        }
        return b.toString();
    }

    /**
     * Title and rows together, such as "All apps (3): Alpha,App Linker,Beta".
     */
    private static String shown(Link2SD a) {
        return Link2SD.getFilterTitle(a).getText() + ": " + rows(a);
    }

    /** Picks a menu item as the user does; waits (5 s at most) for the title and rows expected. */
    private static void pick(Link2SD a, int id, String expected) {
        shadowOf(a).clickMenuItem(id);
        // settle's own result is ignored here; the assertion that follows reports the mismatch.
        settle(() -> expected.equals(shown(a)));
        assertEquals(expected, shown(a));
    }

    private static void search(Link2SD a, String query, String expected) {
        Link2SD.getSearchView(a).setQuery(query, false);
        settle(() -> expected.equals(shown(a)));
        assertEquals(expected, shown(a));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the list row at the position, as the ListView hands it on. */
    private static void tap(Link2SD a, int position) {
        // Builds the row view fresh from the adapter, so the tap goes through the normal
        // item-click path.
        View row = Link2SD.getAppAdapter(a).getView(position, null, Link2SD.getAppListView(a));
        Link2SD.getAppListView(a).performItemClick(row, position, position);
    }

    /** The action mode's bar (the context bar of the window). */
    private static ViewGroup contextBar(Link2SD a) {
        // Looks up the framework's own id at runtime because it is not public in android.R.
        return (ViewGroup) a.findViewById(Resources.getSystem().getIdentifier("action_context_bar", "id", "android"));
    }

    /** Picks an item of the action mode's menu (its "more" submenu included). */
    private static void actionItem(Link2SD a, int id) {
        ViewGroup bar = contextBar(a);
        // Tries every ActionMenuView in the bar, which covers items placed in the overflow.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(id, 0);
            }
        }
        // Runs the posted UI work so that toasts, dialogs and started activities are visible to
        // the asserts.
        shadowOf(a.getMainLooper()).idle();
    }

    private static String selected() {
        StringBuilder b = new StringBuilder();
        for (Object o : Link2SD.appEntries) {
            // Reads the static entry list directly instead of the adapter, so the check includes
            // rows hidden by a filter.
            if (((PackageEntry) o).isSelected) {
                b.append(((PackageEntry) o).displayName).append(' ');
            }
        }
        return b.toString().trim();
    }

    @Test
    public void loadShowsRowsWithSizesAndKeepsLabels() throws Exception {
        addTwo();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // "ver" 1: this version's about dialog counts as seen, so the only dialog is the cache offer
        prefs.edit().putInt("ver", 1).putBoolean("clear_cache_at_startup", true).putString("clear_cache_at_startup_threshold", "0").commit();

        // The app itself is installed too, which is why three rows appear for two added packages.
        Link2SD a = launch();
        // Waits for both the cache dialog and the last row's icon, since both arrive after the
        // list first shows.
        assertTrue(settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && Link2SD.getAppAdapter(a).getEntry(2).iconLoaded));

        assertEquals("All apps (3): Alpha,App Linker,Beta", shown(a));
        View row = Link2SD.getAppAdapter(a).getView(0, null, Link2SD.getAppListView(a));
        assertEquals("Alpha", text(row, R.id.miaposi_textFileName));
        assertTrue(text(row, R.id.miaposi_textApk).endsWith("/org.example.alpha.apk"));
        // These strings pin the adapter's size formatting for Alpha (apk 3000, data 6000, cache
        // 1000 bytes).
        assertEquals("Apk:3  Dex:  Lib:", text(row, R.id.miaposi_textSize));
        assertEquals("Data:6  Cache:1000  Total:10", text(row, R.id.miaposi_textSize2));
        // message 9 (sizes of the last package) reached MainHandler: it offers the startup cache clearing
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The offered amount is the sum of both caches, 1000 + 5000 = 6000, shown as 6 like the
        // data size.
        assertEquals("Clear 6 of cached data?", shadowOf(dialog).getMessage().toString());
        // The database has to be opened before its kept labels can be read.
        AppDatabase db = Link2SD.getAppDatabase(a).open();
        assertEquals("Beta", db.getLabel("org.example.beta"));

        // the next start reads the kept labels and adds a new package's label to them
        add("org.example.gamma", "Gamma", 500, Y2004, 100, 0);
        // A second launch in the same test checks that labels survive between starts.
        Link2SD b = launch();
        pick(b, R.id.miaposi_menu_filter_all, "All apps (4): Alpha,App Linker,Beta,Gamma");
        assertEquals("Gamma", Link2SD.getAppDatabase(b).open().getLabel("org.example.gamma"));
    }

    @Test
    public void sortItemsStoreOrderThatHoldsAfterLoadAndFilter() throws Exception {
        addTwo();
        // Stored before launch so that the first load already applies this order.
        listPrefs().edit().putInt("sortby", 3).commit();

        Link2SD a = launch();
        assertEquals("App Linker,Beta,Alpha", rows(a));   // newest apk first, as saved
        pick(a, R.id.miaposi_menu_sortby_data_size, "All apps (3): Alpha,Beta,App Linker");
        // Each sort item stores its own code: data size stores 6 and cache size stores 9.
        assertEquals(6, listPrefs().getInt("sortby", 0));
        // no dex files here (all 0): the dex order keeps the rows, the cache order puts Beta (5000) first
        pick(a, R.id.miaposi_menu_sortby_dex_size, "All apps (3): Alpha,Beta,App Linker");
        pick(a, R.id.miaposi_menu_sortby_cache_size, "All apps (3): Beta,Alpha,App Linker");
        assertEquals(9, listPrefs().getInt("sortby", 0));
        // Descending apk size: the app's own apk is largest, then Alpha's 3000, then Beta's 1000.
        pick(a, R.id.miaposi_menu_sortby_apk_size, "All apps (3): App Linker,Alpha,Beta");
        pick(a, R.id.miaposi_menu_sortby_name, "All apps (3): Alpha,App Linker,Beta");
        // Writing the preference directly and then choosing a filter shows that a reload reads the
        // stored order again.
        listPrefs().edit().putInt("sortby", 9).commit();
        pick(a, R.id.miaposi_menu_filter_all, "All apps (3): Beta,Alpha,App Linker");
    }

    @Test
    public void filterItemsStoreFilterAndCountRows() throws Exception {
        // An automatic install location makes Beta the only movable app.
        addTwo().installLocation = PackageInfo.INSTALL_LOCATION_AUTO;
        // A disabled package counts as frozen.
        RuntimeEnvironment.getApplication().getPackageManager().setApplicationEnabledSetting(
                "org.example.alpha", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        Link2SD a = launch();
        pick(a, R.id.miaposi_menu_filter_frozen, "Frozen apps (1): Alpha");
        assertEquals("frozen", listPrefs().getString("filter", null));
        pick(a, R.id.miaposi_menu_filter_movable, "Movable apps (1): Beta");
        // No package is encrypted, so the title shows a count of 0 and no rows follow.
        pick(a, R.id.miaposi_menu_filter_encrypted, "encrypted (0): ");
        // a hidden filter value is "" and shows every app
        pick(a, R.id.miaposi_menu_filter_user, "All apps (3): Alpha,App Linker,Beta");
        assertEquals("", listPrefs().getString("filter", null));
    }

    @Test
    public void searchFiltersByNameWhileDrawerIsLocked() throws Exception {
        addTwo().installLocation = PackageInfo.INSTALL_LOCATION_AUTO;
        // The stored filter is already movable, so the first pick leaves the view unchanged.
        listPrefs().edit().putInt("sortby", 2).putString("filter", "movable").commit();

        Link2SD a = launch();
        pick(a, R.id.miaposi_menu_filter_movable, "Movable apps (1): Beta");
        // The search key enters search mode, which locks the drawer closed.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        assertTrue(Link2SD.drawerLocked);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                Link2SD.getDrawerLayout(a).getDrawerLockMode(Link2SD.getSlidingMenuList(a)));

        // Search ignores the stored filter and case: "A" matches all three names, and the title
        // turns into a plain count.
        search(a, "A", "3 apps: App Linker,Alpha,Beta");
        search(a, "zzz", "0 apps: ");

        // Choosing search again leaves search mode, restores the stored filter, unlocks the drawer
        // and clears the query.
        pick(a, R.id.miaposi_menu_search, "Movable apps (1): Beta");
        assertFalse(Link2SD.drawerLocked);
        assertEquals("", Link2SD.filterQuery);
    }

    @Test
    public void multiSelectPicksAppsAndOpensBatchConfirm() throws Exception {
        addTwo();
        Link2SD a = launch();
        // Turns on multi-select, so that row taps toggle selection instead of opening an app.
        shadowOf(a).clickMenuItem(R.id.miaposi_multiselect);
        assertTrue(Link2SD.multiSelectMode);

        // Row 2 is Beta in the default name order.
        tap(a, 2);
        assertEquals("Beta", selected());
        TextView title = contextBar(a).findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
        // The action mode's title holds the number of selected apps.
        assertEquals("1", title.getText().toString());
        tap(a, 2);
        assertEquals("", selected());

        // Select all leaves out the app itself, so only Alpha and Beta are picked.
        actionItem(a, R.id.miaposi_menu_selectall);
        assertEquals("Alpha Beta", selected());
        assertEquals("2", title.getText().toString());
        // Each batch action starts LinkConfirm with its own whatfor code: 16 for freeze and 14 for
        // move to SD.
        actionItem(a, R.id.miaposi_selectfreeze);
        Intent confirm = shadowOf(a).getNextStartedActivity();
        assertEquals(LinkConfirm.class.getName(), confirm.getComponent().getClassName());
        assertEquals(16, confirm.getIntExtra("whatfor", 0));
        actionItem(a, R.id.miaposi_selectmove2sd);
        assertEquals(14, shadowOf(a).getNextStartedActivity().getIntExtra("whatfor", 0));
    }

    @Test
    public void multiSelectRefusesSystemAppSelfEmptySelectionAndUnmountedLink() throws Exception {
        addTwo();
        // a system app: its apk lies under /system (here forward-locked, so its size comes from the size query)
        PackageInfo sys = install("org.example.sys", "Sys", 0, Y2004, 0);
        // An apk path under /system marks the package as a system app.
        sys.applicationInfo.sourceDir = "/system/app/Sys.apk";
        sys.applicationInfo.publicSourceDir = "/system/app/Sys/res.zip";
        // The zero-byte apk gets its code size from these stats instead.
        PackageStats stats = new PackageStats("org.example.sys");
        stats.codeSize = 4000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(sys, stats);
        Link2SD a = launch();
        shadowOf(a).clickMenuItem(R.id.miaposi_multiselect);

        // Row 3 is Sys, after Alpha, App Linker and Beta.
        tap(a, 3);
        assertEquals("System app", ShadowToast.getTextOfLatestToast());
        // Row 1 is the app itself, which refuses to be selected.
        tap(a, 1);
        assertEquals("This app cannot move itself.", ShadowToast.getTextOfLatestToast());
        actionItem(a, R.id.miaposi_menu_selectall);
        // Select all followed by select none must leave the selection empty.
        actionItem(a, R.id.miaposi_menu_selectnone);
        assertEquals("", selected());
        // A batch action with nothing selected shows a toast and starts no activity.
        actionItem(a, R.id.miaposi_selectunfreeze);
        assertEquals("No app selected.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // the hidden mounts path finds no second partition: linking answers "not mounted"
        tap(a, 0);
        // Linking checks for the second partition first, so with Alpha selected it shows an alert
        // instead of starting LinkConfirm.
        actionItem(a, R.id.miaposi_selectcreatelink);
        assertNull(shadowOf(a).getNextStartedActivity());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not mounted", shadowOf(alert).getTitle().toString());
        assertEquals("The second partition of the SD card is not mounted.", shadowOf(alert).getMessage().toString());
    }
}
