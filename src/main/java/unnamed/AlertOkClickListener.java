/*
 * OK button listener for an alert shown by the Link2SD activity; its empty body leaves the
 * dialog's own dismissal as the only effect.
 */
package unnamed;

import android.content.DialogInterface;

import com.norsavo.Link2SD.Link2SD;

public class AlertOkClickListener implements DialogInterface.OnClickListener {
    /** The enclosing activity */
    final Link2SD activity;

    public AlertOkClickListener(Link2SD act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing
    }
}
