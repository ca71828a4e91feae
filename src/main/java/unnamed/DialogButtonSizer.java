/*
 * Sets the three buttons of the shown mount warning dialog to a height of 80 density-independent
 * pixels.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DialogButtonSizer implements DialogInterface.OnShowListener {

    final LoadAppsTask task;

    DialogButtonSizer(LoadAppsTask task) {
        this.task = task;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        try {
            // For example, on a screen of density 2.0 this gives 80 * 2.0 = 160 px; the cast drops
            // any fraction. Any failure, such as a missing button, is swallowed by the catch.
            int pixels = (int) (80 * this.task.activity.getResources().getDisplayMetrics().density);
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setHeight(pixels);
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setHeight(pixels);
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setHeight(pixels);
        } catch (Exception e) {
            // ignore if it fails, we just won't get it too pretty
        }
    }
}
