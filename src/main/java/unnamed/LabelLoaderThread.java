package unnamed;

import android.content.pm.PackageManager;
import android.database.SQLException;

import com.norsavo.Link2SD.Link2SD;

import java.util.ArrayList;

/**
 * Loads application names in a background thread and stores them
 * into the SQLite database cache.
 */
class LabelLoaderThread extends Thread {

    final LoadAppsTask task;
    
    /**
     * Fills in display names for the shared entry list off the UI thread and caches them in the
     * database.
     */
    LabelLoaderThread(LoadAppsTask task) {
        this.task = task;
    }
    
    public void run() {
        final PackageManager pm = this.task.activity.getPackageManager();

        try {
            Link2SD.getAppDatabase(this.task.activity).open();
            // Each entry's displayName is written from this thread while the UI may read it.
            for (PackageEntry entry: (ArrayList<PackageEntry>) Link2SD.appEntries) {
                entry.displayName = entry.packageInfo.applicationInfo.loadLabel(pm).toString();
                Link2SD.getAppDatabase(this.task.activity).insertApp(entry.packageInfo.packageName, entry.displayName);
            }
        } catch (SQLException e) {            
            // ignore
        } finally {
            // The database is closed and message 2 sent even when a label could not be saved.
            Link2SD.getAppDatabase(this.task.activity).close();
            Link2SD.getMessageHandler(this.task.activity).sendEmptyMessage(2);
        }
    }
}
