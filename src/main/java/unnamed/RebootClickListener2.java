package unnamed;

import android.content.DialogInterface;

/**
 * Positive button of the mount warning dialog; it opens the reboot dialog.
 */
class RebootClickListener2 implements DialogInterface.OnClickListener {

    final LoadAppsTask task;

    RebootClickListener2(LoadAppsTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        new RebootDialog(this.task.activity, false).showRebootDialog();
    }
}
