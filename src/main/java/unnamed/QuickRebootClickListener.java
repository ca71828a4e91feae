/*
 * Keeps the LoadAppsTask only to reach its activity, which hosts the reboot dialog. The false
 * argument is passed on to RebootDialog as it stands.
 */
package unnamed;

import android.content.DialogInterface;

/**
 * Positive button of the mount warning dialog; it starts the quick reboot at once.
 */
class QuickRebootClickListener implements DialogInterface.OnClickListener {

    final LoadAppsTask task;

    QuickRebootClickListener(LoadAppsTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        new RebootDialog(this.task.activity, false).showRebootDialog();
    }
}
