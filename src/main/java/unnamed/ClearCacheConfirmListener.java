/*
 * OK button of the clear-cache confirmation. It starts FileDeleteTask in the background with the
 * entries that confirmClearCache collected.
 */
package unnamed;

import android.content.DialogInterface;

import java.util.ArrayList;

class ClearCacheConfirmListener implements DialogInterface.OnClickListener {
	
	final AppCacheManager owner;
	final ArrayList entries;
	
	ClearCacheConfirmListener(AppCacheManager owner, ArrayList entries) {
		this.owner = owner;
		this.entries = entries;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		new FileDeleteTask(owner).execute(new ArrayList[]{entries});
	}
	
}
