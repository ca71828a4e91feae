/*
 * Neutral button of the mount warning dialog: opens Link2SD's partition dialog with false, while
 * LoadAppsTask's first-load path passes true.
 */
package unnamed;

import android.content.DialogInterface;

import com.norsavo.Link2SD.Link2SD;

class RecreateScriptsClickListener implements DialogInterface.OnClickListener {

    final LoadAppsTask task;

    RecreateScriptsClickListener(LoadAppsTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        Link2SD.showPartitionDialog(this.task.activity, false);
    }
}
