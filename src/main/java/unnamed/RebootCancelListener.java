/*
 * Cancel handler for the quick-reboot confirmation; it does nothing, so Cancel just closes the
 * dialog without rebooting.
 */
package unnamed;

import android.content.DialogInterface;

class RebootCancelListener implements DialogInterface.OnClickListener
{

	final RebootDialog rebootDialog;

	RebootCancelListener(final RebootDialog rebootDialog)
	{

		this.rebootDialog = rebootDialog;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{

		// nothing
	}

}
