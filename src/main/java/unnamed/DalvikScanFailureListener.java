/*
 * Button listener for the Dalvik scan's failure dialog; the empty body leaves the close to the
 * dialog itself.
 */
package unnamed;

import android.content.DialogInterface;

@SuppressWarnings("FieldCanBeLocal")
class DalvikScanFailureListener implements
		android.content.DialogInterface.OnClickListener {
	final DalvikScanTask task;

	DalvikScanFailureListener(DalvikScanTask task) {
		this.task = task;
	}

	public void onClick(DialogInterface dialog, int which) {
		
	}
}
