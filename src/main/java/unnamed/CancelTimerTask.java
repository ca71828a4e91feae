/*
 * When it fires, this timer task stops the activity's timer and sends message 21 to the UI
 * handler, but only if a handler exists.
 */
package unnamed;

import com.norsavo.Link2SD.Link2SD;

import java.util.TimerTask;

public class CancelTimerTask extends TimerTask {

    /** The enclosing activity */
    final Link2SD activity;

    /** Public constructor */
    public CancelTimerTask(Link2SD act) {
        activity = act;
    }

    @Override
    public void run() {
        Link2SD.getTimer(activity).cancel();
        // After cancel, purge removes the cancelled tasks from the queue of the timer that
        // getTimer returns.
        Link2SD.getTimer(activity).purge();

        if (Link2SD.uiHandler != null) {
            Link2SD.uiHandler.sendEmptyMessage(21);
        }
    }
}
