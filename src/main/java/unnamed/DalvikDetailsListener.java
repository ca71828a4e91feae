/*
 * Dialog button listener that calls showDetails on the DalvikScanTask it was given when clicked.
 */
package unnamed;

import android.content.DialogInterface;

@SuppressWarnings("FieldCanBeLocal")
class DalvikDetailsListener implements
	android.content.DialogInterface.OnClickListener {
	final DalvikScanTask task;

	DalvikDetailsListener(DalvikScanTask task) {
		this.task = task;
	}

	public void onClick(DialogInterface dialog, int which) {
		task.showDetails();
	}
}
