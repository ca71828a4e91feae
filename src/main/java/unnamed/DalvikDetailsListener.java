package unnamed;

import android.content.DialogInterface;

@SuppressWarnings("FieldCanBeLocal")
class DalvikDetailsListener implements
	android.content.DialogInterface.OnClickListener {
	final DalvikCleanupTask2 task;

	DalvikDetailsListener(DalvikCleanupTask2 task) {
		this.task = task;
	}

	public void onClick(DialogInterface dialog, int which) {
		task.showDetails();
	}
}
