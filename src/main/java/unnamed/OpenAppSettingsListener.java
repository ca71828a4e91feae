/*
 * Opens the system application settings screen when the dialog button is clicked. If starting the
 * activity throws, for example because no activity handles the action, it shows a short
 * launch-error toast instead.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.norsavo.Link2SD.R;

/**
 * Click listener to open the system application settings.
 */
public final class OpenAppSettingsListener implements DialogInterface.OnClickListener {

	private final Context context;

	public OpenAppSettingsListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			context.startActivity(new Intent("android.settings.APPLICATION_SETTINGS"));
		} catch (Exception e) {
			Toast.makeText(context,
					context.getResources().getString(R.string.miaposi_launch_error),
					Toast.LENGTH_SHORT).show();
		}
	}
}
