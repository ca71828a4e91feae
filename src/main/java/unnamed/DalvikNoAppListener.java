/*
 * Dialog button listener with an empty click handler; it stores the DalvikScanTask it receives but
 * never uses it.
 */
package unnamed;

import android.content.DialogInterface;

class DalvikNoAppListener implements android.content.DialogInterface.OnClickListener
{
    @SuppressWarnings("FieldCanBeLocal")
    final DalvikScanTask task;

    DalvikNoAppListener(DalvikScanTask task) {
        this.task = task;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        //No app to remove
    }
}
