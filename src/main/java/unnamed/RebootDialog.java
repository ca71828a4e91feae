/*
 * Entry point for both reboot kinds. showRebootDialog runs a quick reboot, first asking OK or
 * Cancel unless confirmFirst is false. rebootNow starts a full RebootTask at once, with no
 * confirmation. Both tasks reach the UI through the package-visible context field.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

import com.norsavo.Link2SD.R;

public class RebootDialog
{

	static final String emptyText = new String(new char[] {});
	final Context context;
	private final boolean confirmFirst;

	public RebootDialog(final Context context)
	{

		// Confirmation is on by default.
		this(context, true);
	}

	public RebootDialog(final Context context, final boolean confirmFirst)
	{

		this.context = context;
		this.confirmFirst = confirmFirst;
	}

	public void showRebootDialog()
	{

		if (this.confirmFirst)
		{

			new AlertDialog.Builder(this.context).setTitle(R.string.miaposi_quick_reboot).setMessage(Html.fromHtml(this.context.getResources().getString(R.string.miaposi_quick_reboot_msg).replace(emptyText, emptyText)))
					.setPositiveButton(R.string.miaposi_ok, new RebootConfirmListener(this))
					.setNegativeButton(R.string.miaposi_cancel, new RebootCancelListener(this)).show();

		}
		else
		{

			new QuickRebootTask(this).execute(new Context[] { this.context });
		}
	}

	public void rebootNow()
	{

		new RebootTask(this).execute(new Context[] { this.context });
	}

}
