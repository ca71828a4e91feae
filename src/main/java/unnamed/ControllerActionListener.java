package unnamed;

import android.content.DialogInterface;

@SuppressWarnings("FieldCanBeLocal")
class ControllerActionListener implements
	android.content.DialogInterface.OnClickListener {
	final SdExtCleanupTask controller;

	ControllerActionListener(SdExtCleanupTask controller) {
		this.controller = controller;
	}

	public void onClick(DialogInterface dialog, int which) {
		controller.showConfirmDialog();
	}
}
