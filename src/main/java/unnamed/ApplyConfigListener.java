package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.norsavo.Link2SD.CommonHelper;

/**
 * Click listener to open the market for the default package.
 */
public final class ApplyConfigListener implements DialogInterface.OnClickListener {

	private final Context context;

	public ApplyConfigListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CommonHelper.openMarket(context, CommonHelper.defaultText);
	}
}
