/*
 * Dialog button listener whose click does nothing; it stores the DalvikScanTask it is given but
 * never reads it.
 */
package unnamed;

import android.content.DialogInterface;

class DalvikCancelListener implements android.content.DialogInterface.OnClickListener
{
    @SuppressWarnings("FieldCanBeLocal")
    final DalvikScanTask task;

    DalvikCancelListener(DalvikScanTask task) {
        this.task = task;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // Do nothing
    }
}
