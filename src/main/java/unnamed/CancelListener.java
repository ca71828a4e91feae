/*
 * Cancel button of the clear-cache confirmation; clicking it only closes the dialog.
 */
package unnamed;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
	
	final AppCacheManager owner;
	
	CancelListener(AppCacheManager owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {}
	
}
