package unnamed;

import android.content.DialogInterface;

/**
 * The dialog dismisses itself on a button click, so nothing is done here.
 */
class CloseDialogClickListener implements DialogInterface.OnClickListener {

    final DetailsClickListener owner;

    CloseDialogClickListener(DetailsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // just close
    }
}
