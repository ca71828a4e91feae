/*
 * Dialog button listener whose click does nothing; the SdExtCleanupTask it receives is stored but
 * never read.
 */
package unnamed;

import android.content.DialogInterface;

class SdExtSuccessListener implements
		android.content.DialogInterface.OnClickListener {
	@SuppressWarnings("FieldCanBeLocal")
	final SdExtCleanupTask task;

	SdExtSuccessListener(SdExtCleanupTask task) {
		this.task = task;
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
