package unnamed;

import android.content.DialogInterface;

class SdExtDetailsListener implements DialogInterface.OnClickListener {
	
	final SdExtCleanupTask task;
	
	SdExtDetailsListener(SdExtCleanupTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.showDetails();
	}
	
}
