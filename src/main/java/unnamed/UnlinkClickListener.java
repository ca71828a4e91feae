/*
 * Counterpart of the link listener: on click, hands the held App and App.getAppInfo() to
 * CommonHelper.unlinkAppFromSd.
 */
package unnamed;

import android.view.View;

import com.norsavo.Link2SD.App;
import com.norsavo.Link2SD.CommonHelper;

public class UnlinkClickListener implements View.OnClickListener
{
	final App app;

	public UnlinkClickListener(App app)
	{
		this.app = app;
	}

	@Override
	public void onClick(View v)
	{
		CommonHelper.unlinkAppFromSd(this.app, App.getAppInfo());
	}
}
