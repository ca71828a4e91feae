package unnamed;

import android.content.DialogInterface;

class FailureListener implements DialogInterface.OnClickListener {
	
	final SdExtCleanupTask task;
	
	FailureListener(SdExtCleanupTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {}
	
}
