package unnamed;

import android.content.DialogInterface;

class ControllerNoOpListener implements
	android.content.DialogInterface.OnClickListener {
	
	@SuppressWarnings("FieldCanBeLocal")
	final SdExtCleanupTask controller;

	ControllerNoOpListener(SdExtCleanupTask controller) {
		this.controller = controller;
	}

	public void onClick(DialogInterface dialog, int which) {}
}
