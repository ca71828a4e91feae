/*
 * Negative-button handler of the sd-ext cleanup confirmation dialog; a click runs no code of its
 * own, so the dialog only closes.
 */
package unnamed;

import android.content.DialogInterface;

class SdExtCancelListener implements
	android.content.DialogInterface.OnClickListener {
	
	@SuppressWarnings("FieldCanBeLocal")
	final SdExtScanTask task;

	SdExtCancelListener(SdExtScanTask task) {
		this.task = task;
	}

	public void onClick(DialogInterface dialog, int which) {}
}
