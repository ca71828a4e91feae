package unnamed;

import android.content.DialogInterface;

@SuppressWarnings("FieldCanBeLocal")
class DalvikScanFailureListener implements
		android.content.DialogInterface.OnClickListener {
	final DalvikCleanupTask2 task;

	DalvikScanFailureListener(DalvikCleanupTask2 task) {
		this.task = task;
	}

	public void onClick(DialogInterface dialog, int which) {
		
	}
}
