/*
 * When the dialog built by the mount task is shown, this listener sets its positive and negative
 * buttons to 50 dp, converted to pixels.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DialogShowListener implements DialogInterface.OnShowListener {

    final MountTask task;

    DialogShowListener(MountTask mountTask) {
        this.task = mountTask;
    }

    /**
     * The height is set on show because AlertDialog creates its buttons only once the dialog is
     * shown. Any failure, such as a missing button, is swallowed and leaves the default height.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        // Set Button Height appropriately

        try {
            float dpHeight = 50f;
            float scale = task.activity.getResources().getDisplayMetrics().density;
            // Density converts dp to pixels: at density 1.5, 50 dp becomes 75 pixels, and the cast
            // drops any fraction.
            int dpAsPixels = (int) (scale * dpHeight);
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setHeight(dpAsPixels);
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setHeight(dpAsPixels);
        } catch (Exception e) {
        }

    }
}
