package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.norsavo.Link2SD.CommonHelper;

/**
 * Click listener that shows the about dialog with mode 2.
 */
public final class ConfigModeListener implements DialogInterface.OnClickListener {

	private final Context context;

	public ConfigModeListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CommonHelper.showAboutDialog(context, 2);
	}
}
