/*
 * OK handler for the quick-reboot failure alert; it does nothing, so the press only closes the
 * alert.
 */
package unnamed;

import android.content.DialogInterface;

class QuickRebootErrorListener implements DialogInterface.OnClickListener
{

	final QuickRebootTask task;

	QuickRebootErrorListener(final QuickRebootTask task)
	{

		this.task = task;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{

		// nothing
	}

}
