/*
 * Positive-button listener for the APK relink success dialog. It keeps its task, and a click does
 * nothing further.
 */
package unnamed;

import android.content.DialogInterface;

class ApkRelinkOkListener implements DialogInterface.OnClickListener {
    final ApkRelinkTask owner;

    ApkRelinkOkListener(ApkRelinkTask task) {
        super();
        owner = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
