/*
 * Close button of showDetails. It calls confirmClearCache again with the original size, which
 * recollects the entries and recomputes the total.
 */
package unnamed;

import android.content.DialogInterface;

class RetryClearListener implements DialogInterface.OnClickListener {
	
	final AppCacheManager owner;
	final long size;
	
	RetryClearListener(AppCacheManager owner, long size) {
		this.owner = owner;
		this.size = size;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.confirmClearCache(size);
	}
	
}
