/*
 * Dialog button handler that finishes the activity and then ends the whole process with exit code
 * 0.
 */
package unnamed;

import android.content.DialogInterface;

import com.norsavo.Link2SD.Link2SD;

public class ExitOnClickListener implements DialogInterface.OnClickListener {
    /** The enclosing activity */
    final Link2SD activity;

    public ExitOnClickListener(Link2SD act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
        // finish alone leaves the process running. exit stops it at once, so later lifecycle
        // callbacks may not run.
        Runtime.getRuntime().exit(0);
    }
}
