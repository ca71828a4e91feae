/*
 * OK handler for the reboot failure alert; it does nothing, so the press only closes the alert.
 */
package unnamed;

import android.content.DialogInterface;

class RebootErrorListener implements DialogInterface.OnClickListener
{

	final RebootTask task;

	RebootErrorListener(final RebootTask task)
	{

		this.task = task;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{

		// nothing
	}

}
