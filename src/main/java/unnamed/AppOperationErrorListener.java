/*
 * Positive-button listener for the app operation failure dialog. It keeps its task, and a click
 * does nothing.
 */
package unnamed;

import android.content.DialogInterface;

class AppOperationErrorListener implements DialogInterface.OnClickListener {
    final AppOperationTask owner;

    AppOperationErrorListener(AppOperationTask task) {
        super();
        owner = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
