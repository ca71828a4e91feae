/*
 * OK button of the dalvik-cache failure dialog; it takes no action, so the dialog just closes.
 */
package unnamed;

import android.content.DialogInterface;

class DalvikFailureListener implements DialogInterface.OnClickListener {
	
	final DalvikCleanupTask task;
	
	DalvikFailureListener(DalvikCleanupTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {}
	
}
