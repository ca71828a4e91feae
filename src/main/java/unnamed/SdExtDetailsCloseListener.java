/*
 * Close-button handler of the details dialog that reopens the task's cleanup confirmation, so
 * leaving the details brings the user back to that choice.
 */
package unnamed;

import android.content.DialogInterface;

@SuppressWarnings("FieldCanBeLocal")
class SdExtDetailsCloseListener implements
	android.content.DialogInterface.OnClickListener {
	final SdExtScanTask task;

	SdExtDetailsCloseListener(SdExtScanTask task) {
		this.task = task;
	}

	public void onClick(DialogInterface dialog, int which) {
		task.showConfirmDialog();
	}
}
