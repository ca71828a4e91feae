/*
 * Click handler that holds an SdExtScanTask; onClick is empty, so clicking only closes the dialog.
 */
package unnamed;

import android.content.DialogInterface;

class NoAppListener implements DialogInterface.OnClickListener {
	
	final SdExtScanTask task;
	
	NoAppListener(SdExtScanTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {}
	
}
