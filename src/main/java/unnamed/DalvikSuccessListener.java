/*
 * OK button of the dalvik-cache completion dialog; clicking does nothing beyond closing it.
 */
package unnamed;

import android.content.DialogInterface;

class DalvikSuccessListener implements DialogInterface.OnClickListener {
	
	final DalvikCleanupTask task;
	
	DalvikSuccessListener(DalvikCleanupTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {}
	
}
