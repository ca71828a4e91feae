/*
 * Details button of the clear-cache confirmation. It keeps the entry list and threshold so that
 * showDetails, and through it RetryClearListener, can rebuild the confirmation.
 */
package unnamed;

import android.content.DialogInterface;

import java.util.ArrayList;

class ShowDetailsListener implements DialogInterface.OnClickListener {
	
	final AppCacheManager owner;
	final ArrayList entries;
	final long size;
	
	ShowDetailsListener(AppCacheManager owner, ArrayList entries, long size) {
		this.owner = owner;
		this.entries = entries;
		this.size = size;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.showDetails(entries, size);
	}
	
}
