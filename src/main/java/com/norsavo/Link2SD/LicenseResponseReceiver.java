/*
 * Passes the integer in the "response" extra of LICENSE_RESPONSE broadcasts to Link2SD.uiHandler
 * as an empty message's what code; it is dropped when no handler is set.
 */
package com.norsavo.Link2SD;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LicenseResponseReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("com.example.intent.action.LICENSE_RESPONSE"))
		{
			// A missing or non-numeric extra makes parseInt throw a NumberFormatException.
			int licResponse = Integer.parseInt(intent.getStringExtra("response"));

			if (Link2SD.uiHandler != null)
			{
				Link2SD.uiHandler.sendEmptyMessage(licResponse);
			}
		}
	}
}
