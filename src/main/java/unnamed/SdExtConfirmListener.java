/*
 * Confirm button of the sd-ext scan dialog. It starts SdExtCleanupTask with the owner's context,
 * and that task runs the commands in owner.output.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

class SdExtConfirmListener implements DialogInterface.OnClickListener {
	
	final SdExtScanTask task;
	
	SdExtConfirmListener(SdExtScanTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		new SdExtCleanupTask(task).execute(new Context[]{task.owner.context});
	}
	
}
