/*
 * Positive-button listener for the dex link failure dialog. It keeps its task, and a click does
 * nothing.
 */
package unnamed;

import android.content.DialogInterface;

class DexLinkErrorListener implements DialogInterface.OnClickListener {
    final DexLinkTask owner;

    DexLinkErrorListener(DexLinkTask task) {
        super();
        owner = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
