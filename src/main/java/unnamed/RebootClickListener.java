/*
 * Reboot button of the mount-script dialog. It reaches the activity through the task and calls
 * rebootNow on a new RebootDialog.
 */
package unnamed;

import android.content.DialogInterface;

class RebootClickListener implements DialogInterface.OnClickListener {
    final MountTask task;

    RebootClickListener(MountTask mountTask) {
        this.task = mountTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new RebootDialog(task.activity).rebootNow();
    }
}
