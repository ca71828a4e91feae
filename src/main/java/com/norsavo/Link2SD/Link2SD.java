/*
 * Lists installed packages in a filterable, sortable list and offers per-package actions through a
 * context menu and a multi-select action mode. It also prepares a second SD partition by probing
 * the mount table and running generated mount scripts through a root shell. Much of the state
 * lives in static fields, and static accessors expose it so that listeners, the loading task and
 * the message handler can read and change it directly. onCreate resets those statics before
 * loadAppList starts a LoadAppsTask. The sort code and filter key kept in this activity's private
 * preferences are read back by applySortOrder and applyFilter each time they run.
 */
package com.norsavo.Link2SD;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.ads.AdView;
import com.norsavo.Link2SD.preferences.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import unnamed.PackageListAdapter;
import unnamed.PackageEntry;
import unnamed.LicenseHelper;
import unnamed.AppCacheManager;
import unnamed.AdManager;
import unnamed.LibSizeComparator;
import unnamed.DataSizeComparator;
import unnamed.DexSizeComparator;
import unnamed.CacheSizeComparator;
import unnamed.CombinedSizeComparator;
import unnamed.TotalSizeComparator;
import unnamed.ObbSizeComparator;
import unnamed.DateComparator;
import unnamed.AlertOkClickListener;
import unnamed.SaveCheckedPreferenceListener;
import unnamed.CancelTimerTask;
import unnamed.ItemSelectListener;
import unnamed.StartMountListener;
import unnamed.DrawerToggleListener;
import unnamed.DrawerButtonClickListener;
import unnamed.OpenHelpListener;
import unnamed.SearchQueryListener;
import unnamed.SearchExpandListener;
import unnamed.FilterCountListener;
import unnamed.NameComparator;
import unnamed.ApkSizeComparator;
import unnamed.MultiSelectCallback;
import unnamed.ItemClickListener;
import unnamed.LoadAppsTask;
import unnamed.MainHandler;
import unnamed.AppLinkManager;
import unnamed.ShellSession;
import unnamed.CommandResult;
import unnamed.AppDatabase;
import unnamed.IndexedName;
import unnamed.DrawerMenuAdapter;

/**
 * Main screen activity. It is also the click listener for rows of the app list, registered in
 * loadAppList, while the drawer list uses its own ItemClickListener.
 */
public class Link2SD extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * Adapter behind the app list. It stays null until an outside caller hands one in through
     * setAppAdapter, so applySortOrder, applyFilter, addAppPackage and removeAppPackage check it
     * first.
     */
    private PackageListAdapter appAdapter = null;
    private ListView appListView = null;
    private TextView customTitle;
    private View loadingContainer;
    private View listContainer;
    private TextView filterTitle;
    private LinearLayout titleFilterLayout;
    private ProgressBar titleProgress;
    private ImageView plusImage;

    /**
     * Tappable layout that opens help through OpenHelpListener; other classes reach it through
     * getPlusAnimLayout.
     */
    private LinearLayout plusAnimLayout;

    private DrawerLayout slidingMenuLayout;
    private ListView slidingMenuListView;
    private DrawerMenuAdapter slidingMenuAdapter;
    /**
     * Drawer entries as IndexedName objects, each pairing a label with a fixed index from 1 to 9,
     * built in setupSlidingMenu.
     */
    private ArrayList menuItems;
    private ImageView slidingMenuImage;
    /**
     * Ties the drawer to the action bar; it is registered as the drawer's listener so open and
     * close events reach it.
     */
    private ActionBarDrawerToggle slidingMenuToggle;

    /**
     * Mount target of the second partition. It appears in both mount commands and is searched for
     * with a space on each side in updateMountFlags.
     */
    public final static String sdExtPath = new String(new char[]{});
    public final static String dalvikCacheDirName = new String(new char[]{});
    public final static String dexFileSuffix = new String(new char[]{});
    public final static String dataDirName = new String(new char[]{});
    public final static String libDirName = new String(new char[]{});
    /**
     * Name of the mount script in this app's private files directory, written by writeMountScript
     * and referenced by path in each generated boot hook.
     */
    public final static String scriptFileName = new String(new char[]{});
    public final static String emptyPath = new String(new char[]{});
    /**
     * Line separator used both to split the mount table into lines and to end every line of the
     * generated scripts.
     */
    private final static String newline = new String(new char[]{'\n'});
    public final static String stripText = new String(new char[]{});

    /**
     * Device and mount-point prefix of the system partition's mount-table line, captured in
     * checkSdCard. It stays null if never parsed, and writeMountScript emits its commands for it
     * only when it is non-null.
     */
    public static String systemMountPoint;
    /**
     * File system type chosen in the partition dialog; the value "vfat" adds ownership and mask
     * options to both mount commands.
     */
    private static String sdExtFileSystem;
    public static boolean isLightTheme;
    public static boolean hasSdExt;
    public static boolean systemSdMounted;
    public static boolean sdRootMounted;
    public static boolean dataSdMounted;
    public static boolean sdExtMounted;
    /**
     * Filled in by CommonHelper.findVfatMount. voldDevicePath feeds the first mount command and
     * blockDevicePath the second, so the scripts try one device and then the other.
     */
    public static StringBuilder blockDevicePath;
    public static StringBuilder voldDevicePath;
    /**
     * Signing info of this app, or null when its own lookup fails. selectAllApps and onItemClick
     * compare package names against it to keep this app out of selections.
     */
    public static PackageInfo ownPackageInfo;

    /**
     * Set only after a generated run script finishes successfully.
     */
    public static boolean mountScriptsCreated = false;
    /**
     * Reset to true in onCreate and cleared only when a failed script reports the marker that
     * CommonHelper.hasMarker detects.
     */
    public static boolean rootAccess = false;

    /**
     * Current search text; unlockDrawer resets it to empty before filtering again.
     */
    public static String filterQuery = "";
    /**
     * Polled in onResume; restartActivity clears it before recreating the activity.
     */
    public static boolean restartRequested = false;
    public static boolean finishDetails = false;
    /**
     * True while lockDrawer is in effect; the menu key is swallowed while it is set.
     */
    public static boolean drawerLocked = false;

    private MenuItem searchItem;
    private MenuItem filterItem;
    private MenuItem sortItem;
    private MenuItem moreItem;
    private ActionMode actionMode;
    private Menu optionsMenu;
    private SearchView searchView;

    private static boolean noStorage = false;
    /**
     * True for the load started from onCreate and false for loads started through reloadAppList;
     * other classes read it through isFirstLoad.
     */
    private static boolean firstLoad = false;
    /**
     * While true, row clicks toggle selection instead of opening the detail screen, and the
     * context menu and the menu key are suppressed.
     */
    public  static boolean multiSelectMode = false;
    /**
     * True when the label database held at least one app when loadPackages ran; labels then come
     * from the database instead of being loaded one by one.
     */
    private static boolean hasSavedLabels = false;

    /**
     * Number of marked rows, shown as the action mode title. onItemClick, selectAllApps,
     * clearAllSelections and resetSelections keep it in step.
     */
    private static int selectedCount = 0;
    /**
     * Text of the last script failure, with the run script's path and stripText removed; read
     * through getLastError.
     */
    private static String lastError = null;
    /**
     * Static copy of messageHandler set in onCreate, so code without an activity reference can
     * post messages; message 3 is sent after bulk changes to selections.
     */
    public static Handler uiHandler = null;
    /**
     * Package the user last tapped or long-pressed. The context menu, its actions and the detail
     * screen all act on this one entry.
     */
    public static PackageEntry selectedEntry = null;
    private AppDatabase appDatabase;

    /**
     * Master list of every loaded entry, independent of the adapter's filtered view. loadPackages
     * and addAppPackage append to it and removeAppPackage deletes from it; being static, it
     * outlives any single activity instance.
     */
    public static final ArrayList appEntries = new ArrayList();
    /**
     * Runs CancelTimerTask 12000 ms after onCreate; other classes reach it through getTimer.
     */
    private Timer timer = null;

    /**
     * View id used to find the ad view in the main layout when the activity is destroyed.
     */
    private final int adViewId = 20001;
    private final MainHandler messageHandler = new MainHandler(this);

    public Link2SD() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen and set before super.onCreate and setContentView so every inflated
        // view picks it up; isLightTheme then drives each light-or-dark icon choice in this class.
        int theme = CommonHelper.getThemeStyle(this);
        isLightTheme = (theme == R.style.Theme_Sherlock_Light);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        CommonHelper.applyLocale(this);

        // Before Honeycomb the window title is turned off; this request has to come before
        // setContentView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.miaposi_drawer_main);
        // Only the custom title layout is shown in the action bar.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.miaposi_title);

        slidingMenuLayout = (DrawerLayout) findViewById(R.id.miaposi_drawer_layout);
        slidingMenuListView = (ListView) findViewById(R.id.miaposi_slidingmenu_listview);
        slidingMenuImage = (ImageView) findViewById(R.id.miaposi_image_sliding_menu);
        slidingMenuImage.setImageResource(isLightTheme ? R.drawable.miaposi_ic_drawer_light : R.drawable.miaposi_ic_drawer);

        // Needs the drawer layout and list view looked up just above.
        setupSlidingMenu();

        // own package info
        try {
            // GET_SIGNATURES fills in the signatures that the check below receives; a failed
            // lookup leaves ownPackageInfo null.
            ownPackageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            ownPackageInfo = null;
        }

        LicenseHelper.verifySignature(ownPackageInfo);

        // Published before the loading task starts, so anything the task triggers can already post
        // to the handler.
        uiHandler = messageHandler;

        customTitle = (TextView) findViewById(R.id.miaposi_action_custom_title);
        timer = new Timer();
        // One-shot task after 12 seconds; the timer is kept so it can be reached through getTimer.
        timer.schedule(new CancelTimerTask(this), 12000);

        LicenseHelper.requestLicense(this);

        loadingContainer = findViewById(R.id.miaposi_loading_container);
        listContainer = findViewById(R.id.miaposi_list_container);
        filterTitle = (TextView) findViewById(R.id.miaposi_filter_title);
        titleFilterLayout = (LinearLayout) findViewById(R.id.miaposi_titlelayoutfilter);
        titleFilterLayout.setBackgroundResource(isLightTheme ? R.drawable.miaposi_filter_title_bg_light : R.drawable.miaposi_filter_title_bg_dark);
        titleProgress = (ProgressBar) findViewById(R.id.miaposi_title_progress_bar);
        plusAnimLayout = (LinearLayout) findViewById(R.id.miaposi_plus_anim_layout);
        plusAnimLayout.setOnClickListener(new OpenHelpListener(this));

        plusImage = (ImageView) findViewById(R.id.miaposi_plus_img);
        plusImage.setImageResource(isLightTheme ? R.drawable.miaposi_ic_plus_light : R.drawable.miaposi_ic_plus);

        // Notification id 1 is cancelled here and again in onDestroy, so a notice from an earlier
        // run does not linger.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        // reset state
        systemSdMounted = false;
        // All mount and mode flags are static and outlive the activity, so they are reset here
        // before loadAppList. rootAccess starts true and only a failed script run turns it off.
        sdRootMounted = false;
        dataSdMounted = false;
        Link2SD.restartRequested = false;
        Link2SD.noStorage = false;
        Link2SD.hasSdExt = false;
        Link2SD.rootAccess = true;
        Link2SD.mountScriptsCreated = false;
        Link2SD.sdExtMounted = false;
        Link2SD.multiSelectMode = false;
        Link2SD.drawerLocked = false;
        // Marks this as the first load; reloadAppList clears it for later loads.
        Link2SD.firstLoad = true;

        loadAppList();
    }

    @Override
    public void onRestart() {
        // After returning from another screen, the tapped entry is read again so its row reflects
        // changes made there, such as a move, freeze or uninstall.
        super.onRestart();
        CommonHelper.applyLocale(this);
        // refresh the selected entry
        if (Link2SD.selectedEntry != null && appAdapter != null) {
            try {
                // GET_UNINSTALLED_PACKAGES also returns packages removed with their data kept. Any
                // lookup failure is ignored and the row keeps its old data.
                Link2SD.selectedEntry.refresh(getPackageManager().getPackageInfo(Link2SD.selectedEntry.packageInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_SIGNATURES));
                appAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A restart requested elsewhere is carried out on the next resume.
        if (restartRequested) {
            restartActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        // The ad view is torn down with the activity so it does not outlive it.
        removeAdView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // No context menu while multi-select is active, or for views other than the app list.
        if (!multiSelectMode) {
            if (view.getId() == R.id.miaposi_listApps) {
                AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Link2SD.selectedEntry = appAdapter.getEntry(contextInfo.position);
                if (Link2SD.selectedEntry.apkSize != 0) {   // not reboot
                    // Protected system apps lose uninstall, freeze and convert-to-user. The header
                    // shows the entry's label and a scaled copy of its icon.
                    boolean isProtected = CommonHelper.isProtectedSystemApp(this, Link2SD.selectedEntry);
                    menu.setHeaderTitle(Link2SD.selectedEntry.displayName);
                    menu.setHeaderIcon(CommonHelper.scaleDrawable(this, selectedEntry.icon));

                    // Link, unlink, move and reinstall are offered to user apps only. The order
                    // values from 2 to 28 fix the displayed order regardless of the sequence of
                    // add calls.
                    if (!Link2SD.selectedEntry.isSystemApp) {
                        menu.add(0, R.string.miaposi_create_link, 2, getResources().getString(R.string.miaposi_create_link));
                        menu.add(0, R.string.miaposi_remove_link, 4, getResources().getString(R.string.miaposi_remove_link));

                        // Moving through the platform needs Froyo. An entry that is on the SD card
                        // or encrypted can only move back to the phone; any other entry can only
                        // move to the SD card.
                        if (CommonHelper.isFroyoOrNewer()) {
                            if (selectedEntry.isOnSdCard || selectedEntry.isEncrypted) {
                                menu.add(0, R.string.miaposi_movetophone, 6, getResources().getString(R.string.miaposi_movetophone));
                            } else {
                                menu.add(0, R.string.miaposi_movetoSD, 5, getResources().getString(R.string.miaposi_movetoSD));
                            }
                        }

                        menu.add(0, R.string.miaposi_reinstall, 12, getResources().getString(R.string.miaposi_reinstall));
                    }

                    menu.add(0, R.string.miaposi_launch, 8, getResources().getString(R.string.miaposi_launch));
                    menu.add(0, R.string.miaposi_manage, 10, getResources().getString(R.string.miaposi_manage));

                    if (!isProtected) {
                        menu.add(0, R.string.miaposi_uninstall, 14, getResources().getString(R.string.miaposi_uninstall));
                        // Exactly one of freeze or unfreeze appears, chosen by the entry's enabled
                        // state.
                        if (Link2SD.selectedEntry.isEnabled) {
                            menu.add(0, R.string.miaposi_freeze, 16, getResources().getString(R.string.miaposi_freeze));
                        } else {
                            menu.add(0, R.string.miaposi_unfreeze, 16, getResources().getString(R.string.miaposi_unfreeze));
                        }
                    }

                    // A system app can become a user app only when it is unprotected and has no
                    // odex file. A user app that is an update is offered integration; any other
                    // user app is offered conversion to a system app.
                    if (Link2SD.selectedEntry.isSystemApp) {
                        if (!isProtected && Link2SD.selectedEntry.odexSize == 0) {
                            menu.add(0, R.string.miaposi_convert_to_user_app, 18, getResources().getString(R.string.miaposi_convert_to_user_app));
                        }
                    } else {
                        if (Link2SD.selectedEntry.isUpdated) {
                            menu.add(0, R.string.miaposi_integrate_to_system, 20, getResources().getString(R.string.miaposi_integrate_to_system));
                        } else {
                            menu.add(0, R.string.miaposi_convert_to_system_app, 20, getResources().getString(R.string.miaposi_convert_to_system_app));
                        }
                    }

                    // Each item id is the id of its own label string, which onContextItemSelected
                    // switches on.
                    menu.add(0, R.string.miaposi_clear_data, 22, getResources().getString(R.string.miaposi_clear_data));
                    menu.add(0, R.string.miaposi_clear_cache, 24, getResources().getString(R.string.miaposi_clear_cache));
                    menu.add(0, R.string.miaposi_view_on_market, 26, getResources().getString(R.string.miaposi_view_on_market));
                    menu.add(0, R.string.miaposi_share, 28, getResources().getString(R.string.miaposi_share));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The XML menu supplies the search, multi-select, storage, settings, filter, sort and more
        // items whose icons are then switched by theme.
        getSupportMenuInflater().inflate(R.menu.main_menu, menu);

        // Kept so onKeyUp can open the more submenu without a tap.
        Link2SD.this.optionsMenu = menu;

        optionsMenu.findItem(R.id.miaposi_menu_search).setIcon(isLightTheme ? R.drawable.miaposi_ic_menu_search_light : R.drawable.miaposi_ic_menu_search);
        optionsMenu.findItem(R.id.miaposi_multiselect).setIcon(isLightTheme ? R.drawable.miaposi_ic_menu_multiselect_light: R.drawable.miaposi_ic_menu_multiselect);
        optionsMenu.findItem(R.id.miaposi_storage).setIcon(isLightTheme ? R.drawable.miaposi_ic_menu_storage_light: R.drawable.miaposi_ic_menu_storage);
        optionsMenu.findItem(R.id.miaposi_settings).setIcon(isLightTheme ? R.drawable.miaposi_ic_menu_settings_light: R.drawable.miaposi_ic_menu_settings);

        // The search view and the item lookups happen only on the first menu creation; later calls
        // just inflate the XML menu again and reset the four icons above.
        if (searchView == null) {
            searchView = new SearchView(getSupportActionBar().getThemedContext());
            searchView.setQueryHint(this.getResources().getString(R.string.miaposi_search_hint));
            searchView.setOnQueryTextListener(new SearchQueryListener(Link2SD.this));

            // The search entry is hidden as a normal item and works only as a collapsible action
            // view. SearchQueryListener receives typed text and SearchExpandListener reacts to
            // expand and collapse.
            menu.add(
                    Menu.NONE,
                    R.string.miaposi_search,
                    Menu.NONE,
                    "")
                    .setVisible(false)
                    .setActionView(searchView)
                    .setOnActionExpandListener(new SearchExpandListener(Link2SD.this))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            // These lookups come after the add call, because the search item only exists once it
            // has been added.
            Link2SD.this.searchItem = Link2SD.this.optionsMenu.findItem(R.string.miaposi_search);
            Link2SD.this.filterItem = Link2SD.this.optionsMenu.findItem(R.id.miaposi_menu_filter);
            Link2SD.this.sortItem = Link2SD.this.optionsMenu.findItem(R.id.miaposi_menu_sort);
            Link2SD.this.moreItem = Link2SD.this.optionsMenu.findItem(R.id.miaposi_menu_more);

            Link2SD.this.filterItem.setIcon(isLightTheme ? R.drawable.miaposi_ic_filter_light : R.drawable.miaposi_ic_filter);
            Link2SD.this.sortItem.setIcon(isLightTheme ? R.drawable.miaposi_ic_sort_light : R.drawable.miaposi_ic_sort);
            Link2SD.this.moreItem.setIcon(isLightTheme ? R.drawable.miaposi_ic_more_light : R.drawable.miaposi_ic_more);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sort codes are 1 name, 2 APK size, 3 date, 4 lib size, 5 APK plus dex plus lib, 6 data,
        // 7 dex, 8 total, 9 cache and 10 OBB. onOptionsItemSelected and applySortOrder use the
        // same table, and an unknown code checks nothing here.
        int sortby = Link2SD.this.getPreferences(MODE_PRIVATE).getInt("sortby", 1);
        String filter = Link2SD.this.getPreferences(MODE_PRIVATE).getString("filter", "");

        switch (sortby) {
            case 1:
                menu.findItem(R.id.miaposi_menu_sortby_name).setChecked(true);
                break;

            case 2:
                menu.findItem(R.id.miaposi_menu_sortby_apk_size).setChecked(true);
                break;

            case 3:
                menu.findItem(R.id.miaposi_menu_sortby_date).setChecked(true);
                break;

            case 4:
                menu.findItem(R.id.miaposi_menu_sortby_lib_size).setChecked(true);
                break;

            case 5:
                menu.findItem(R.id.miaposi_menu_sortby_apk_dex_lib_size).setChecked(true);
                break;

            case 6:
                menu.findItem(R.id.miaposi_menu_sortby_data_size).setChecked(true);
                break;

            case 7:
                menu.findItem(R.id.miaposi_menu_sortby_dex_size).setChecked(true);
                break;

            case 8:
                menu.findItem(R.id.miaposi_menu_sortby_total_size).setChecked(true);
                break;

            case 9:
                menu.findItem(R.id.miaposi_menu_sortby_cache_size).setChecked(true);
                break;

            case 10:
                menu.findItem(R.id.miaposi_menu_sortby_obb_size).setChecked(true);
                break;
        }

        // Marks the stored filter's item as checked; the keys "frozen", "movable", "updated" and
        // "encrypted" each map to their own item.
        if (filter.equals("")) {
            menu.findItem(R.id.miaposi_menu_filter_all).setChecked(true);
        } else if (filter.equals("")) {
            menu.findItem(R.id.miaposi_menu_filter_system).setChecked(true);
        } else if (filter.equals("")) {
            menu.findItem(R.id.miaposi_menu_filter_user).setChecked(true);
        } else if (filter.equals("")) {
            menu.findItem(R.id.miaposi_menu_filter_linked).setChecked(true);
        } else if (filter.equals("")) {
            menu.findItem(R.id.miaposi_menu_filter_onSD).setChecked(true);
        } else if (filter.equals("")) {
            menu.findItem(R.id.miaposi_menu_filter_oninternal).setChecked(true);
        } else if (filter.equals("frozen")) {
            menu.findItem(R.id.miaposi_menu_filter_frozen).setChecked(true);
        } else if (filter.equals("movable")) {
            menu.findItem(R.id.miaposi_menu_filter_movable).setChecked(true);
        } else if (filter.equals("updated")) {
            menu.findItem(R.id.miaposi_menu_filter_updated).setChecked(true);
        } else if (filter.equals("encrypted")) {
            menu.findItem(R.id.miaposi_menu_filter_encrypted).setChecked(true);
        }

        // Returning true keeps the menu displayable.
        return true;
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Every branch acts on selectedEntry, set when the context menu was built. The method
        // returns true even for ids it passes on to the superclass.
        switch (item.getItemId()) {
            case R.string.miaposi_create_link:
                CommonHelper.linkAppToSd(this, selectedEntry);
                break;

            case R.string.miaposi_remove_link:
                CommonHelper.unlinkAppFromSd(this, selectedEntry);
                break;

            case R.string.miaposi_movetoSD:
                CommonHelper.promptMoveToSd(this, selectedEntry);
                break;

            case R.string.miaposi_movetophone:
                CommonHelper.promptMoveToPhone(this, selectedEntry);
                break;

            case R.string.miaposi_uninstall:
                CommonHelper.uninstallApp(this, selectedEntry);
                break;

            case R.string.miaposi_launch:
                CommonHelper.launchApp(this, selectedEntry);
                break;

            case R.string.miaposi_view_on_market:
                CommonHelper.openMarket(this, Link2SD.selectedEntry.packageInfo.packageName);
                break;

            case R.string.miaposi_manage:
                CommonHelper.openAppSettings(this, Link2SD.selectedEntry);
                break;

            case R.string.miaposi_share:
                CommonHelper.shareLink(this, Link2SD.selectedEntry.displayName, Link2SD.selectedEntry.packageInfo.packageName);
                break;

            case R.string.miaposi_reinstall:
                CommonHelper.openApkFile(this, Link2SD.selectedEntry);
                break;

            case R.string.miaposi_clear_data:
                new AppCacheManager(this).clearAppData(Link2SD.selectedEntry);
                break;

            case R.string.miaposi_clear_cache:
                new AppCacheManager(this).clearAppCache(Link2SD.selectedEntry);
                break;

            case R.string.miaposi_freeze:
                // Freeze and unfreeze share one call that differs only in the mode constant.
                new AppLinkManager(this).freezePackage(Link2SD.selectedEntry, CommonHelper.freezeMode);
                break;

            case R.string.miaposi_unfreeze:
                new AppLinkManager(this).freezePackage(Link2SD.selectedEntry, CommonHelper.unfreezeMode);
                break;

            case R.string.miaposi_convert_to_user_app:
                // Mode 0 converts to a user app. Mode 1 is used both for converting to a system
                // app and for integrating an update into the system.
                new AppLinkManager(this).showConvertDialog(Link2SD.selectedEntry, 0);
                break;

            case R.string.miaposi_convert_to_system_app:
                new AppLinkManager(this).showConvertDialog(Link2SD.selectedEntry, 1);
                break;

            case R.string.miaposi_integrate_to_system:
                new AppLinkManager(this).showConvertDialog(Link2SD.selectedEntry, 1);
                break;

            default:
                super.onContextItemSelected(item);
                break;
        }

        return true;
    }

    private void setupSlidingMenu() {
        int backcolor;
        // The drawer list background follows the theme, so the list stays readable over the
        // content.
        if (isLightTheme) {
            backcolor = this.getResources().getColor(R.color.abs__background_holo_light);
        } else {
            backcolor = this.getResources().getColor(R.color.slidingmenu_dark_background);
        }
        slidingMenuListView.setBackgroundColor(backcolor);

        menuItems = new ArrayList();
        menuItems.add(new IndexedName(this.getString(R.string.miaposi_refresh_menu), 1));
        menuItems.add(new IndexedName(this.getString(R.string.miaposi_recreate_mount_scripts_menu), 2));
        menuItems.add(new IndexedName(this.getString(R.string.miaposi_relink_apk_files), 3));
        menuItems.add(new IndexedName(this.getString(R.string.miaposi_relink_lib_files), 4));
        menuItems.add(new IndexedName(this.getString(R.string.miaposi_link_dex_files), 5));
        menuItems.add(new IndexedName(this.getString(R.string.miaposi_cleanup_sdext2), 6));
        menuItems.add(new IndexedName(this.getString(R.string.miaposi_cleanup_dalvik), 7));
        menuItems.add(new IndexedName(this.getString(R.string.miaposi_clear_app_cache), 8));
        menuItems.add(new IndexedName(this.getString(R.string.miaposi_quick_reboot), 9));

        slidingMenuAdapter = new DrawerMenuAdapter(this, menuItems);

        // Clicks on drawer items go to ItemClickListener, separate from the app list's handler in
        // this class.
        slidingMenuListView.setOnItemClickListener(new ItemClickListener(this, null));
        slidingMenuListView.setAdapter(slidingMenuAdapter);

        slidingMenuToggle = new DrawerToggleListener(this, this, slidingMenuLayout, R.drawable.miaposi_ic_drawer, 0, 0);
        slidingMenuLayout.setDrawerListener(slidingMenuToggle);

        // The home button inside the custom title gets its own listener, since the title is a
        // custom view.
        findViewById(R.id.miaposi_home_button).setOnClickListener(new DrawerButtonClickListener(this));
    }

    private void restartActivity() {
        // The flag is static and would still be true in the new instance, so it is cleared first;
        // otherwise each onResume would restart again.
        restartRequested = false;
        Intent intent = getIntent();
        // The same intent is reused so the new instance starts the way this one did, without a
        // transition animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }

    private void clearActionModeTitle() {
        // Looks up the platform action-mode close button by name in the "android" package, and
        // falls back to ActionBarSherlock's own button when that lookup finds nothing.
        View closeButton = findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "", "android"));
        if (closeButton == null) {
            closeButton = findViewById(R.id.abs__action_mode_close_button);
        }

        if (closeButton != null) {
            LinearLayout closeButtonLayout = (LinearLayout) closeButton;
            // The button is treated as a LinearLayout whose second child is its text. Blanking
            // that text leaves only the icon, so the title set later shows the selection count
            // alone.
            if (closeButtonLayout.getChildCount() > 1) {
                if (closeButtonLayout.getChildAt(1) != null) {
                    TextView closeButtonText = (TextView) closeButtonLayout.getChildAt(1);
                    closeButtonText.setText(null);
                }
            }
        }
    }

    public void loadAppList() {
        // The list view is looked up and wired only once; each call then starts a new LoadAppsTask
        // with this activity as its context.
        if (Link2SD.this.appListView == null) {
            Link2SD.this.appListView = (ListView) findViewById(R.id.miaposi_listApps);
            Link2SD.this.appListView.setFastScrollEnabled(true);
            Link2SD.this.appListView.setOnItemClickListener(this);
        }
        (new LoadAppsTask(this, null)).execute(new Context[]{this});
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            // While the loading screen is visible, Back is consumed so the load cannot be left
            // halfway; with the drawer open, Back only closes the drawer.
            case KeyEvent.KEYCODE_BACK:
                if (loadingContainer.getVisibility() == View.VISIBLE) {
                    return true;
                }

                if (slidingMenuLayout.isDrawerOpen(slidingMenuListView)) {
                    slidingMenuLayout.closeDrawer(slidingMenuListView);
                    return true;
                }
                break;

            // The search key is always consumed. It expands search only when the search item
            // exists, multi-select is off and the drawer is closed.
            case KeyEvent.KEYCODE_SEARCH:
                if (Link2SD.this.searchItem != null && !multiSelectMode && !slidingMenuLayout.isDrawerOpen(slidingMenuListView)) {
                    if (!searchItem.isActionViewExpanded()) {
                        searchItem.expandActionView();
                    }
                }
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is ignored in multi-select, and while the drawer is locked or open, both on
        // press and on release.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // bypass menu handling
            if (multiSelectMode || drawerLocked || slidingMenuLayout.isDrawerOpen(slidingMenuListView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (multiSelectMode || drawerLocked || slidingMenuLayout.isDrawerOpen(slidingMenuListView)) {
                return true;
            }
            // On release the more submenu is opened programmatically; this needs optionsMenu,
            // which exists only after onCreateOptionsMenu.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (optionsMenu != null) {
                    optionsMenu.performIdentifierAction(R.id.miaposi_menu_more, 0);
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Everything except the home item reports handled, even ids passed on to the superclass.
        boolean ret = true;
        SharedPreferences pref = Link2SD.this.getPreferences(MODE_PRIVATE);

        // The home item toggles the drawer.
        if (item.getItemId() == android.R.id.home) {
            if (slidingMenuLayout.isDrawerOpen(slidingMenuListView)) {
                this.slidingMenuLayout.closeDrawer(slidingMenuListView);
            } else {
                this.slidingMenuLayout.openDrawer(slidingMenuListView);
            }
            ret = super.onOptionsItemSelected(item);

        } else {
            switch (item.getItemId()) {
                case R.id.miaposi_menu_search:
                    if (Link2SD.this.searchItem != null) {
                        if (searchItem.isActionViewExpanded()) {
                            searchItem.collapseActionView();
                        } else {
                            searchItem.expandActionView();
                        }
                    }
                    break;

                case R.id.miaposi_more:
                    slidingMenuLayout.openDrawer(slidingMenuListView);
                    break;

                case R.id.miaposi_menu_filter_all:
                    // Each filter choice is committed before applyFilter runs, because applyFilter
                    // reads the key back from the same preferences; the choice also persists for
                    // later launches.
                    pref.edit().putString("filter", "").commit();
                    applyFilter();
                    // setChecked flips the item's current state.
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_filter_system:
                    pref.edit().putString("filter", "").commit();
                    applyFilter();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_filter_user:
                    pref.edit().putString("filter", "").commit();
                    applyFilter();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_filter_linked:
                    pref.edit().putString("filter", "").commit();
                    applyFilter();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_filter_onSD:
                    pref.edit().putString("filter", "").commit();
                    applyFilter();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_filter_oninternal:
                    pref.edit().putString("filter", "").commit();
                    applyFilter();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_filter_frozen:
                    pref.edit().putString("filter", "frozen").commit();
                    applyFilter();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_filter_movable:
                    pref.edit().putString("filter", "movable").commit();
                    applyFilter();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_filter_updated:
                    pref.edit().putString("filter", "updated").commit();
                    applyFilter();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_filter_encrypted:
                    pref.edit().putString("filter", "encrypted").commit();
                    applyFilter();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_sortby_name:
                    // Each sort choice stores its code from the table in onPrepareOptionsMenu and
                    // sorts at once; these direct calls need appAdapter to be set.
                    pref.edit().putInt("sortby", 1).commit();
                    sortByName();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_sortby_date:
                    pref.edit().putInt("sortby", 3).commit();
                    sortByDate();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_sortby_apk_size:
                    pref.edit().putInt("sortby", 2).commit();
                    sortByApkSize();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_sortby_lib_size:
                    pref.edit().putInt("sortby", 4).commit();
                    sortByLibSize();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_sortby_dex_size:
                    pref.edit().putInt("sortby", 7).commit();
                    sortByDexSize();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_sortby_data_size:
                    pref.edit().putInt("sortby", 6).commit();
                    sortByDataSize();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_sortby_cache_size:
                    pref.edit().putInt("sortby", 9).commit();
                    sortByCacheSize();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_sortby_obb_size:
                    pref.edit().putInt("sortby", 10).commit();
                    sortByObbSize();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_sortby_apk_dex_lib_size:
                    pref.edit().putInt("sortby", 5).commit();
                    sortByApkDexLibSize();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_menu_sortby_total_size:
                    pref.edit().putInt("sortby", 8).commit();
                    sortByTotalSize();
                    item.setChecked(item.isChecked() ? false : true);
                    break;

                case R.id.miaposi_multiselect:
                    // The returned mode is kept so row clicks and select-all can put the count in
                    // its title; the close button's label is blanked right after.
                    Link2SD.this.actionMode = startActionMode(new MultiSelectCallback(this, null));
                    clearActionModeTitle();
                    break;

                case R.id.miaposi_storage:
                    Intent intent = new Intent();
                    intent.setClass(Link2SD.this, StorageInfo.class);
                    this.startActivity(intent);
                    break;

                case R.id.miaposi_settings:
                    // Settings are opened with the base context.
                    startActivity(new Intent(getBaseContext(), Preferences.class));
                    break;

                case R.id.miaposi_aboutmenu:
                    CommonHelper.showAboutDialog(this, 1);
                    break;

                default:
                    super.onOptionsItemSelected(item);
            }
        }

        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale is applied again after each configuration change so resources keep the app's
        // chosen language.
        CommonHelper.applyLocale(this);
    }

    private void applySortOrder() {
        // Does nothing before an adapter exists. For example, stored code 6 calls sortByDataSize,
        // while 0 or 11 fall through to sorting by name.
        if (Link2SD.this.appAdapter != null) {
            int sort = Link2SD.this.getPreferences(MODE_PRIVATE).getInt("sortby", 1);

            switch (sort) {
                case 1:
                    sortByName();
                    break;
                case 2:
                    sortByApkSize();
                    break;
                case 3:
                    sortByDate();
                    break;
                case 4:
                    sortByLibSize();
                    break;
                case 5:
                    sortByApkDexLibSize();
                    break;
                case 6:
                    sortByDataSize();
                    break;
                case 7:
                    sortByDexSize();
                    break;
                case 8:
                    sortByTotalSize();
                    break;
                case 9:
                    sortByCacheSize();
                    break;
                case 10:
                    sortByObbSize();
                    break;
                default:
                    sortByName();
                    break;
            }
        }
    }

    private void applyFilter() {
        // The filter key goes to the adapter's Filter, which reports back through
        // FilterCountListener along with the same key; any exception here is ignored.
        if (appAdapter != null) {
            try {
                SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
                String filter = pref.getString("filter", "");
                appAdapter.getFilter().filter(filter, new FilterCountListener(this, filter));
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Each sortBy method sorts the adapter in place with its own comparator. appAdapter must
     * already be set, and only applySortOrder checks this.
     */
    private void sortByName() {
        appAdapter.sort(new NameComparator(this));
    }

    private void sortByApkSize() {
        appAdapter.sort(new ApkSizeComparator(this));
    }

    private void sortByLibSize() {
        appAdapter.sort(new LibSizeComparator(this));
    }

    private void sortByDexSize() {
        appAdapter.sort(new DexSizeComparator(this));
    }

    private void sortByDataSize() {
        appAdapter.sort(new DataSizeComparator(this));
    }

    private void sortByCacheSize() {
        appAdapter.sort(new CacheSizeComparator(this));
    }

    private void sortByObbSize() {
        appAdapter.sort(new ObbSizeComparator(this));
    }

    private void sortByApkDexLibSize() {
        appAdapter.sort(new CombinedSizeComparator(this));
    }

    private void sortByTotalSize() {
        appAdapter.sort(new TotalSizeComparator(this));
    }

    private void sortByDate() {
        appAdapter.sort(new DateComparator(this));
    }

    /**
     * Returns true only when the second partition is already mounted at sdExtPath. Otherwise it
     * records whether external storage is missing or probes for a partition, and returns false in
     * both cases; an unreadable mount table or any exception also yields false.
     */
    private boolean checkSdCard() {
        boolean okay = false;

        try {
            String mountInfo = CommonHelper.readFileText(CommonHelper.mountsFilePath);
            if (mountInfo != null) {
                updateMountFlags(mountInfo);

                // /system options
                try {
                    // Finds the system partition's line. For the text "a\n/dev/block/x /system
                    // ext4 ro\n", the substring ends right after "/system", the last newline
                    // before it is found, and "/dev/block/x /system" is kept before the replace
                    // below. A parse failure leaves the previous value.
                    String rootPath = Environment.getRootDirectory().toString();
                    int rootIndex = mountInfo.indexOf(" " + rootPath + " ");
                    String rootMountInfo = mountInfo.substring(0, rootIndex + rootPath.length() + 1);
                    rootIndex = rootMountInfo.lastIndexOf(newline);
                    String rootMountLine = rootMountInfo.substring(rootIndex + 1);
                    systemMountPoint = rootMountLine.replace(new String(new char[]{}), " ");
                } catch (Exception e) {
                    // ignore
                }

                // When the partition is not yet mounted, missing external storage sets noStorage.
                // Otherwise the device paths are rebuilt from scratch and hasSdExt records whether
                // findVfatMount found a partition.
                if (!sdExtMounted) {
                    boolean sdcardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

                    if (!sdcardMounted) {
                        Link2SD.noStorage = true;
                    } else {
                        blockDevicePath = new StringBuilder();
                        Link2SD.voldDevicePath = new StringBuilder();
                        Link2SD.hasSdExt = CommonHelper.findVfatMount(this, blockDevicePath, Link2SD.voldDevicePath);
                    }

                } else {
                    // Already mounted means the partition exists, so hasSdExt is set and the check
                    // succeeds.
                    Link2SD.hasSdExt = true;
                    okay = true;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return okay;
    }

    /**
     * Writes a boot-time mount script into private files, then a run script that mounts the
     * partition now, installs boot hooks pointing at the mount script and brackets those steps
     * with commands on the system mount point. It runs that script in the root shell and returns
     * true only on success. A failure either sets lastError or clears rootAccess, and the run
     * script is deleted on every path.
     */
    private boolean writeMountScript(boolean isRoot) {
        String runScriptName = new String(new char[]{});

        try {

            // Done before any shell command in this method runs.
            CommonHelper.installNativeBinary(Link2SD.this);

            String followUpCommand = new String(new char[]{});
            String scriptHeader = new String(new char[]{});
            String scriptSecondLine = new String(new char[]{});
            String recoveryScriptPath = new String(new char[]{});
            String scriptDirPath = new String(new char[]{});
            String sdDirName = new String(new char[]{});
            String prepend = new String(new char[]{});
            String basePathCommand = CommonHelper.utilCommand + " " + new String(new char[]{});

            String mountOptions;
            // For vfat, uid and gid 1000 own every file. Files get mode 644 and directories 775,
            // because umask 133 and dmask 0002 clear those bits from 777.
            if ("vfat".equals(Link2SD.sdExtFileSystem)) {
                mountOptions = " -o rw,uid=1000,gid=1000,umask=133,dmask=0002 ";
            } else {
                mountOptions = "";
            }
            // The two mount commands differ only in the device, vold path first and block path
            // second, so each generated script can fall back from one to the other.
            String mountCommand1 = prepend + new String(new char[]{}) + Link2SD.sdExtFileSystem + mountOptions + Link2SD.voldDevicePath + " " + Link2SD.sdExtPath;
            String mountCommand2 = prepend + new String(new char[]{}) + Link2SD.sdExtFileSystem + mountOptions + Link2SD.blockDevicePath + " " + Link2SD.sdExtPath;
            // The run script starts with a shebang naming the shell that ShellSession uses.
            String runScript = "#!" + ShellSession.shellPath + newline;
            // Cleared so an error from an earlier run is not reported again.
            Link2SD.lastError = "";

            // mount script written to the app's files
            String script = "echo \"$(date) mounting...\" > $LOG" + newline;

            // If this optional file exists, a line naming it is put before the mount commands.
            String checkFilename = new String(new char[]{});
            File checkFile = new File(checkFilename);
            if (checkFile.exists()) {
                script += new String(new char[]{}) + checkFilename + newline;
            }

            // The boot-time script logs its start, tries both mount commands and logs the finish.
            // On KitKat and newer it also resets /data/dalvik-cache to mode 771.
            script += mountCommand1 + "" + newline + newline;
            script += mountCommand2 + "" + newline + newline;
            script += prepend + "" + newline;
            script += "echo \"$(date) mount finished\" >> $LOG" + newline;

            if (CommonHelper.isKitKatOrNewer()) {
                script += "chmod 771 /data/dalvik-cache" + newline;
            }

            // MODE_PRIVATE overwrites any earlier script. The file stays after this method
            // returns, because the boot hooks refer to it by path.
            FileOutputStream fos = Link2SD.this.openFileOutput(Link2SD.scriptFileName, MODE_PRIVATE);
            fos.write(script.getBytes());
            fos.close();

            // Mount flags are refreshed from the current mount table, so the run script handles
            // only mount points that are mounted right now.
            String text = CommonHelper.readFileText(CommonHelper.mountsFilePath);
            if (text != null) {
                updateMountFlags(text);
            }

            // Prepares sdExtPath directly in the session, setting mode 771 among other commands on
            // it, then sets SELinux contexts.
            CommonHelper.shell.runInSession(new String(new char[]{}) + Link2SD.sdExtPath);
            CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 771 " + Link2SD.sdExtPath);
            CommonHelper.shell.runInSession(CommonHelper.utilCommandWithOption + "" + Link2SD.sdExtPath);
            CommonHelper.setSelinuxContexts();

            // For each of the four mount points currently mounted, the base-path command and its
            // follow-up are emitted before anything else.
            if (Link2SD.sdExtMounted) {
                runScript += basePathCommand + Link2SD.sdExtPath + newline;
                runScript += followUpCommand + newline;
            }

            if (Link2SD.systemSdMounted) {
                runScript += basePathCommand + "/system/sd" + newline;
                runScript += followUpCommand + newline;
            }

            if (Link2SD.sdRootMounted) {
                runScript += basePathCommand + "" + newline;
                runScript += followUpCommand + newline;
            }

            if (Link2SD.dataSdMounted) {
                runScript += basePathCommand + "/data/sd" + newline;
                runScript += followUpCommand + newline;
            }

            // From here on, set -e stops the run script at the first failing command. A failed
            // mount therefore ends it before any boot hook is touched, and the session reports
            // failure.
            runScript += "set -e" + newline;
            runScript += mountCommand1 + newline;
            runScript += basePathCommand + Link2SD.sdExtPath + newline;

            // Skipped when checkSdCard never parsed the system line.
            if (Link2SD.systemMountPoint != null) {
                runScript += prepend + " " + new String(new char[]{}) + Link2SD.systemMountPoint + newline;
            }

            // recovery script
            if (!(Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung")) && !CommonHelper.isJellyBeanOrNewer()) {
                // The recovery hook is written only on non-Samsung devices before Jelly Bean. If
                // the recovery script exists and its companion path does not, a line naming both
                // is emitted first; the script is then rewritten with the header lines, a LOG
                // variable and a line naming the mount script, and set to mode 755.
                if (new File(recoveryScriptPath).exists()
                        && !new File(recoveryScriptPath + new String(new char[]{})).exists()) {
                    runScript += new String(new char[]{}) + recoveryScriptPath + ">" + recoveryScriptPath
                            + new String(new char[]{}) + newline;
                }
                runScript += "echo \"" + scriptHeader + "\" > " + recoveryScriptPath + newline;
                runScript += "echo \"" + scriptSecondLine + "\" >> " + recoveryScriptPath + newline;
                runScript += "echo \"LOG=/" + Link2SD.dataDirName + "/link2sd-install-recovery.log\" >> " + recoveryScriptPath + newline;
                runScript += new String(new char[]{}) + getFilesDir() + "/" + Link2SD.scriptFileName + " >> " + recoveryScriptPath + newline;
                runScript += CommonHelper.utilCommandWithAltOption + " 755 " + recoveryScriptPath + newline;
            }

            // script in the extra script directory
            File scriptDir = new File(scriptDirPath);
            // If the extra script directory exists, a hook named sdDirName is written there the
            // same way and made executable.
            if (scriptDir.exists() && scriptDir.isDirectory()) {
                String scriptPath = scriptDirPath + "/" + sdDirName;
                runScript += "echo \"" + scriptHeader + "\" > " + scriptPath + newline;
                runScript += "echo \"" + scriptSecondLine + "\" >> " + scriptPath + newline;
                runScript += "echo \"LOG=/" + Link2SD.dataDirName + "" + scriptPath + newline;
                runScript += new String(new char[]{}) + getFilesDir() + "/" + Link2SD.scriptFileName + " >> " + scriptPath + newline;
                runScript += CommonHelper.utilCommandWithAltOption + " 755 " + scriptPath + newline;
            }

            // wrapper for the boot binary in /system/bin
            String mountFileName = new String(new char[]{});
            // The boot binary's wrapper is first assembled in private files and then put in place
            // of the binary.
            String initCommand = getFilesDir() + "/" + mountFileName;
            String initFileName = "/system/bin/" + mountFileName;
            String initBinName = "/system/bin/" + mountFileName + ".bin";

            File initFile = new File(initFileName);
            // The line naming the binary and its .bin path is emitted only when no .bin exists yet
            // and the binary is over 1000 bytes. File.length returns 0 for a missing file, and a
            // 300-byte wrapper from an earlier run fails the size test, so neither case triggers
            // it.
            if (!(new File(initBinName).exists()) && initFile.length() > 1000L) {
                runScript += CommonHelper.getExternalDirPath() + " " + initFileName + " " + initBinName + newline;
            }

            // The wrapper logs to its own LOG file, runs the mount script and then execs the saved
            // .bin, so the original binary still runs after mounting.
            runScript += "echo \"" + scriptHeader + "\" > " + initCommand + newline;
            runScript += "echo \"" + scriptSecondLine + "\" >> " + initCommand + newline;
            runScript += "echo \"LOG=/" + Link2SD.dataDirName + "" + mountFileName + ".log\" >> " + initCommand + newline;
            runScript += new String(new char[]{}) + getFilesDir() + "/" + Link2SD.scriptFileName + " >> " + initCommand + newline;
            runScript += "echo \"echo " + mountFileName + ".bin launched >> \\$LOG\" >> " + initCommand + newline;
            runScript += "echo \"exec " + initBinName + "\" >> " + initCommand + newline;
            // The service is stopped and given 2 seconds before its file is replaced. The wrapper
            // is then set to mode 755 and the service started again.
            runScript += "stop " + mountFileName + newline;
            runScript += "sleep 2" + newline;
            runScript += new String(new char[]{}) + " " + initCommand + ">" + initFileName + newline;
            runScript += CommonHelper.utilActionCommand + " " + initCommand + newline;
            runScript += CommonHelper.utilCommandWithOption + " 0.2000 " + initFileName + newline;
            runScript += CommonHelper.utilCommandWithAltOption + " 755 " + initFileName + newline;
            runScript += "start " + mountFileName + newline;

            if (Link2SD.systemMountPoint != null) {
                runScript += prepend + " " + new String(new char[]{}) + Link2SD.systemMountPoint + newline;
            }

            // The run script is set to mode 770 and executed in the same root session; its result
            // decides the return value.
            fos = openFileOutput(runScriptName, MODE_PRIVATE);
            fos.write(runScript.getBytes());
            fos.close();

            CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 " + getFilesDir() + "/" + runScriptName);
            CommandResult com = CommonHelper.shell.runInSession(getFilesDir() + "/" + runScriptName);

            // An error carrying the marker that hasMarker detects clears rootAccess. Any other
            // error is saved after removing the script path and stripText.
            if (!com.isSuccess()) {
                if (CommonHelper.hasMarker(com.error)) {
                    Link2SD.rootAccess = false;
                    return false;
                }
                Link2SD.lastError = com.error.replace(getFilesDir() + "/" + runScriptName, "").replace(stripText, "");
                return false;
            }

            Link2SD.mountScriptsCreated = true;

        } catch (Exception e) {
            // An exception without a message leaves lastError empty; the method still returns
            // false.
            if (e.getMessage() != null) {
                Link2SD.lastError = e.getMessage().replace(getFilesDir() + "/" + runScriptName, "").replace(stripText, "");
            }
            return false;
        } finally {
            // finally runs on every path, including the early returns, so the run script never
            // stays on disk and the closing command on systemMountPoint always runs.
            deleteFile(runScriptName);
            CommonHelper.shell.runInSession(new String(new char[]{}) + Link2SD.systemMountPoint);
        }

        return true;
    }

    /**
     * Flags come from plain substring tests on the mount table. A space on each side makes "
     * /system/sd " match only that mount point and not, say, /system/sdcard.
     */
    private static void updateMountFlags(String mountInfo) {
        sdExtMounted = (mountInfo.indexOf(" " + Link2SD.sdExtPath + " ") > -1);
        systemSdMounted = (mountInfo.indexOf(" /system/sd ") > -1);
        sdRootMounted = (mountInfo.indexOf( "") > -1);
        dataSdMounted = (mountInfo.indexOf(" /data/sd ") > -1);
    }

    /**
     * Walks the adapter, so only rows visible under the current filter are marked, skipping system
     * apps and this app. For example, 40 visible rows with 12 system apps plus this one give a
     * count of 27. Requires actionMode and ownPackageInfo to be set.
     */
    private void selectAllApps() {
        Link2SD.selectedCount = 0;
        int count = appAdapter.getCount();
        for (int i = 0; i < count; i++) {
            PackageEntry pApp = appAdapter.getEntry(i);
            if (!pApp.isSystemApp
                    && pApp.packageInfo.packageName.compareTo(Link2SD.ownPackageInfo.packageName) != 0
                    ) {
                pApp.isSelected = true;
                Link2SD.selectedCount++;
            }
        }
        // Message 3 tells the handler to redraw after the bulk change.
        uiHandler.sendEmptyMessage(3);
        Link2SD.this.actionMode.setTitle("" + Link2SD.selectedCount);
    }

    /**
     * Clears marks on visible rows only; entries hidden by the filter keep theirs, unlike in
     * resetSelections.
     */
    private void clearAllSelections() {
        int count = appAdapter.getCount();
        for (int i = 0; i < count; i++) {
            PackageEntry pApp = appAdapter.getEntry(i);
            if (pApp.isSelected) {
                pApp.isSelected = false;
            }
        }
        uiHandler.sendEmptyMessage(3);
        selectedCount = 0;
        Link2SD.this.actionMode.setTitle("");
    }

    /**
     * Clears marks on every entry, including filtered-out ones, then ends multi-select and zeroes
     * the count. The handler may not exist yet, hence the null check.
     */
    private void resetSelections() {
        for (Object o : appEntries) {
            PackageEntry next = (PackageEntry) o;
            if (next.isSelected) {
                next.isSelected = false;
            }
        }
        if (Link2SD.uiHandler != null) {
            uiHandler.sendEmptyMessage(3);
        }
        multiSelectMode = false;
        selectedCount = 0;
    }

    /**
     * Counts marked entries across appEntries, not just visible ones. With none a toast appears;
     * otherwise LinkConfirm opens with the action code in the "whatfor" extra.
     */
    private void startLinkConfirm(int action) {
        int counter = 0;
        for (Object o : appEntries) {
            PackageEntry thisEntry = (PackageEntry) o;
            if (thisEntry.isSelected) {
                counter += 1;
            }
        }

        if (counter == 0) {
            Toast.makeText(Link2SD.this, R.string.miaposi_no_selection, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            intent.setClass(Link2SD.this, LinkConfirm.class);
            intent.putExtra("whatfor", action);
            startActivity(intent);
        }
    }

    /**
     * Asks which file system the second partition uses, after checking external storage and
     * probing for the partition. offerDontAskAgain adds a checkbox stored under
     * "dont_ask_second_partition" in the default shared preferences, not in the activity's private
     * ones.
     */
    private void showPartitionDialog(boolean offerDontAskAgain) {

        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            showAlertResource(R.string.miaposi_ext_alert_title, R.string.miaposi_no_sdcard);
        } else {

            Link2SD.blockDevicePath = new StringBuilder();
            Link2SD.voldDevicePath = new StringBuilder();
            // Device paths are rebuilt on each call so a failed probe cannot reuse old ones. On
            // failure the message starts with the block device path.
            Link2SD.hasSdExt = CommonHelper.findVfatMount(this, Link2SD.blockDevicePath, Link2SD.voldDevicePath);

            if (!Link2SD.hasSdExt) {

                String message = "";
                if (Link2SD.blockDevicePath != null) {
                    message = (Link2SD.blockDevicePath + ": device not found[br][br]");
                }

                message += (getResources().getString(R.string.miaposi_ext_alert));
                showAlert(R.string.miaposi_ext_alert_title, message);
            } else {
                String[] partitionChoices = new String[]{
                        "", "", "", ("")
                };

                // The first choice is stored before the dialog shows, matching the initially
                // checked item 0, so pressing OK without touching the list still sets a file
                // system. ItemSelectListener replaces it on a new choice and StartMountListener
                // acts on OK.
                Link2SD.sdExtFileSystem = partitionChoices[0];
                AlertDialog.Builder builder = new AlertDialog.Builder(Link2SD.this);
                builder.setTitle(R.string.miaposi_ext_type_question);
                if (offerDontAskAgain) {
                    LayoutInflater inflater = LayoutInflater.from(Link2SD.this);
                    View dontAskAgainLayout = inflater.inflate(R.layout.miaposi_dont_ask_again, null);
                    CheckBox dontAskAgainCheckBox = (CheckBox) dontAskAgainLayout.findViewById(R.id.miaposi_dont_ask_again);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Link2SD.this);
                    boolean dontAsk = preferences.getBoolean("dont_ask_second_partition", false);
                    dontAskAgainCheckBox.setChecked(dontAsk);
                    dontAskAgainCheckBox.setOnClickListener(new SaveCheckedPreferenceListener(this, dontAskAgainCheckBox));
                    builder.setView(dontAskAgainLayout);
                }
                // Back cannot dismiss it; only OK or Cancel closes it.
                builder.setCancelable(false);
                builder.setSingleChoiceItems(partitionChoices, 0, new ItemSelectListener(this, partitionChoices));
                builder.setPositiveButton(R.string.miaposi_ok, new StartMountListener(this));
                builder.setNegativeButton(R.string.miaposi_cancel, null);
                builder.show();
            }
        }
    }

    /**
     * Fills appEntries from PackageManager. The label database is opened once to count rows, then
     * kept open for the whole loop only when saved labels exist; an SQLException during the count
     * means labels are loaded without the database.
     */
    private void loadPackages() {
        try {
            Link2SD.this.appDatabase = new AppDatabase(Link2SD.this);
            appDatabase.open();
            Link2SD.hasSavedLabels = (appDatabase.countApps() > 0);
            appDatabase.close();
        }
        catch (SQLException e) {
            Link2SD.hasSavedLabels = false;
        }

        // Each package is read with disabled components and signatures, and every entry is given
        // the default activity icon to start with.
        PackageManager pkManager = getPackageManager();
        List<PackageInfo> packages = pkManager.getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_SIGNATURES);
        Drawable defaultIcon = pkManager.getDefaultActivityIcon();

        if (hasSavedLabels) {
            appDatabase.open();
        }

        // Sizes are refreshed for every package, but cache sizes are requested only for the
        // package named last in the list. The list must not be empty, since get(size - 1) runs
        // unconditionally.
        String lastPackName = packages.get(packages.size()-1).packageName;

        for (int i = 0; i < packages.size(); i++) {
            PackageEntry pEntry = new PackageEntry(this, packages.get(i), defaultIcon);
            boolean doCacheSizes = packages.get(i).packageName.equals(lastPackName);
            pEntry.refreshSizes(packages.get(i), doCacheSizes);

            if (Link2SD.hasSavedLabels) {
                // An empty stored label means the package is new to the database. Its label is
                // then loaded from PackageManager and saved, so the next load finds it.
                String displayName = appDatabase.getLabel(packages.get(i).packageName);
                if (displayName.length() == 0) {
                    displayName = packages.get(i).applicationInfo.loadLabel(Link2SD.this.getPackageManager()).toString();
                    appDatabase.insertApp(packages.get(i).packageName, displayName);
                }
                pEntry.displayName = displayName;
            }

            appEntries.add(pEntry);
        }

        // Closed only if it was opened above.
        if (hasSavedLabels) {
            appDatabase.close();
        }

    }

    /**
     * Adds a newly installed package to both the master list and the adapter while holding the
     * adapter's lock. It then applies the filter and sort again so the row lands in place; an
     * unknown package name is ignored.
     */
    private void addAppPackage(String packName) {
        if (this.appAdapter != null) {
            synchronized (Link2SD.this.appAdapter) {
                try {
                    PackageManager pkManager = this.getPackageManager();
                    PackageInfo newPackage = pkManager.getPackageInfo(packName, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
                    Drawable sIcon;
                    try {
                        // An OutOfMemoryError while loading the icon falls back to the default
                        // activity icon instead of failing the add.
                        sIcon = newPackage.applicationInfo.loadIcon(pkManager);
                    } catch (OutOfMemoryError e) {
                        sIcon = pkManager.getDefaultActivityIcon();
                    }

                    PackageEntry pEntry = new PackageEntry(this, newPackage, sIcon);
                    pEntry.displayName = newPackage.applicationInfo.loadLabel(pkManager).toString();
                    pEntry.refresh(newPackage);
                    appEntries.add(pEntry);
                    this.appAdapter.add(pEntry);
                    applyFilter();
                    applySortOrder();
                } catch (PackageManager.NameNotFoundException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Removes the first entry matching the package name from both the master list and the adapter,
     * using the iterator so the loop stays valid, then filters again. A name with no match changes
     * nothing.
     */
    private void removeAppPackage(String packName) {
        if (this.appAdapter != null) {
            synchronized (Link2SD.this.appAdapter) {
                try {
                    Iterator it = appEntries.iterator();
                    while (it.hasNext()) {
                        PackageEntry pApp = (PackageEntry) it.next();
                        if (pApp.packageInfo.packageName.equals(packName)) {
                            it.remove();
                            Link2SD.this.appAdapter.remove(pApp);
                            Link2SD.this.appAdapter.notifyDataSetChanged();
                            applyFilter();
                            break;
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * While loading, only the loading container shows; afterwards the filter title and the list
     * return and the list takes focus.
     */
    private void showLoadingState(boolean loading) {
        if (loading) {
            titleFilterLayout.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
        } else {
            titleFilterLayout.setVisibility(View.VISIBLE);
            loadingContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
            listContainer.requestFocus();
        }
    }

    /**
     * Needs filterItem, sortItem and moreItem from onCreateOptionsMenu. Shown items are forced
     * into the action bar, while hidden ones are also disabled and never shown as actions.
     */
    private void setActionItemsVisible(boolean show) {
        if (show) {
            Link2SD.this.filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            Link2SD.this.sortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            Link2SD.this.moreItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            Link2SD.this.filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            Link2SD.this.sortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            Link2SD.this.moreItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        Link2SD.this.filterItem.setEnabled(show);
        Link2SD.this.sortItem.setEnabled(show);
        Link2SD.this.moreItem.setEnabled(show);

        Link2SD.this.filterItem.setVisible(show);
        Link2SD.this.sortItem.setVisible(show);
        Link2SD.this.moreItem.setVisible(show);
    }

    /**
     * Hides the action items, keeps the drawer closed and locked, and sets drawerLocked so the
     * menu key is ignored.
     */
    private void lockDrawer() {
        setActionItemsVisible(false);
        slidingMenuLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLocked = true;
    }

    /**
     * Reverses lockDrawer, then clears the search text and applies the stored filter again so the
     * full filtered list returns.
     */
    private void unlockDrawer() {
        setActionItemsVisible(true);
        slidingMenuLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        Link2SD.this.listContainer.requestFocus();
        drawerLocked = false;
        filterQuery = "";
        applyFilter();
    }

    /**
     * Returns the adapter it stores, so a caller can assign and use it in one expression.
     */
    public static PackageListAdapter setAppAdapter(Link2SD pActivity, PackageListAdapter pAdapter) {
        pActivity.appAdapter = pAdapter;
        return pAdapter;
    }

    /**
     * Called when a partition choice is made; writeMountScript reads the stored value.
     */
    public static String setSdExtFileSystem(String pPartition) {
        sdExtFileSystem = pPartition;
        return pPartition;
    }

    public static Timer getTimer(Link2SD pActivity) {
        return pActivity.timer;
    }

    /**
     * The message is shown as HTML; OK is handled by AlertOkClickListener.
     */
    private void showAlert(int title, String message) {
        (new AlertDialog.Builder(this))
                .setTitle(title)
                .setMessage(Html.fromHtml(message.replace("", "")))
                .setPositiveButton(R.string.miaposi_ok, new AlertOkClickListener(this))
                .show();
    }

    private void showAlertResource(int title, int message) {
        showAlert(title, getResources().getString(message));
    }

    public static TextView getCustomTitle(Link2SD pActivity) {
        return pActivity.customTitle;
    }

    public static TextView getFilterTitle(Link2SD mActivity) {
        return mActivity.filterTitle;
    }
    
    public static LinearLayout getPlusAnimLayout(Link2SD mActivity) {
        return mActivity.plusAnimLayout;
    }
    
    public static ImageView getSlidingMenuImage(Link2SD mActivity) {
        return mActivity.slidingMenuImage;
    }
    public static ListView getSlidingMenuList(Link2SD mActivity) {
        return mActivity.slidingMenuListView;
    }

    public static ArrayList getMenuItems(Link2SD mActivity) {
        return mActivity.menuItems;
    }
    
    public static View getLoadingContainer(Link2SD mActivity) {
        return mActivity.loadingContainer;
    }

    public static PackageListAdapter getAppAdapter(Link2SD mActivity) {
        return mActivity.appAdapter;
    }

    public static ListView getAppListView(Link2SD mActivity) {
        return mActivity.appListView;
    }

    public static DrawerLayout getDrawerLayout(Link2SD mActivity) {
        return mActivity.slidingMenuLayout;
    }

    public static SearchView getSearchView(Link2SD mActivity) {
        return mActivity.searchView;
    }

    public static boolean isNoStorage() {
        return noStorage;
    }

    public static boolean isFirstLoad() {
        return firstLoad;
    }

    public static boolean hasSavedLabels() {
        return hasSavedLabels;
    }

    public static AppDatabase getAppDatabase(Link2SD activity) {
        return activity.appDatabase;
    }

    /**
     * Static wrappers like this one let helper classes reach private methods of a given activity
     * instance.
     */
    public static void addAppPackage(Link2SD activity, String packName) {
        activity.addAppPackage(packName);
    }

    public static void removeAppPackage(Link2SD activity, String packName) {
        activity.removeAppPackage(packName);
    }

    public static void reloadAppList(Link2SD activity) {
        activity.reloadAppList();
    }

    public static void loadPackages(Link2SD activity) {
        activity.loadPackages();
    }

    public static MainHandler getMessageHandler(Link2SD mainActivity) {
        return mainActivity.messageHandler;
    }

    public static void showAlert(Link2SD activity, int pTitle, String pMessage) {
        activity.showAlert(pTitle, pMessage);
    }

    public static void showPartitionDialog(Link2SD activity, boolean offerDontAskAgain) {
        activity.showPartitionDialog(offerDontAskAgain);
    }

    public static boolean checkSdCard(Link2SD activity) {
        return activity.checkSdCard();
    }

    public static void showLoadingState(Link2SD activity, boolean show) {
        activity.showLoadingState(show);
    }

    public static void setProgressVisible(Link2SD activity, boolean visible) {
        activity.setProgressVisible(visible);
    }

    public static void loadAdIfDue(Link2SD activity) {
        activity.loadAdIfDue();
    }

    public static void startLinkConfirm(Link2SD activity, int action) {
        activity.startLinkConfirm(action);
    }

    public static void sortApps(Link2SD activity) {
        activity.applySortOrder();
    }

    public static void lockDrawer(Link2SD activity) {
        activity.lockDrawer();
    }

    public static void clearAllSelections(Link2SD activity) {
        activity.clearAllSelections();
    }

    public static void selectAllApps(Link2SD activity) {
        activity.selectAllApps();
    }

    /**
     * Forwards to setActionItemsVisible, which both enables and shows the items, or disables and
     * hides them.
     */
    public static void setMenuItemsEnabled(Link2SD activity, boolean show) {
        activity.setActionItemsVisible(show);
    }

    public static void showAlertResource(Link2SD activity, int pTitle, int pMessage) {
        activity.showAlertResource(pTitle, pMessage);
    }

    public static void applyFilter(Link2SD activity) {
        activity.applyFilter();
    }

    public static void resetSelections(Link2SD activity) {
        activity.resetSelections();
    }

    /**
     * isRoot is passed through unchanged.
     */
    public static boolean writeMountScript(Link2SD activity, boolean isRoot) {
        return activity.writeMountScript(isRoot);
    }

    public static void unlockDrawer(Link2SD activity) {
        activity.unlockDrawer();
    }

    /**
     * Empty after a successful run and null before any run.
     */
    public static String getLastError() {
        return Link2SD.lastError;
    }

    public static String getSdExtFileSystem() {
        return Link2SD.sdExtFileSystem;
    }

    /**
     * Ad loading is skipped without notice when the ad classes are missing or incompatible, which
     * shows up as NoClassDefFoundError or NoSuchMethodError, and on any other exception.
     */
    private void loadAdIfDue() {
        try {
            AdManager.loadAdIfDue(this, this);
        }
        catch (NoClassDefFoundError | NoSuchMethodError e) {
            // ignore
        }
        catch (Exception e) {
            // ignore
        }
    }

    private void reloadAppList() {
        // Marks later loads as reloads before taking the same load path.
        Link2SD.firstLoad = false;
        loadAppList();
    }

    /**
     * Finds the ad view by adViewId, detaches it from the main layout and destroys it. Missing ad
     * classes or any exception leave the layout as it is.
     */
    private void removeAdView() {
        try {
            AdView adView = (AdView) findViewById(adViewId);
            if (adView != null) {
                LinearLayout mainLayout = (LinearLayout) findViewById(R.id.miaposi_main_layout);
                mainLayout.removeView(adView);
                adView.destroy();
            }
        }
        catch (NoClassDefFoundError | NoSuchMethodError e) {
            // ignore
        }
        catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onBackPressed() {
        // When no license was requested and an ad has been shown, Back shows the transparent
        // overlay and hides the action bar instead of leaving.
        if (!LicenseHelper.getRequested() && AdManager.adShown) {
            FrameLayout transparentBackgroundLayout = (FrameLayout) findViewById(R.id.miaposi_transparent_background_layout);
            transparentBackgroundLayout.setVisibility(View.VISIBLE);
            // hide the action bar
            getSupportActionBar().hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            Link2SD.selectedEntry = appAdapter.getEntry(position);
            if (Link2SD.selectedEntry.apkSize == 0) {
                Toast.makeText(Link2SD.this, R.string.miaposi_reboot, Toast.LENGTH_SHORT).show();

            } else if (multiSelectMode) {
                if (selectedEntry.isSystemApp) {
                    Toast.makeText(Link2SD.this, R.string.miaposi_system_app, Toast.LENGTH_SHORT).show();
                }
                else if (selectedEntry.packageInfo.packageName.compareTo(Link2SD.ownPackageInfo.packageName) == 0) {
                    Toast.makeText(Link2SD.this, R.string.miaposi_internal_storage_warning, Toast.LENGTH_SHORT).show();
                }
                else {
                    ImageView imageView = (ImageView) view.findViewById(R.id.miaposi_MultiSelectImage);
                    if (!selectedEntry.isSelected) {
                        selectedCount += 1;
                        imageView.setImageResource(R.drawable.miaposi_check_on);
                        selectedEntry.isSelected = true;
                    } else {
                        selectedCount -= 1;
                        imageView.setImageResource(R.drawable.miaposi_check_off);
                        selectedEntry.isSelected = false;
                    }
                    Link2SD.this.actionMode.setTitle(selectedCount > 0 ? ("" + selectedCount) : "");
                }
            } else {
                // The detail screen opens with no extras; selectedEntry was set to the tapped row
                // just above.
                Intent i = new Intent();
                i.setClass(Link2SD.this, App.class);
                startActivity(i);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * INVISIBLE rather than GONE, so the title layout keeps its place.
     */
    private void setProgressVisible(boolean visible) {
        titleProgress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

}
