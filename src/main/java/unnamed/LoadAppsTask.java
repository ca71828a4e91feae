/*
 * Empties and reloads Link2SD's shared app list on a background thread. Back on the UI thread, it
 * binds a new PackageListAdapter to the list view and starts the icon loader thread, plus the
 * label loader thread when no saved labels exist. Without saved labels, the loading view is hidden
 * and progress shown until the label loader ends by sending message 2. The code then takes one of
 * two paths. If the "mountNotify" preference is set, it shows the mount boot warning. Otherwise it
 * shows the about dialog for a changed version code and, on first load with no SD ext mounted, a
 * storage or partition alert.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

/**
 * AsyncTask that handles loading the installed applications list and
 * transitioning to the main window once loaded.
 */
public class LoadAppsTask extends AsyncTask {
    
    final Link2SD activity;

    private LoadAppsTask(Link2SD activity) {
        this.activity = activity;
    }

    /**
     * The marker is not stored; requiring an AccessMarker limits who can build the task.
     */
    public LoadAppsTask(Link2SD activity, AccessMarker marker) {
        this(activity);
    }
    
    protected String loadApps(Context... params) {
        // The SD card state is refreshed only on the first load after the activity starts.
        if (Link2SD.isFirstLoad()) {
            // The SD card state is set here, on the background thread, before the UI-thread checks
            // in finishLoading read sdExtMounted.
            Link2SD.sdExtMounted = Link2SD.checkSdCard(this.activity);
        }
        // The shared list is emptied before loadPackages fills it; the adapter and both loader
        // threads later read this same list.
        Link2SD.appEntries.clear();
        Link2SD.loadPackages(this.activity);
        return null;
    }
    
    public void finishLoading(String result) {
        super.onPostExecute(result);
        CommonHelper.applyLocale(this.activity);
        // Built on every load: a kept adapter would go on showing its own copy of the old list.
        Link2SD.setAppAdapter(this.activity, new PackageListAdapter(this.activity, Link2SD.appEntries));
        Link2SD.getAppListView(this.activity).setAdapter(Link2SD.getAppAdapter(this.activity));
        // The context menu is registered again for the list view after every load.
        activity.registerForContextMenu(Link2SD.getAppListView(this.activity));
        
        // With saved labels, the filter is applied at once. Otherwise the names come from
        // LabelLoaderThread, whose closing message 2 applies the filter later.
        if (Link2SD.hasSavedLabels()) {
            Link2SD.applyFilter(this.activity);
        } else {
            if (Link2SD.getLoadingContainer(this.activity).getVisibility() == View.VISIBLE) {
                Link2SD.showLoadingState(this.activity, false);
            }
            Link2SD.setProgressVisible(this.activity, true);

            new LabelLoaderThread(this).start();
        }
        
        // Started in both cases, so the icon thread can run alongside the label thread over the
        // same entries.
        new IconLoaderThread(this).start();

        // Link2SD mount mode info notification
        if (PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("mountNotify", false)) {
            // The flag is cleared before the dialog is shown, so the warning appears once;
            // notification id 2 is cancelled along with it.
            PreferenceManager.getDefaultSharedPreferences(this.activity).edit().putBoolean("mountNotify", false).commit();
            ((NotificationManager)this.activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(R.string.miaposi_mount_boot_warning);
            // "[br]" markers in the string resource become HTML line breaks.
            builder.setMessage(Html.fromHtml(activity.getResources().getString(R.string.miaposi_mount_boot_warning_text).replace("[br]", "<br>")));
            builder.setPositiveButton(R.string.miaposi_quick_reboot_now, new QuickRebootClickListener(this));
            builder.setNeutralButton(R.string.miaposi_recreate_mount_scripts_menu, new RecreateScriptsClickListener(this));
            builder.setNegativeButton(R.string.miaposi_cancel, new CancelClickListener(this));
            AlertDialog dialog = builder.create();
            // The listener resizes the buttons only once the dialog is on screen, where getButton
            // can return them.
            dialog.setOnShowListener(new DialogButtonSizer(this));
            dialog.show();
        } else {
            // show about for new version
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
            int ver = sp.getInt("ver", 0);
            // "ver" defaults to 0, so a first run also shows the about dialog unless versionCode
            // is 0. The new value is committed before the dialog opens.
            if (ver != Link2SD.ownPackageInfo.versionCode) {
                sp.edit().putInt("ver", Link2SD.ownPackageInfo.versionCode).commit();
                CommonHelper.showAboutDialog(this.activity, 2);
            }

            // display dialog that warns there is no SD card inserted
            if (!Link2SD.sdExtMounted && Link2SD.isFirstLoad()) {
                if (Link2SD.isNoStorage()) {
                    Link2SD.showAlertResource(this.activity, R.string.miaposi_ext_alert_title, R.string.miaposi_no_sdcard);
                } else if (Link2SD.hasSdExt) {
                    // alert the user that he should format the second partition
                    if (!PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("dont_ask_second_partition", false)) {
                        Link2SD.showPartitionDialog(this.activity, true);
                    }
                }
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadApps((Context[]) params);
    }

    @Override
    public void onPostExecute(Object result) {
        finishLoading((String) result);
    }

    @Override
    public void onPreExecute() {
        // The loading view is shown on the UI thread before loadApps starts.
        Link2SD.showLoadingState(this.activity, true);
        super.onPreExecute();
    }
    
}
