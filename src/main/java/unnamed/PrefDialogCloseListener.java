/*
 * Click handler for the failure dialog's OK button; it takes no action beyond the dialog closing
 * itself.
 */
package unnamed;

import android.content.DialogInterface;

class PrefDialogCloseListener implements
		DialogInterface.OnClickListener {
	
	final SetInstallLocationListener owner;

	PrefDialogCloseListener(SetInstallLocationListener o) {
		owner = o;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) { }
}
