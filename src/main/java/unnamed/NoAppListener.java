package unnamed;

import android.content.DialogInterface;

class NoAppListener implements DialogInterface.OnClickListener {
	
	final SdExtCleanupTask task;
	
	NoAppListener(SdExtCleanupTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {}
	
}
