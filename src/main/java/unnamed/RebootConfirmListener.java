package unnamed;

import android.content.Context;
import android.content.DialogInterface;

class RebootConfirmListener implements DialogInterface.OnClickListener
{

	final RebootDialog dialog;

	RebootConfirmListener(final RebootDialog dialog)
	{

		this.dialog = dialog;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{

		new QuickRebootTask(this.dialog).execute(new Context[] { this.dialog.context });
	}

}
