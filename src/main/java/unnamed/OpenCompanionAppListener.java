package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.norsavo.Link2SD.CommonHelper;

/**
 * Click listener that opens the market for a package name derived from this app's package name.
 */
public final class OpenCompanionAppListener implements DialogInterface.OnClickListener {

	private final Context context;

	public OpenCompanionAppListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CommonHelper.openMarket(context, context.getPackageName().replace("Link2SD", ""));
	}
}
