/*
 * Routes queued messages to an App held only through a weak reference, so pending messages do not
 * keep it alive.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.norsavo.Link2SD.App;

import java.lang.ref.WeakReference;

public class AppHandler extends Handler
{
	private final WeakReference appRef;

	public AppHandler(App app)
	{
		this.appRef = new WeakReference(app);
	}

	@Override
	public void handleMessage(Message msg)
	{
		App app = (App) this.appRef.get();
		if (app != null) {
			try {
				switch (msg.what) {
					// Only code 3 is handled; any exception thrown by updateViews is swallowed.
					case 3:
						App.updateViews(app);
						break;
				}
			} catch (Exception e) {
			}
		}
	}
}
