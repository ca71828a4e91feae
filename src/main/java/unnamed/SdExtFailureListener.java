/*
 * Dialog button listener with an empty click handler; the SdExtCleanupTask it receives is stored
 * but never read.
 */
package unnamed;

import android.content.DialogInterface;

@SuppressWarnings("FieldCanBeLocal")
class SdExtFailureListener implements
	android.content.DialogInterface.OnClickListener {
	final SdExtCleanupTask task;

	SdExtFailureListener(SdExtCleanupTask task) {
		this.task = task;
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
