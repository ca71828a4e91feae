package unnamed;

import android.content.DialogInterface;

/**
 * Negative button; the dialog closes by itself, so nothing else is done.
 */
class CancelClickListener implements DialogInterface.OnClickListener {

    final LoadAppsTask task;

    CancelClickListener(LoadAppsTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // just cancel
    }
}
