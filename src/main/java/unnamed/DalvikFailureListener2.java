package unnamed;

import android.content.DialogInterface;

@SuppressWarnings("FieldCanBeLocal")
class DalvikFailureListener2 implements
		android.content.DialogInterface.OnClickListener {
	final DalvikCleanupTask2 task;

	DalvikFailureListener2(DalvikCleanupTask2 task) {
		this.task = task;
	}

	public void onClick(DialogInterface dialog, int which) {
		
	}
}
