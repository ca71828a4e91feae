/*
 * Dialog button listener that asks the DalvikScanTask to show its confirmation dialog when
 * clicked.
 */
package unnamed;

import android.content.DialogInterface;

@SuppressWarnings("FieldCanBeLocal")
class DalvikDetailsCloseListener implements
android.content.DialogInterface.OnClickListener {
	final DalvikScanTask task;

	DalvikDetailsCloseListener(DalvikScanTask task) {
		this.task = task;
	}

	public void onClick(DialogInterface dialog, int which) {
		task.showConfirmDialog();
	}
}
