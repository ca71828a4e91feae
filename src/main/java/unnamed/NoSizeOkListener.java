/*
 * OK button of the "no size" notice from confirmClearCache; clicking only closes the dialog.
 */
package unnamed;

import android.content.DialogInterface;

class NoSizeOkListener implements DialogInterface.OnClickListener {
	
	final AppCacheManager owner;
	
	NoSizeOkListener(AppCacheManager owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {}
	
}
