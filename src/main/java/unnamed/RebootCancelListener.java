package unnamed;

import android.content.DialogInterface;

class RebootCancelListener implements DialogInterface.OnClickListener
{

	final RebootDialog dialog;

	RebootCancelListener(final RebootDialog dialog)
	{

		this.dialog = dialog;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{

		// nothing
	}

}
