/*
 * Positive-button listener for the dex link success dialog. It keeps its task, and a click does
 * nothing further.
 */
package unnamed;

import android.content.DialogInterface;

class DexLinkOkListener implements DialogInterface.OnClickListener {
    final DexLinkTask owner;

    DexLinkOkListener(DexLinkTask task) {
        super();
        owner = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
