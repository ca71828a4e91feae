/*
 * Details button of the sd-ext dialog; it calls the scan task's showDetails.
 */
package unnamed;

import android.content.DialogInterface;

class SdExtDetailsListener implements DialogInterface.OnClickListener {
	
	final SdExtScanTask task;
	
	SdExtDetailsListener(SdExtScanTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.showDetails();
	}
	
}
