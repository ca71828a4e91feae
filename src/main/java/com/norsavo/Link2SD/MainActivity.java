/*
 * Main entry activity: it keeps all of Link2SD's behaviour and adds configuration loading and
 * StartApp advertising. Configuration is loaded before the base onCreate, and the ad object's
 * resume and pause calls follow the activity's own. The first Back press may show a "more apps"
 * popup and an interstitial, depending on AppConfig flags, and every later Back press finishes.
 * The two Handlers let code on any thread ask for a splash or a popup, which then runs on the
 * thread that created the activity.
 */
package com.norsavo.Link2SD;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.startapp.android.publish.StartAppAd;

public class MainActivity extends Link2SD {

	/**
	 * Created at field initialisation with this activity, so it exists before onCreate runs.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Initialize configuration values
		AppConfig.init(this);

		// AppConfig.init runs before this call, so configuration is loaded before the base
		// activity starts its own setup.
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}

	/**
	 * It is never set back to true, so after the first Back press every later press calls
	 * finish().
	 */
	boolean isFirstBack = true;

	@Override
	public void onBackPressed() {

		if (isFirstBack) {

			if(AppConfig.showAdsOnBack()) showMoreAppPopup();

			if(AppConfig.requestShowStartAppOnExit()) showStartApp();

			isFirstBack = false;

		} else {

			// It finishes directly instead of calling super.onBackPressed.
			finish();
		}
	}

	// Code for StartApp Splash loading
	public Bundle splashBundle;
	/**
	 * A Handler built with no looper binds to the thread that constructs the activity. Any message
	 * shows the splash with splashBundle, so splashBundle must be set before showStartAppSplash is
	 * called; the message content is ignored.
	 */
	Handler showStartAppSplashHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			StartAppAd.showSplash(MainActivity.this, splashBundle);
		}
	};

	public void showStartAppSplash() {
		showStartAppSplashHandler.sendEmptyMessage(0);
	}

	public void showStartApp() {
		// The current ad is shown, then the next one is requested, so one is ready for the next
		// call.
		startAppAd.showAd();
		startAppAd.loadAd();
	}

	// Code for loading Popup Ads
	Handler showAdsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			showMoreAppPopup();
		}
	};

	/**
	 * Posts through showAdsHandler, so the popup is built on the handler's thread even when this
	 * is called from another thread.
	 */
	public void showAdsOnStart() {
		showAdsHandler.sendEmptyMessage(0);
	}

	public void showMoreAppPopup() {

		// Positive opens AppConfig.more_url with ACTION_VIEW; negative just lets the dialog close.
		// Because the dialog cannot be cancelled, one of the two buttons must be pressed.
		final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent viewIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(AppConfig.more_url));
						startActivity(viewIntent);

						break;

					case DialogInterface.BUTTON_NEGATIVE:

						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(AppConfig.more_title);
		builder.setMessage(AppConfig.more_text)
				.setPositiveButton("Download", buttonListener)
				.setNegativeButton("No, Thanks", buttonListener).setCancelable(false)
				.show();
	}
}
