/*
 * Turns each received broadcast into an explicit start of the cache-clearing service.
 */
package com.norsavo.Link2SD.clearcache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver starting clear cache service
 */
public class ClearCacheReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, ClearCacheService.class);
		// Copies the broadcast's action into the unset action field of the new intent, so the
		// service can branch on it.
		i.fillIn(intent, 0);
		context.startService(i);
	}

}
