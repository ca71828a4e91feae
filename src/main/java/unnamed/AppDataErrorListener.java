/*
 * Button listener created with the AppDataClearTask whose failure dialog it serves, and kept as
 * owner.
 */
package unnamed;

import android.content.DialogInterface;

/**
 * OK handler of the failure dialog. It does nothing, so a click only closes the dialog.
 */
class AppDataErrorListener implements DialogInterface.OnClickListener {
    final AppDataClearTask owner;

    AppDataErrorListener(AppDataClearTask task) {
        super();
        owner = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
