/*
 * Dialog button listener that starts a DalvikCleanupTask for the scan task's controller, passing
 * that controller's context as the only parameter.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

@SuppressWarnings("FieldCanBeLocal")
class DalvikConfirmListener implements
android.content.DialogInterface.OnClickListener {
	final DalvikScanTask task;

	DalvikConfirmListener(DalvikScanTask task) {
		this.task = task;
	}

	public void onClick(DialogInterface dialog, int which) {
		new DalvikCleanupTask(task.controller).execute(new Context[] {task.controller.context});
	}
}
