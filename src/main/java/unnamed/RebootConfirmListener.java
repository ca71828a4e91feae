/*
 * OK handler for the quick-reboot confirmation; it starts a QuickRebootTask on the dialog's
 * context.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

class RebootConfirmListener implements DialogInterface.OnClickListener
{

	final RebootDialog rebootDialog;

	RebootConfirmListener(final RebootDialog rebootDialog)
	{

		this.rebootDialog = rebootDialog;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{

		// Creates a new task on each click, since an AsyncTask instance can run only once.
		new QuickRebootTask(this.rebootDialog).execute(new Context[] { this.rebootDialog.context });
	}

}
