/*
 * OK-button handler for InstallLocationTask's failure alert; it takes no action and leaves closing
 * to the dialog.
 */
package unnamed;

import android.content.DialogInterface;

class TaskDialogCloseListener implements DialogInterface.OnClickListener {

	final InstallLocationTask task;
	
	TaskDialogCloseListener(InstallLocationTask t) {
		task = t;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {}

}
