/*
 * Confirm button of clearAppData's dialog; it passes the chosen entry to clearDataOf, which runs
 * AppDataClearTask.
 */
package unnamed;

import android.content.DialogInterface;

class ClearDataListener implements DialogInterface.OnClickListener {
	
	final AppCacheManager owner;
	final PackageEntry entry;
	
	ClearDataListener(AppCacheManager owner, PackageEntry entry) {
		this.owner = owner;
		this.entry = entry;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.clearDataOf(entry);
	}
	
}
