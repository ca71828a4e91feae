/*
 * Click handler for the move button on the App screen. It reads App.getAppInfo() on every click,
 * so the prompt it shows follows the app's state at that moment.
 */
package unnamed;

import android.view.View;

import com.norsavo.Link2SD.App;
import com.norsavo.Link2SD.CommonHelper;

public class MoveClickListener implements View.OnClickListener
{
	final App app;

	public MoveClickListener(App app)
	{
		this.app = app;
	}

	@Override
	public void onClick(View v)
	{
		// Offer the move to SD only when the app is neither on the SD card nor encrypted; any other
		// state gets the move to phone prompt.
		if (!App.getAppInfo().isOnSdCard && !App.getAppInfo().isEncrypted) {
			CommonHelper.promptMoveToSd(this.app, App.getAppInfo());
		} else {
			CommonHelper.promptMoveToPhone(this.app, App.getAppInfo());
		}
	}
}
