/*
 * Turns package added, removed and replaced broadcasts into AppEventsService requests carrying an
 * action word (relink, remove or add) and the package name. Removals and additions flagged with
 * EXTRA_REPLACING are skipped, so an upgrade yields only the relink request. Exceptions while
 * dispatching are swallowed.
 */
package com.norsavo.Link2SD;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receive every broadcast message about application updates and do proper actions
 */
public class AppEventsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Package broadcasts carry a package: URI, so the scheme-specific part is the bare package
		// name.
		String pkg = intent.getData().getSchemeSpecificPart();
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		try {
			if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) { // app has been upgraded
				Intent i = new Intent(context, AppEventsService.class);
				i.putExtra("action", "relink");
				i.putExtra("pkg", pkg);
				context.startService(i);
			} else if (!replacing && action.equals(Intent.ACTION_PACKAGE_REMOVED)) { // app has been removed
				Intent i = new Intent(context, AppEventsService.class);
				i.putExtra("action", "remove");
				i.putExtra("pkg", pkg);
				context.startService(i);
			} else if (!replacing && action.equals(Intent.ACTION_PACKAGE_ADDED)) { // app has been added
				Intent i = new Intent(context, AppEventsService.class);
				i.putExtra("action", "add");
				i.putExtra("pkg", pkg);
				context.startService(i);
			}
		} catch (Exception e) {
		}
	}

}
