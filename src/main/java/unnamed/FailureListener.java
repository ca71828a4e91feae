/*
 * Click handler that holds an SdExtScanTask; its onClick does nothing, so the dialog only closes.
 */
package unnamed;

import android.content.DialogInterface;

class FailureListener implements DialogInterface.OnClickListener {
	
	final SdExtScanTask task;
	
	FailureListener(SdExtScanTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {}
	
}
