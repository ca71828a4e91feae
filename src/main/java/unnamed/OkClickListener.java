/*
 * Handler for the OK button of the mount-script dialog. It does nothing, and the alert dialog
 * closes on its own after the click.
 */
package unnamed;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {

    final MountTask task;

    OkClickListener(MountTask mountTask) {
        this.task = mountTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // no action
    }
}
