/*
 * Loads the icon of each entry in Link2SD.appEntries that has no icon yet and marks it loaded, so
 * a later run skips it.
 */
package unnamed;

import android.content.pm.PackageManager;

import com.norsavo.Link2SD.Link2SD;

import java.util.ConcurrentModificationException;

/**
 * Thread that loads application icons in a background thread.
 */
class IconLoaderThread extends Thread {

    final LoadAppsTask task;

    IconLoaderThread(LoadAppsTask task) {
        this.task = task;
    }

    public void run() {
        final PackageManager pm = this.task.activity.getPackageManager();
        // The loop runs over an array copy, so changes to the shared list after the copy do not
        // affect it. An entry that throws OutOfMemoryError or ConcurrentModificationException
        // keeps iconLoaded false, and the loop moves on.
        PackageEntry[] appEntriesCopy = new PackageEntry[Link2SD.appEntries.size()];
        appEntriesCopy = (PackageEntry[]) Link2SD.appEntries.toArray(appEntriesCopy);

        for (PackageEntry entry: appEntriesCopy) {
            try {
                if (!entry.iconLoaded) {
                    entry.icon = pm.getApplicationIcon(entry.packageInfo.applicationInfo);
                    entry.iconLoaded = true;
                }
            } catch (OutOfMemoryError e) {
                // ignore
            } catch (ConcurrentModificationException e) {
                // ignore
            }
        }
    }
}
