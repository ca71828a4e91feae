/*
 * Dialog-button handler that opens CommonHelper's about dialog with argument 2 in the context it
 * was given.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.norsavo.Link2SD.CommonHelper;

/**
 * Click listener that shows the what's new text of the about dialog.
 */
public final class WhatsNewButtonListener implements DialogInterface.OnClickListener {

	private final Context context;

	public WhatsNewButtonListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CommonHelper.showAboutDialog(context, 2);
	}
}
