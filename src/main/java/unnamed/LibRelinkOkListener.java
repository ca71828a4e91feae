/*
 * Positive-button listener for the library relink success dialog. It keeps its task, and a click
 * does nothing.
 */
package unnamed;

import android.content.DialogInterface;

class LibRelinkOkListener implements DialogInterface.OnClickListener {
    final LibRelinkTask owner;

    LibRelinkOkListener(LibRelinkTask task) {
        super();
        owner = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
